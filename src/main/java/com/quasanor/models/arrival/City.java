/*
 * Models one city guide entry, built from explicit values or from a JSON object, and later filled
 * in from a guide fetched through DataManager. The JSON constructor turns Categories into an array
 * and reads coordinates from a two-element lonlat array. Both getData methods parse the returned
 * "guide" object to update coordinates; the language-specific one also replaces name, language,
 * date and image. The cached data is shared by getData(DataManager) and setData, and equality
 * depends only on ISO code and language.
 */
package com.quasanor.models.arrival;

import com.quasanor.api.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends ArrivalGuideBase
{
	public static final String ISO = "ISO";
	public static final String NAME = "Name";
	public static final String LAST_UPDATED = "LastUpdated";
	public static final String SLIDE_SHOW = "slideShow";
	public static final String THE_LANG = "theLang";
	public static final String EXTRASTUFF = "extraStuff";
	public static final String CATEGORIES = "Categories";
    
	private String iso;
	private String Name;
	private String LastUpdated;
	private String longitude;
	private String latitude;
	private List<String> slideShow;
	private String image;
	private String theLang;
	private JSONArray Categories;
	private JSONObject extraStuff;
	/**
	 * Holds the last guide response; once set, including through setData, getData(DataManager)
	 * returns it without fetching again.
	 */
	private JSONObject data;
	private Country parent;
	
	public City(String theLang, String iso, String Name, String LastUpdated, List<String> slideShow, String image, String longitude, String latitude, Country parent, JSONObject extraStuff)
	{
		this.theLang = theLang;
		this.iso = iso;
		this.Name = Name;
		this.LastUpdated = LastUpdated;
		this.slideShow = slideShow;
		this.image = image;
		this.longitude = longitude;
		this.latitude = latitude;
		this.parent = parent;
		this.extraStuff = extraStuff;
	}
	
	public City(String jsonStr) throws JSONException
	{
		this(new JSONObject(jsonStr));
	}
	
	public City(JSONObject jo) throws JSONException 
	{
		iso = jo.getString(ISO);
		Name = jo.getString(NAME);
		LastUpdated = jo.optString(LAST_UPDATED, "");
		theLang = jo.optString(THE_LANG, "en");
		
		// Without a default, optString gives "" for a missing image, so this constructor never
		// leaves image null.
		image = jo.optString("image");
		slideShow = new ArrayList<String>();
		slideShow.add(image);
		// a single category comes as an object instead of an array
		if(jo.has(CATEGORIES) && (jo.optJSONObject(CATEGORIES) != null || jo.optJSONArray(CATEGORIES) != null))
		{
			
			// "Categories" may be the array itself, or its "Category" may be an array or a single
			// object; a single object is wrapped so Categories is always an array
			Categories = jo.optJSONArray(CATEGORIES) != null ? jo.getJSONArray(CATEGORIES) : jo.getJSONObject(CATEGORIES).optJSONArray("Category");
			// Reached when "Categories" is an object whose "Category" is not an array;
			// getJSONObject then throws JSONException if Category is missing or is not an object.
			if(Categories == null)
			{
				JSONObject category = jo.getJSONObject(CATEGORIES).getJSONObject("Category");
				Categories = new JSONArray();
				Categories.put(category);
			}
		}
		else
		{
			Categories = new JSONArray();
		}

		if(jo.has("lonlat"))
		{
			JSONArray lonlat = jo.getJSONArray("lonlat");

			try{
				// lonlat holds longitude first, e.g. [18.07, 59.33] gives longitude "18.07" and
				// latitude "59.33". A short or non-numeric array is ignored, but a failure at
				// index 1 still keeps the longitude already set.
				longitude = lonlat.getDouble(0) + "";
				latitude = lonlat.getDouble(1) + "";
				
			}catch(Exception e) {
			
			}
		}
		
		if(jo.has(EXTRASTUFF))
		{
			extraStuff = jo.getJSONObject(EXTRASTUFF);
		}
		
	}
	
	
	

	
	/**
	 * Always fetches again and replaces any cached data, passing the language lowercased. The
	 * guide must have theLang, title, lastupdated and imgSrc, or getString throws. The slideshow
	 * is reset to hold just the new image.
	 */
	public JSONObject getData(DataManager dataManager, String specificLanguage) throws JSONException,IOException
	{
		data = dataManager.getDestination(this, specificLanguage.toLowerCase());
		if(data.getJSONObject("guide").has("lonlat"))
		{
			JSONArray lonlat = data.getJSONObject("guide").getJSONArray("lonlat");

			try{
				longitude = lonlat.getDouble(0) + "";
				latitude = lonlat.getDouble(1) + "";
				
			}catch(Exception e) {
			
			}
		}
		theLang = data.getJSONObject("guide").getString("theLang");
		Name = data.getJSONObject("guide").getString("title");
		LastUpdated = data.getJSONObject("guide").getString("lastupdated");
		image = data.getJSONObject("guide").getString("imgSrc");
		slideShow = new ArrayList<String>();
		slideShow.add(image);

		
		return data;
	}
	
	/**
	 * Fetches only while data is null; later calls return the cached guide and update nothing. A
	 * missing lastupdated becomes an empty string.
	 */
	public JSONObject getData(DataManager dataManager) throws JSONException,IOException
	{
		if(data == null)
		{
			data = dataManager.getDestination(this);
			LastUpdated = data.getJSONObject("guide").optString("lastupdated");
			
			if(data.getJSONObject("guide").has("lonlat"))
			{
				JSONArray lonlat = data.getJSONObject("guide").getJSONArray("lonlat");
	
				try{
					longitude = lonlat.getDouble(0) + "";
					latitude = lonlat.getDouble(1) + "";
					
				}catch(Exception e) {
				
				}
			}
		}
		return data;
	}
	
	/**
	 * Image, coordinates and parent are not written. A null value such as a missing extraStuff
	 * leaves its key out, because org.json's put removes a key set to null.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put(ISO, iso);
		obj.put(NAME, Name);
		obj.put(SLIDE_SHOW, slideShow);
		obj.put(LAST_UPDATED, LastUpdated);
		obj.put(CATEGORIES, Categories);
		obj.put(THE_LANG, theLang);
		obj.put(EXTRASTUFF, extraStuff);
		return obj;
	}
	
	public boolean equals(Object otherObj)
	{
		if(!(otherObj instanceof City))
		{
			return false;
		}
		City other = (City)otherObj;
		
		// Cities match on ISO code and language only, so the same city in "en" and "sv" counts as
		// two entries.
		return (other.getISO().equals(getISO()) && other.getTheLang().equals(getTheLang()) );
	}
	
	public int hashCode()
	{
		// Joins the same two values that equals compares, e.g. ISO "ABC" with "sv" hashes
		// "ABC_sv", so equal cities share a hash.
		return (getISO() + "_" + getTheLang()).hashCode();
	}
	
	
	public String getISO() {
		return iso;
	}
	public String getName() {
		return Name;
	}

	public List<String> getSlideShow() {
		return slideShow;
	}

	public String getImage() {
		// The slideshow fallback is used only when image is null, which happens only through the
		// value constructor or setImage.
		return image != null ? image : (slideShow.size() > 0 ? slideShow.get(0) : null );
	}

	public Country getParent() {
		return parent;
	}

	public void setParent(Country parent) {
		this.parent = parent;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLastUpdated() {
		return LastUpdated;
	}


	public void setImage(String image) {
		this.image = image;
	}
	
	public void setLastUpdated(String lastUpdated) {
		LastUpdated = lastUpdated;
	}

	public JSONArray getCategories() {
		return Categories;
	}

	public String getTheLang() {
		return theLang;
	}

	public void setTheLang(String theLang) {
		this.theLang = theLang;
	}
	
	public void setSlideShow(List<String> slideShow) {
		this.slideShow = slideShow;
	}

	public JSONObject getExtraStuff() {
		return extraStuff;
	}

	public void setExtraStuff(JSONObject extraStuff) {
		this.extraStuff = extraStuff;
	}

}
