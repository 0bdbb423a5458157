package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Google Maps v2 map (a renderer on the Play services app, not usable here). It
 * draws nothing and keeps what it is given: markers, camera target and zoom, listeners and UI
 * settings. Camera moves take effect at once. It has no location source, so getMyLocation() gives
 * null, as the real map does before its first fix. getMarkers and performMarkerClick are not in
 * the real API: they let a run or test see the markers and do what a tap on one does.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private View view;

	void setView(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Location getMyLocation() {
		return null;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (update.zoom != null)
			cameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public Projection getProjection() {
		return new Projection(cameraTarget, cameraZoom, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** What a tap on the marker does: the listener first; unless it consumes the tap, the info window shows. */
	public boolean performMarkerClick(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
			return true;
		marker.showInfoWindow();
		return false;
	}
}
