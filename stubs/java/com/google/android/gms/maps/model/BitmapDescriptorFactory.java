package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps v2 marker image factory (map renderer on the Play services app, not
 * usable here).
 */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
