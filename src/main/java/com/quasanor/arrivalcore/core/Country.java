/*
 * Country model that reads its guide language from JSON and writes it back out in toJson, and that
 * stores the country's cities in the guide provider. updateCities first calls hasCities. Only when
 * no CITY rows exist for this country code and the current guide language does it fetch the
 * cities. Each city's image URL gets a size query, and each row is tagged with country code,
 * continent name, language and the CITY type before saving.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country extends com.quasanor.models.arrival.Country {
	
	private String theLang;
	public final static String THE_LANG = "theLang";
	/**
	 * Column key for the owning continent's English name; updateCities fills it from the city's
	 * nameInEnglish extra.
	 */
	public final static String CONTINENT = "NameInEnglish";

	public Country(JSONObject json) throws JSONException {
		super(json);
		this.theLang=json.getString(THE_LANG);
	}
	
/**
 * Any exception, including a null cursor, yields false, so updateCities will fetch.
 */
public boolean hasCities(){
		
		boolean exists = true;
		
		Cursor cursor= null;
		try{

			cursor= DB.getWhere(GuideProvider.uri(), "CountryCode = ? and theLang = ? and cityType = ? ", new String[] {this.getCountryCode(),App.getS3Manager().getLangForLanguageGuide(),"CITY"});
			if(cursor.getCount()==0){
				exists = false;
				
			}
			
		}catch(Exception e){
			Crashlytics.logException(e);
			
			exists = false;
			
		}
		finally{
			
			DB.close(cursor);
		}
		
		return exists;
	}
		
		
		public void updateCities() throws Exception {
			if(!hasCities()){
                int width = (int) Math.ceil(App.dip2px(60));
                int height = (int) Math.ceil(App.dip2px(50));
                String sizes = "?width="+width+"&height="+height+"&mode=crop";
				JSONArray array = new JSONArray();
				List<com.quasanor.models.arrival.City> cities = this.getCities(App.getS3Manager());
				
				for(com.quasanor.models.arrival.City city : cities){
					
					JSONObject object = city.toJson();
					String imgSrc = city.getImage();
                    // A null image becomes an empty string, so the stored imgSrc is then just the
                    // size query. A URL containing "?" keeps only its text before the first "?",
                    // e.g. "a.jpg?v=2" becomes "a.jpg" plus the size query.
                    if(imgSrc == null)
                        imgSrc = "";
                    else if(imgSrc.contains("?")) {
                        StringTokenizer token = new StringTokenizer(imgSrc, "?");
                        imgSrc = token.nextToken();
                    }
                    System.out.println("imageStr " + imgSrc);
                    object.put("imgSrc",imgSrc+sizes);
					
					// getString throws when countryCode or nameInEnglish is missing from the
					// extras, ending the whole update before anything is saved.
					JSONObject extras = city.getExtraStuff();
					
					object.put("CountryCode",extras.getString("countryCode"));
					object.put(CONTINENT,extras.getString("nameInEnglish"));
					object.put(THE_LANG,App.getS3Manager().getLangForLanguageGuide());
					// hasCities filters on this type; SearchCity and Guide rows share the same
					// provider under "SEARCH" and "GUIDE".
					object.put("cityType", "CITY");
					
					array.put(object);
				}
				
				DB.save(array, GuideProvider.uri(), GuideProvider.COLUMNS);
			}
		}
		
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject object = super.toJson();
		object.put(Country.THE_LANG, this.theLang);
		return object;
	}
	
	public String getTheLang(){
		
		return this.theLang;
	}
	
	public String getContinent(){
		
		return this.getNameInEnglish();
	}


}
