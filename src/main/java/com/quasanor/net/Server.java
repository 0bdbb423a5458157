/*
 * Wraps blocking HTTP GET and POST calls for the app's JSON API and for a reverse geocoding
 * service. The fetch overloads build a URL of the form url?lang=X&args and read the body as text,
 * and one of them also parses that text as a JSON array. post sends a JSON body and returns the
 * reply text. getCity sends a "lat,lng" pair to the geocode endpoint and picks the locality name
 * from the first result. Each call makes a new client and runs synchronously on the calling
 * thread.
 */
package com.quasanor.net;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

	/**
	 * Each endpoint can be overridden by a JVM system property, and the literal is only the
	 * fallback when that property is unset.
	 */
	public static final String BASE_URL = System.getProperty("arrivalguides.api.url", "http://api.tripbook.example/api/json/");
	public static final String API_VERSION = "json";
	public static final String GEOCODE = System.getProperty("arrivalguides.geocode.url", "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&language=en&latlng=");
	public static final String STATS = System.getProperty("arrivalguides.stats.url", "http://post.statsink.example/1/");
	/**
	 * Built from BASE_URL once, when the class is initialised, so the base-URL property must be
	 * set before Server is first loaded.
	 */
	public static final String SAVE_EMAIL = BASE_URL
			+ "util/saveEmail";
	public static final String FEEDBACK = BASE_URL
			+ "saveFeedback";
	public static final String MAPS = "http://deprecated.tilehost.example/";
	public static final String UPDATES = BASE_URL
			+ "continents/getupdatetimes";

	/**
	 * Any failure, including a body that is not a JSON array, is printed and replaced by a generic
	 * exception, so the caller never sees the original cause. Example: url "a", lang "en" and args
	 * "id=3" request "a?lang=en&id=3".
	 */
	public static JSONArray fetch(String url, String lang, String args) throws Exception {

		try {
			return new JSONArray(fetch(url + "?lang=" + lang + "&" + args));

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Connection fail'd!");
		}

	}

	/**
	 * Builds the same URL as the array variant but returns the raw text and lets exceptions
	 * propagate unchanged.
	 */
	public static String fetchString(String url, String lang, String args)
			throws Exception {

		return fetch(url + "?lang=" + lang + "&" + args);

	}

	/**
	 * The status code is never checked, so an error page comes back like any other body.
	 */
	public static String fetch(String url) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet(url);

		HttpResponse httpResponse = httpClient.execute(httpget);

		String response = new String(EntityUtils.toString(httpResponse
				.getEntity()));

		response.trim();
		System.out.println();
		return response;

	}

	/**
	 * Sends data as UTF-8 with a JSON content type. A response with no entity gives an empty
	 * string, and the URL and reply are printed to stdout.
	 */
	public static String post(String url, String data) throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		post.setHeader("Content-Type", "application/json");

		StringEntity se = new StringEntity(data, "UTF-8");
		post.setEntity(se);
		HttpResponse httpResponse = httpClient.execute(post);
		HttpEntity entity = httpResponse.getEntity();
		String response = "";
		if (entity != null)
			response = new String(EntityUtils.toString(entity));
		response.trim();
		System.out.println(url);
		System.out.println();
		System.out.println(response);
		return response;
	}

	/**
	 * Returns "" on any failure, including the quota exception from validateResponse, and also
	 * when no component has the type "locality". Example: lat "59.3" and lng "18.0" request
	 * GEOCODE + "59.3,18.0". Only the first result is searched, and the first matching component
	 * wins.
	 */
	public static String getCity(String lat, String lng) {

		try {
			String response = fetch(GEOCODE+ lat+","+ lng);
			JSONObject jsonResponse = new JSONObject(response);

			validateResponse(jsonResponse);

			/*
			 * get the OBJECT from the array containing multiple OBJECT
			 */

			JSONArray jsonChildArray = jsonResponse.getJSONArray("results")
					.getJSONObject(0).getJSONArray("address_components");

			new JSONObject(response).getJSONArray("results")
					.getJSONObject(0).getJSONArray("address_components");
			for (int i = 0; i < jsonChildArray.length(); i++) {
				JSONObject addr = jsonChildArray.getJSONObject(i);
				String nm = addr.getString("long_name");
				JSONArray types = addr.getJSONArray("types");
				for (int r = 0; r < types.length(); r++) {
					if (types.getString(r).equals("locality")) {
						return nm;
					}
				}
			}


		} catch (Exception e) {
			e.printStackTrace();

		}

		return "";

	}

	/**
	 * Only the OVER_QUERY_LIMIT status becomes an exception and every other status passes through.
	 * A missing "status" key makes getString throw.
	 */
	private static void validateResponse(JSONObject jsonResponse)
			throws Exception {
		if (jsonResponse.getString("status").equalsIgnoreCase(
				"OVER_QUERY_LIMIT")) {
			throw new Exception("OVER_QUERY_LIMIT");
		}

	}

}
