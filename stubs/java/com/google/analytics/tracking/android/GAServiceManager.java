package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Google Analytics v3 dispatcher (analytics service, not served here). It keeps
 * the hits sent since the last dispatch; dispatchLocalHits prints them instead of uploading them.
 */
public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();

	public static GAServiceManager getInstance() {
		return instance;
	}

	synchronized void queue(Map<String, String> hit) {
		pending.add(hit);
	}

	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : pending)
			System.out.println("Analytics hit (not sent): " + hit);
		pending.clear();
	}
}
