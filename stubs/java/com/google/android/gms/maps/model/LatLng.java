package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps v2 coordinate (map renderer on the Play services app, not usable
 * here): a latitude and longitude in degrees.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
