/*
 * Guide record built either from a JSON object or from the current row of a guide-provider cursor,
 * reading the same column names both ways, plus static helpers that query that provider. Guide
 * rows share the table with city rows and are told apart by cityType "GUIDE" together with ISO and
 * theLang. Instance methods parse the stored language list on first use, read the first ad image,
 * and build a favourites query over the advice provider from this guide's category savenames. It
 * also turns stored rows back into City and Country models.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guide {

	private String id;
	private String title;
	private String createTime;
	private String image;
	private String location;
	private String facts;
	private String languages;
	private String ownerName;
	private String noOfAdvices;
	private String lastUpdated;
	private String description;
	private String savename;
	private String ISO;
	private String theLang;
	private String offline;
	private String ads;
	private String partnerName;
	private String partnerImage;

    private String[] langs;
    private String[] isoCodes;

	/**
	 * Every getString here throws JSONException when its key is absent, so the JSON must carry all
	 * these keys; only Name falls back to an empty string.
	 */
	public Guide(JSONObject object) throws JSONException {
		
		id = object.getString("_id");
		title = object.optString("Name", object.optString("Name", ""));
		createTime = object.getString("createTime");
		image = object.getString("imgSrc");
		location = object.getString("latlon");
		facts = object.getString("facts");
		languages  =object.getString("AvailableLanguages");
		ownerName = object.getString("ownerGajdName");
		noOfAdvices = object.getString("nrAdvice");
		lastUpdated = object.getString("lastupdated");
		description  =object.getString("text");
		savename = object.getString("savename");
		ISO = object.getString("ISO");
		theLang = object.getString("theLang");
		offline = object.getString("offline");
		partnerName = object.getString("destinationpartnername");
		partnerImage= object.getString("destinationpartnerimageurl");
		ads = object.getString("destinationAd");
		
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it onto one; getGuide does
	 * moveToFirst when a row exists.
	 */
	public Guide(Cursor cursor) {
		
		id = cursor.getString(cursor.getColumnIndex("_id"));
		title = cursor.getString(cursor.getColumnIndex("Name"));
		createTime = cursor.getString(cursor.getColumnIndex("createTime"));
		image = cursor.getString(cursor.getColumnIndex("imgSrc"));
		location = cursor.getString(cursor.getColumnIndex("latlon"));
		facts = cursor.getString(cursor.getColumnIndex("facts"));
		languages  =cursor.getString(cursor.getColumnIndex("AvailableLanguages"));
		ownerName = cursor.getString(cursor.getColumnIndex("ownerGajdName"));
		noOfAdvices = cursor.getString(cursor.getColumnIndex("nrAdvice"));
		lastUpdated = cursor.getString(cursor.getColumnIndex("lastupdated"));
		description  =cursor.getString(cursor.getColumnIndex("text"));
		savename = cursor.getString(cursor.getColumnIndex("savename"));
		ISO = cursor.getString(cursor.getColumnIndex("ISO"));
		theLang = cursor.getString(cursor.getColumnIndex("theLang"));
		offline = cursor.getString(cursor.getColumnIndex("offline"));
		partnerName = cursor.getString(cursor.getColumnIndex("destinationpartnername"));
		partnerImage= cursor.getString(cursor.getColumnIndex("destinationpartnerimageurl"));
		ads = cursor.getString(cursor.getColumnIndex("destinationAd"));
		
	}
	
	/**
	 * Parses languages once and caches the result. The stored value must be a JSON array whose
	 * first object holds a "Language" array; only that first object is read. Each entry's name
	 * comes from "Language", else "content", and its ISO code is lowercased with Locale.US, so
	 * "EN" becomes "en".
	 */
	public String[] getLangs() throws JSONException{

        if(langs == null) {
            JSONArray array = new JSONArray(languages);

                JSONObject obj = array.getJSONObject(0);
                array = obj.getJSONArray("Language");



            String[] strings = new String[array.length()];
            // Filled in the same loop as strings, so isoCodes[i] belongs to langs[i].
            isoCodes = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                strings[i] = obj.optString("Language", obj.optString("content"));
                isoCodes[i] = obj.getString("ISO").toLowerCase(Locale.US);
            }
            // Assigned only after the loop completes, so if parsing throws, langs stays null and
            // the next call parses again.
            langs = strings;
        }


		return langs;
	}

    public String[] getIsoCodes() throws JSONException {
        // Called only so that isoCodes gets filled.
        getLangs();
        return isoCodes;
    }
	
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getImage() {
		return image;
	}

	public String getLocation() {
		return location;
	}

	public String getFacts() {
		return facts;
	}

	public String getLanguages() {
		return languages;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getNoOfAdvices() {
		return noOfAdvices;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public String getDescription() {
		return description;
	}

	public String getSavename() {
		return savename;
	}

	public String getISO() {
		return ISO;
	}

	public String getTheLang() {
		return theLang;
	}

	public String getOffline() {
		return offline;
	}
	
	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPartnerImage() {
		return partnerImage;
	}

	public void setPartnerImage(String partnerImage) {
		this.partnerImage = partnerImage;
	}

	public String getAds() {
		return ads;
	}

	public void setAds(String ads) {
		this.ads = ads;
	}
	
	/**
	 * Returns the "image" value of the first object in the ads JSON array, or an empty string on
	 * any parse or lookup failure.
	 */
	public  String extractAd(){
		
		String adImage = "";
		
		try{
		
			JSONArray arr = new JSONArray(this.ads);
			adImage = arr.getJSONObject(0).getString("image");
			
		}catch(Exception e){
			System.out.println("Ad not found!");
			Crashlytics.logException(e);
			adImage="";
		}
		
		return adImage;
	}

	/**
	 * Expects a JSON object holding a "guide" object and saves that single guide as a one-row
	 * array. Returns "Done", or the exception's message on failure.
	 */
	public static String save(final String data){

		String message = "";

		try {
			JSONObject obj = new JSONObject(data);

				obj = obj.getJSONObject("guide");
				JSONArray array = new JSONArray();
				array.put(obj);
			DB.save(array, GuideProvider.uri(), GuideProvider.COLUMNS);
			message = "Done";

		} catch (Exception e) {

			e.printStackTrace();
			Crashlytics.logException(e);
			message = e.getMessage();

		}
		
		return message;
	}

	/**
	 * Returns false on any failure, including a null cursor.
	 */
	public static boolean exists(String ISO,String lang){

		boolean exists = true;

		Cursor cursor_exist= null;
		try{

			cursor_exist= DB.getWhere(GuideProvider.uri(),"ISO = ? and cityType = ? and theLang = ? ",new String[]{ISO,"GUIDE",lang});
			if(cursor_exist.getCount()==0)
			{
				exists = false;

			}else
				System.out.println("Guide cached!");

		}catch(Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);

			exists = false;
		}
		finally{

			DB.close(cursor_exist);
		}

		return exists;
	}

	/**
	 * The cursor is moved to its first row only when it has one. Callers must check getCount
	 * before reading and are responsible for closing it.
	 */
	public static Cursor getGuide(String ISO,String lang) throws Exception{

		String[] conditions =new String[]{"GUIDE",ISO,lang};
		String whereString = "cityType = ? and ISO = ? and theLang = ? " ;
		Cursor cursor = DB.getWhere(GuideProvider.uri(), whereString, conditions);
		if(cursor!=null){

			if(cursor.getCount()>0)
				cursor.moveToFirst();
		}

		return cursor;

	}

	public static JSONObject getGuideAsJson(String ISO,String lang) throws Exception{

		JSONObject obj = null;
		Cursor cursor = null;
		try{

			cursor = Guide.getGuide(ISO, lang);
			obj = DB.cursorToJSONObject(cursor);

		}catch(Exception e){

			Crashlytics.logException(e);
			throw e;

		}finally{

			// Closes the cursor whether conversion succeeded or the logged exception is being
			// rethrown.
			DB.close(cursor);

		}

		return obj;
	}

	public JSONObject getGuideAsJson(String ISO)  throws Exception{

		// Uses App.getLang(), whereas getGuide(String) uses the S3 manager's guide language.
		return getGuideAsJson(ISO,App.getLang());

	}

	public static boolean exists(final String ISO){

		return exists(ISO, App.getLang());
	}

	public static Cursor getGuideById(String id){
		return DB.getWhere(GuideProvider.uri(),"_id",id);
	}

	/**
	 * Builds a quoted, comma-separated list for an SQL in clause from every category savename
	 * stored for this guide's ISO and language. It always starts with '*', so with no categories
	 * the clause is still valid; categories eat and bar give '*','eat','bar'.
	 */
	public String getCategorySavenames(){

		Cursor cursor = null;
		String savenames = "'*'";
		cursor = DB.getWhere(CategoryProvider.uri(), "ISO = ? and theLang = ? ", new String[]{this.ISO,this.theLang});
		while(cursor.moveToNext()){

			String category = cursor.getString(cursor.getColumnIndex("savename"));
			// escape quotes, the list is inlined into the SQL "in" clause
			if(category != null)
				category = category.replace("'", "''");
			savenames = savenames + ",'"+category+"'";
		}

		DB.close(cursor);

		return   savenames;
	}

	public  Cursor getFavorites(){

		// Values follow the placeholder order: liked, then theLang, then iso. The category list is
		// written into the SQL text rather than bound.
		String[] conditions = new String[] {"1",this.theLang,this.getISO()};
		String where = String.format("%s = ? and %s in (%s) and %s = ? and %s = ?",
				"liked",
				"indexCatSavename",
				this.getCategorySavenames(),
				"theLang",
				"iso"
				);
		// The caller owns the returned cursor and must close it, as hasFavories does.
		return DB.getWhere(AdviceProvider.uri(), where, conditions);
	}

	public boolean hasFavories(){

		Cursor cursor = getFavorites();
		boolean exists = cursor.getCount() > 0;
		DB.close(cursor);
		return exists;
	}

	public boolean fromPartner() {
		return (partnerName!=null && partnerName.length() > 0);
	}

	public String getLastUpdatedFormatted() throws ParseException{
		
		return Guide.formatLastUpdated(this.getLastUpdated());
	}
	
	/**
	 * A value of at least ten characters is cut to its first ten. A null or shorter value is
	 * logged, and "Invalid date" is returned.
	 */
	public static String formatLastUpdated(String lastupdated){
		
		String format = "Invalid date";
		
		try{
		
			
			format = lastupdated.substring(0,10);
			
			
		}catch (Exception e) {
			
			Crashlytics.logException(e);
		}
		
		return format;
		
	}
	
	public static Cursor getOfflineGuides(){
		
		return DB.getWhere(GuideProvider.uri(), "offline = ? and cityType = ? ", new String[]{"1","GUIDE"});
	}
	
	/**
	 * Returns the number of offline guide rows rather than a boolean, and 0 on failure. The return
	 * inside try still runs finally, so the cursor is closed.
	 */
	public static int hasOfflineGuides(){
		
		Cursor cursor = null;
		
		try{
		
			cursor = getOfflineGuides();
			return cursor.getCount();
			
		}catch (Exception e) {
			
			Crashlytics.logException(e);
		}finally{
			
			DB.close(cursor);
		}
		
		return 0;
	}

    public static Cursor getGuide(String isoCode) throws Exception {
        return Guide.getGuide(isoCode,App.getS3Manager().getLangForLanguageGuide());
    }

	public boolean isOffline(){
		
		// Only the exact string "1" counts as offline.
		return this.offline!=null && this.offline.equals("1");
	}

    /**
     * Builds a bare Country holding only the code and English name taken from a stored row.
     */
    public static com.quasanor.models.arrival.Country getCountry(JSONObject obj) throws JSONException{

        com.quasanor.models.arrival.Country country = new com.quasanor.models.arrival.Country();
        country.setCountryCode(obj.getString("CountryCode"));
        country.setNameInEnglish(obj.getString("NameInEnglish"));
        return country;
    }
    public static City getCity(Cursor cursor) throws JSONException {
        JSONObject object = DB.cursorToJSONObject(cursor);
        return getCity(object);
    }
    /**
     * Rebuilds a City from a stored guide-provider row. A minimal JSON with Name, ISO, theLang and
     * an empty slideShow goes to the constructor; then image, last-updated and a parent Country
     * from the same row are set. Any key read here being absent throws JSONException.
     */
    public static City getCity(JSONObject obj) throws JSONException {

        JSONObject object = new JSONObject();
        object.put("Name",obj.getString("Name"));
        object.put("ISO", obj.getString("ISO"));
        object.put("slideShow", new JSONArray());
        object.put("theLang", obj.getString("theLang"));

        City city = new City(object);
        city.setImage(obj.getString("imgSrc"));
        System.out.println(city.toJson());
        city.setLastUpdated(obj.getString("lastupdated"));
        city.setParent(Guide.getCountry(obj));

        return city;
    }
}
