package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps v2 UI settings (map renderer on the Play services app, not usable
 * here). It keeps the switches; the stand-in map draws no controls.
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
