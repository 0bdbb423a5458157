/*
 * Holds a JSONObject parsed from a string; built from a FaceBookPlace, it keeps that object null.
 */
package com.quasanor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasaNorPlace 
{
	private JSONObject place;
	
	public QuasaNorPlace(String jsonString) throws JSONException
	{
		place = new JSONObject(jsonString);
	}

	public QuasaNorPlace(FaceBookPlace fb)
	{
		
	}
	
	public JSONObject getPlace() {
		return place;
	}
	
	
}
