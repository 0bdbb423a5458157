/*
 * Collects static helpers: a per-URL in-memory cache of fetched JSON, email and relative-time
 * formatting, shortcuts that look up and fill views, progress dialogs, map distance and a file
 * copy. The two JSON caches are static maps, and nothing here removes entries. A repeated URL is
 * served from the map, and callers share the same mutable instance.
 */
package com.quasanor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quasanor.arrivalguides.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Created lazily on first use and keyed by the exact URL string.
	 */
	private static HashMap<String, JSONObject> arrivalStore = null;
	private static HashMap<String, JSONArray> arrivalArrayStore = null;

	public static JSONArray getUrlAsJsonArray(String url) throws IOException {

		if (arrivalArrayStore == null) {
			arrivalArrayStore = new HashMap<String, JSONArray>();
		}

		JSONArray jar = null;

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
			// "ter" records when the object was fetched and cached, not when a later call reads
			// it.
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
	 * Picks the largest unit below the next threshold by truncating division. A diff of 90000 ms
	 * gives minutes 1 and hours 0, so "1 minutes ago"; 59999 ms gives "59 seconds ago". A future
	 * time yields "Just now", and a non-numeric string throws NumberFormatException.
	 */
	public static String getTimeDiffString(String oldTime) {

		long newTime = System.currentTimeMillis();
		long oldTimeL = Long.parseLong(oldTime);

		long diff = newTime - oldTimeL;
		String time = "";
		if (diff < 0) {
			time = "Just now";

		} else {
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

	public static TextView textView(View it, int viewId, String text) {
		TextView textView = (TextView) it.findViewById(viewId);
		textView.setText(text);
		return textView;
	}

	/**
	 * Reads the cursor's current row, so the cursor must already be moved onto one.
	 */
	public static TextView textView(View it, int viewId, Cursor cursor,String column) {

		return textView(it, viewId, cursor.getString(cursor.getColumnIndex(column)));
	}

	public static ImageView imageView(View it, int imageid, int resId) {
		ImageView image = (ImageView) it.findViewById(imageid);
		image.setImageResource(resId);
		return image; 
	}

	public static TextView textView(Activity activity, int viewId, String text) {
		TextView textView = (TextView) activity.findViewById(viewId);
		textView.setText(text);
		return textView;
	}

	/**
	 * The dialog is shown at once, and touches outside it do not dismiss it; the caller must
	 * dismiss it.
	 */
	public static ProgressDialog progressDialog(Activity activity, String message) {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		return progress;
	}


	public static ProgressDialog progressDialog(Activity activity, int messageId) {
		return progressDialog(activity, activity.getResources().getString(messageId));
	}

	public static ProgressDialog progressDialog(Activity activity) {
		return progressDialog(activity, R.string.loading);
	}

	/**
	 * Stores the column's string as the view's tag without loading any image.
	 */
	public static ImageView imageView(View popup, int imageid, Cursor c, String column) {

		ImageView image = (ImageView) popup.findViewById(imageid);
		image.setTag(c.getString(c.getColumnIndex(column)));
		return image;
	}

	public static TextView textView(View popup, int viewId, int res_id) {
		return textView(popup, viewId, popup.getResources().getString(res_id));
	}

	public static TextView textView(Activity act, int id, int res) {
		return textView(act, id, act.getResources().getString(res));
	}

	public static float distance(LatLng lng1, LatLng lng2) {
		// Location.distanceBetween writes the distance in meters at index 0 and bearings in the
		// later slots; only index 0 is returned.
		float[] results = new float[3];
		Location.distanceBetween(lng1.latitude, lng1.longitude, lng2.latitude, lng2.longitude, results);
		return results[0];
	}

	/**
	 * Overwrites toPath. read returns -1 at end of stream, which ends the loop, and any
	 * IOException reaches the caller after the finally block runs.
	 */
	public static void copyFile(String path, String toPath) throws IOException {
		System.out.println("Copy---------------------------------");

		System.out.println("Copy From: " + path);
		System.out.println("Copy To:" + toPath);

		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(path);
			out = new FileOutputStream(toPath);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		}
		System.out.println("Copy done-----------------------------");
	}
}
