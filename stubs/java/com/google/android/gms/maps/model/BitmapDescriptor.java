package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps v2 marker image (map renderer on the Play services app, not usable
 * here). It keeps the drawable resource it was made from.
 */
public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Not in the real API: the drawable resource, so a run or test can see which icon was set. */
	public int getResourceId() {
		return resourceId;
	}
}
