package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/*
 * Stand-in for the Google Analytics v3 tracker (analytics service, not served here). Sent hits go
 * to the GAServiceManager stand-in's local queue, which prints them when dispatched. activityStart
 * sends a screen view named after the activity; activityStop sends nothing.
 */
public class EasyTracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void send(Map<String, String> hit) {
		GAServiceManager.getInstance().queue(hit);
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView(activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
	}
}
