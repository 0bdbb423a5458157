package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Google Analytics v3 dispatcher (analytics service, not served here). It keeps
 * the hits sent since the last dispatch; dispatchLocalHits prints them instead of uploading them
 * and keeps them in getDispatchedHits() so a run or test can see what was reported.
 */
public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();

	public static GAServiceManager getInstance() {
		return instance;
	}

	synchronized void queue(Map<String, String> hit) {
		pending.add(hit);
	}

	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : pending)
			System.out.println("Analytics hit (not sent): " + hit);
		dispatched.addAll(pending);
		pending.clear();
	}

	public synchronized List<Map<String, String>> getDispatchedHits() {
		return new ArrayList<Map<String, String>>(dispatched);
	}
}
