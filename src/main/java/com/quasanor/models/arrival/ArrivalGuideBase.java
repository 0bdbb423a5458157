/*
 * Gives subclasses reflective serialisation: toJSONObject copies each non-transient field declared
 * on the runtime class into a JSONObject keyed by field name, and toString prints that object.
 */
package com.quasanor.models.arrival;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArrivalGuideBase {

	
	public String toString()
	{
		String s = "";
		try {
			// Any reflection or JSON failure is printed and yields an empty string instead of
			// propagating.
			s = toJSONObject().toString();
		} catch (Exception e) {
			s = "";
			e.printStackTrace();
		}
	
		return s;
	}
	
	/**
	 * Unlike toJSONObject, this lists transient fields too, one "name : value" per line.
	 */
	public String debugDescription() throws IllegalArgumentException, IllegalAccessException 
	{
		StringBuffer sb = new StringBuffer();
		Field[] theFields = this.getClass().getDeclaredFields();
		
		for (Field field : theFields) {
			field.setAccessible(true);
			sb.append(field.getName() + " : " + field.get(this) + " \n ");
		}
		return sb.toString();
	}
	
	public JSONObject toJSONObject() throws JSONException, IllegalArgumentException, IllegalAccessException
	{
		JSONObject jo = new JSONObject();
		Field[] theFields = this.getClass().getDeclaredFields();
		
		for (Field field : theFields) {
			field.setAccessible(true);
			if (!Modifier.isTransient(field.getModifiers())) {
				jo.put(field.getName(), field.get(this));
			}
		}
		return jo;
	}
	

	
}
