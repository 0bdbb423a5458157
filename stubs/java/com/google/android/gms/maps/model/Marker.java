package com.google.android.gms.maps.model;

/*
 * Stand-in for a Google Maps v2 marker (map renderer on the Play services app, not usable here).
 * It keeps what GoogleMap.addMarker was given.
 */
public final class Marker {
	private final String title;
	private final LatLng position;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		title = options.getTitle();
		position = options.getPosition();
		icon = options.getIcon();
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Not in the real API: the icon it was added with. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
	}
}
