/*
 * Represents a country with a code, localised and English names and an optional image. It is built
 * from explicit values or from JSON, and toJson writes it back under the same keys. Its cities are
 * loaded lazily through DataManager and kept for the life of the instance. The parent continent is
 * attached only through setParent.
 */
package com.quasanor.models.arrival;

import com.quasanor.api.DataManager;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Country  extends ArrivalGuideBase{
	
	public static final String NAME = "Name";
	public static final String IMAGE = "image";
	public static final String COUNTRY_CODE = "CountryCode";
	public static final String NAME_IN_ENGLISH = "NameInEnglish";
	private String CountryCode;
	private String Name;
	private String image;
	private String NameInEnglish;
	private Continent parent;
	private List<City> theCities = null;
	
	/**
	 * Leaves every field null until the setters fill them in.
	 */
	public Country() 
	{
		
	}
	
	public Country(String countryCode, String name, String image, String nameInEnglish) {
		this.CountryCode = countryCode;
		this.Name = name;
		this.image = image;
		this.NameInEnglish = nameInEnglish;
	}
	
	/**
	 * CountryCode, Name and NameInEnglish are required and a missing one throws JSONException;
	 * a missing image is left null
	 */
	public Country(JSONObject jo) throws JSONException
	{
		CountryCode = jo.getString(COUNTRY_CODE);
		Name = jo.getString(NAME);
		image = jo.optString(IMAGE, null);
		NameInEnglish = jo.getString(NAME_IN_ENGLISH);
	}
	
	public Country(String jsonStr) throws JSONException
	{
		this(new JSONObject(jsonStr));
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public String getName() {
		return Name;
	}

	public String getImage() {
		return image;
	}

	public String getNameInEnglish() {
		return NameInEnglish;
	}

	/**
	 * Only the first call reaches DataManager; later calls return the cached list whatever manager
	 * is passed, unless that first result was null.
	 */
	public List<City> getCities(DataManager dataManager) throws JSONException, IOException 
	{
		if(theCities == null)
		{
			theCities = dataManager.getCities(this);
		}
		return theCities;
	}

	public Continent getParent() {
		return parent;
	}

	public void setParent(Continent parent) {
		this.parent = parent;
	}
	
	
	/**
	 * Uses the same keys as the JSON constructor, so a round trip keeps all four fields. A null
	 * image is dropped by put and read back as null through optString.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put(NAME, getName());
		obj.put(IMAGE, getImage());
		obj.put(COUNTRY_CODE, getCountryCode());
		obj.put(NAME_IN_ENGLISH, getNameInEnglish());
		return obj;
	}

	public void setCountryCode(String countryCode) {
		CountryCode = countryCode;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setimage(String image) {
		this.image = image;
	}

	public void setNameInEnglish(String nameInEnglish) {
		NameInEnglish = nameInEnglish;
	}

}
