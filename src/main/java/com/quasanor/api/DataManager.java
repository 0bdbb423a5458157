/*
 * Declares what a guide source must supply, whatever its format. It covers cities by language or
 * theme and a walk from continent to country, city and a destination JSON object. It also covers
 * update checks on a city list and two pieces of language state, a current language and one for
 * language guides. The setters and getters come in pairs, so an implementation must keep that
 * state between calls.
 */
package com.quasanor.api;

import com.quasanor.models.arrival.City;
import com.quasanor.models.arrival.Continent;
import com.quasanor.models.arrival.Country;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this interface to read in a guide - regardless of what format the data is in.
 */
public interface DataManager {

	/**
	 * With no arguments, langCodes is an empty array, never null.
	 */
	List<City> getCityList( String... langCodes ) throws IOException;
	
	public String getVersion();
	
	/*******ARRIVAL CALLS*************/
	List<City> getLanguageGuides( String langCode ) throws Exception;
	List<City> getThemeGuides( String themeID ) throws Exception;
	Map<String, String> getThemeCategories() throws Exception;
	
	String getAppSponsorImage();
	
	List<City> checkUpdated( List<City> checkList ) throws Exception;

	public List<Continent> getContinents() throws JSONException, IOException;
	public List<Country> getCountries( Continent continent ) throws IOException, JSONException;
	public List<City> getCities( Country country )throws JSONException, IOException;
	public JSONObject getDestination( City city )throws JSONException, IOException;
	public JSONObject getDestination( City city, String name )throws JSONException, IOException;
	public void setLanguage( String language );
	public String getLanguage( );
	
	/**
	 * Takes its language as an argument rather than reading the one stored by setLanguage.
	 */
	public JSONObject convertArrivalJson( JSONObject json, String language );
	
	void setLangForLanguageGuide( String lang );
	
	String getLangForLanguageGuide();
}
