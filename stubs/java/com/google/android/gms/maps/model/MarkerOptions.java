package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps v2 marker description (map renderer on the Play services app, not
 * usable here): title, position and icon, set in a chain.
 */
public final class MarkerOptions {
	private String title;
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
