/*
 * Represents a continent by its localised name, English name and language. It converts to and from
 * JSON using the same three keys, and loads its countries through DataManager once per instance.
 */
package com.quasanor.models.arrival;

import com.quasanor.api.DataManager;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Continent extends ArrivalGuideBase 
{

	public static final String NAME = "Name";
	public static final String NAME_IN_ENGLISH = "NameInEnglish";
	public static final String THE_LANG = "theLang";
	private List<Country> theCountries = null;
	private String Name;
	private String NameInEnglish;
	private String theLang;
	
	

public Continent(String Name, String NameInEnglish, String theLang)
	{
		this.Name = Name;
		this.NameInEnglish = NameInEnglish;
		this.theLang = theLang;
	}

	
	/**
	 * All three keys are required; a missing one throws JSONException.
	 */
	public Continent(JSONObject jo) throws JSONException
	{
		Name = jo.getString(NAME);
		NameInEnglish = jo.getString(NAME_IN_ENGLISH);
		theLang = jo.getString(THE_LANG);
	}
	
	public Continent(String jsonStr) throws JSONException
	{
		this(new JSONObject(jsonStr));
	}
	
	/**
	 * The first call's result is cached, so later calls ignore the DataManager passed in. Only a
	 * null result would be fetched again on the next call.
	 */
	public List<Country> getCountries(DataManager dataManager) throws IOException, JSONException
	{
		if(theCountries == null)
		{
			theCountries = dataManager.getCountries(this);
		}
		return theCountries;
	}
		
	public String getName() {
		return Name;
	}

	public String getNameInEnglish() {
		return NameInEnglish;
	}

	public String getTheLang() {
		return theLang;
	}

	
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put(NAME, Name);
		obj.put(NAME_IN_ENGLISH, NameInEnglish);
		obj.put(THE_LANG, theLang);
		return obj;
	}
}
