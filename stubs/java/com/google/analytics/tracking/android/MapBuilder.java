package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the Google Analytics v3 hit builder (analytics service, not served here). A hit is
 * just the map of its fields; null fields are left out.
 */
public class MapBuilder {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MapBuilder set(String field, Object value) {
		if (value != null)
			fields.put(field, String.valueOf(value));
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("hitType", "event").set("category", category).set("action", action)
				.set("label", label).set("value", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("hitType", "timing").set("category", category)
				.set("interval", intervalInMilliseconds).set("name", name).set("label", label);
	}

	static MapBuilder createAppView(String screenName) {
		return new MapBuilder().set("hitType", "appview").set("screenName", screenName);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}
}
