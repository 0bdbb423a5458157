/*
 * Copies continent and country lists from the S3 manager into local content providers, and reports
 * whether they are already stored for the current guide language. fetchAndSave pulls every
 * continent, orders them into a JSON array and writes it through DB.save. hasCountries queries the
 * country provider by the continent's English name and the language. updateCountries fetches and
 * stores that continent's countries only when that query finds none. Each stored country row is
 * tagged with the language and the continent name, which is what lets the later query match it.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.util.DB;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Continent extends com.quasanor.models.arrival.Continent{

	/**
	 * Taken from the source JSON's "_id" key; the constructor's getString throws JSONException
	 * when that key is absent.
	 */
	private String id;

	public Continent(JSONObject object) throws JSONException {
		super(object);
		
		this.id=object.getString("_id");
		
	}
	
	public String getId(){
		
		return this.id;
	}
	
	/**
	 * Runs no stored-data check first, unlike updateCountries, so each call fetches and saves the
	 * whole list again. Both printed timings are measured from start, so the save figure includes
	 * the fetch time.
	 */
	public static void fetchAndSave() throws JSONException, Exception {
		
		long start = System.currentTimeMillis();
		System.out.println("Updating continents");
    	ArrivalS3Manager s3 = App.getS3Manager();
		List<com.quasanor.models.arrival.Continent> continents =  s3.getContinents();
		long stop = System.currentTimeMillis();
    	System.out.println(String.format(">> Done fetching data at %d ms",(stop-start)));
		
		JSONArray array = new JSONArray();
		for(com.quasanor.models.arrival.Continent continent : continents){
			// Each continent goes to the fixed slot from getIndex rather than arrival order. Names
			// not in that list go after the six fixed slots, in arrival order.
			int index = Continent.getIndex(continent);
			// JSONArray.put with an index beyond the current length pads the gap, so receiving
			// only Asia then Europe gives [empty, Europe, Asia]. An unknown name goes to index 6
			// while the array is shorter than 7, else to its current end: an unknown name arriving
			// first lands at 6 with slots 0 to 5 padded, and a second unknown name then goes to 7.
			array.put(index < 0 ? Math.max(array.length(), 6) : index, continent.toJson());
		}
		
		DB.save(array, ContinentProvider.uri(), ContinentProvider.COLUMNS);
		stop = System.currentTimeMillis();
    	System.out.println(String.format(">> Done saving at %d ms",(stop-start)));
	}
	
	
	/**
	 * True when at least one continent row is stored for the current guide language. Any query
	 * failure is logged and reported as false.
	 */
	public static boolean exists(){
		
		boolean exists = false;
		Cursor cursor = null;
    	ArrivalS3Manager s3 = App.getS3Manager();
		try{
			
			cursor=DB.getWhere(ContinentProvider.uri(), "theLang", s3.getLangForLanguageGuide());
			exists = cursor.getCount()!=0;
			
		}catch (Exception e) {
			
			Crashlytics.logException(e);
	
			e.printStackTrace();
			
		}finally{
			
			DB.close(cursor);
		}
		
		return exists;
	}
	
	
	
	/**
	 * Starts true, but any exception, including a null cursor reaching getCount, yields false, so
	 * updateCountries fetches again rather than skipping.
	 */
	public boolean hasCountries(){

		boolean exists = true;

		Cursor cursor= null;
    	ArrivalS3Manager s3 = App.getS3Manager();
		try{

			// Values follow the placeholder order: continent name first, then language. The
			// continent column is keyed by Country.CONTINENT, the same key updateCountries writes
			// below.
			String[] conditions = new String[] {this.getNameInEnglish(), s3.getLangForLanguageGuide()};
			String where = Country.CONTINENT+" = ? and "+Country.THE_LANG+" = ? ";
			cursor= DB.getWhere(CountryProvider.uri(), where, conditions);
			if(cursor.getCount()==0)
				exists = false;

		}catch(Exception e){

			Crashlytics.logException(e);

			exists = false;

		}
		finally{

			DB.close(cursor);
		}

		return exists;

	}

	public void updateCountries() throws Exception {

		if(!hasCountries()){

			// Thumbnail size passed as a query string, rounded up with Math.ceil; if
			// App.dip2px(60) returned 90.2, width would be 91.
			int width = (int) Math.ceil(App.dip2px(60));
			int height = (int) Math.ceil(App.dip2px(50));
			String sizes = "?width="+width+"&height="+height+"&mode=crop";

			long start = System.currentTimeMillis();
			System.out.println(String.format("[%s] Updating countries",this.getNameInEnglish()));
	    	ArrivalS3Manager s3 = App.getS3Manager();
			List<com.quasanor.models.arrival.Country> countries = s3.getCountries(this);
			long stop = System.currentTimeMillis();
	    	System.out.println(String.format("[%s] >> Done fetching data at %d ms",this.getNameInEnglish(),(stop-start)));
			
			JSONArray array = new JSONArray();
			for(com.quasanor.models.arrival.Country country : countries){

				JSONObject object = country.toJson();
				String imgSrc = country.getImage();

                if((imgSrc != null)) {
                    // Keeps the text before the first "?", dropping any existing query, then
                    // appends the size query. An empty string, or one made only of "?", is kept as
                    // it is.
                    StringTokenizer token = new StringTokenizer(imgSrc, "?");
                    if(token.hasMoreTokens())
                        object.put("image",token.nextToken()+sizes);
                }

				// hasCountries matches on exactly these two values; without either, every later
				// call would find nothing and fetch again.
				object.put(Country.THE_LANG,s3.getLangForLanguageGuide());
				object.put(Country.CONTINENT,this.getNameInEnglish());
				array.put(object);
			}
			
			DB.save(array, CountryProvider.uri(), CountryProvider.COLUMNS);
			stop = System.currentTimeMillis();
	    	System.out.println(String.format("[%s] Done saving %d countries at %d ms",this.getNameInEnglish(),countries.size(),(stop-start)));
		}
	}
	
	/**
	 * Position in a fixed continent order. Any other name returns -1.
	 */
	private static int getIndex(com.quasanor.models.arrival.Continent continent){
		
		// Matching is exact and case-sensitive, so "europe" or "North America" returns -1.
		String[] indexs =  {"North_America","Europe","Asia","South_America","Africa","Oceania"};
		for(int i=0;i<indexs.length;i++){
			
			String name = indexs[i];			
			if(name.equals(continent.getNameInEnglish()))
				return i;
		}
		
		return -1;
		
	}

}
