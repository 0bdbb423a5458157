package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for the Google Maps v2 projection (map renderer on the Play services app, not usable
 * here). A linear mapping of the camera at the time it was taken: the camera target sits at the
 * middle of the map view, and one degree is 256 * 2^zoom / 360 pixels on both axes, north up.
 */
public final class Projection {
	private final LatLng target;
	private final double pixelsPerDegree;
	private final int centerX, centerY;

	Projection(LatLng target, float zoom, int width, int height) {
		this.target = target;
		this.pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
		this.centerX = width / 2;
		this.centerY = height / 2;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(centerX + (location.longitude - target.longitude) * pixelsPerDegree),
				(int) Math.round(centerY - (location.latitude - target.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
				target.longitude + (point.x - centerX) / pixelsPerDegree);
	}
}
