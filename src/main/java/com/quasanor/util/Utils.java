package com.quasanor.util;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Caches live for the process and are never evicted, and callers share and can mutate the
	 * cached instances.
	 */
	private static HashMap<String, JSONObject> arrivalStore = null;
	private static HashMap<String, JSONArray> arrivalArrayStore = null;

	public static JSONArray getUrlAsJsonArray(String url) throws IOException {

		if (arrivalArrayStore == null) {
			arrivalArrayStore = new HashMap<String, JSONArray>();
		}

		JSONArray jar = null;

		// Each URL is fetched only once, and later calls return the same object.
		if (arrivalArrayStore.get(url) != null) {
			jar = arrivalArrayStore.get(url);
		} else {
			String str = Helper.getJsonStr(url, null);
			jar = new JSONArray(str);
			arrivalArrayStore.put(url, jar);
		}

		return jar;
	}

	public static JSONObject getUrlAsJson(String url) throws IOException {

		if (arrivalStore == null) {
			arrivalStore = new HashMap<String, JSONObject>();
		}

		JSONObject jo = null;

		if (arrivalStore.get(url) != null) {
			jo = arrivalStore.get(url);
		} else {
			String str = Helper.getJsonStr(url, null);
			jo = new JSONObject(str);
			// "ter" records the time of the first fetch, not of later cache hits.
			jo.put("ter", System.currentTimeMillis());
			arrivalStore.put(url, jo);
		}

		return jo;
	}

	public static boolean emailValid(String email) {

		email = email.trim();
		if (email.length() <= 5)
			return false;
		if (!email.contains("@") || !email.contains(".") || email.contains(" "))
			return false;

		return true;
	}

	public static String getCurrentTimeMillis() {
		return "" + System.currentTimeMillis();
	}

	/**
	 * oldTime must be a decimal millisecond string, as from getCurrentTimeMillis. A future time
	 * gives "Just now".
	 */
	public static String getTimeDiffString(String oldTime) {

		long newTime = System.currentTimeMillis();
		long oldTimeL = Long.parseLong(oldTime);

		long diff = newTime - oldTimeL;
		String time = "";
		if (diff < 0) {
			time = "Just now";

		} else {
			// Each unit truncates, so 90,000 ms gives "1 minutes ago" and 13 days gives "1 weeks
			// ago".
			long seconds = diff / 1000;
			long minutes = diff / 60000;
			long hours = diff / 3600000;
			long day = diff / 86400000;
			long weeks = diff / 604800000;

			if (minutes < 1) {
				time = seconds + " seconds ago";
			} else if (hours < 1) {
				time = minutes + " minutes ago";
			} else if (day < 1) {
				time = hours + " hours ago";
			} else if (weeks < 1) {
				time = day + " days ago";
			} else {
				time = weeks + " weeks ago";
			}
		}

		return time;
	}

}
