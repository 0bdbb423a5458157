package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/*
 * Stand-in for the OSMBonusPack info window (outside code, not served here), on the real osmdroid
 * MapView. It inflates the given layout into mView; onOpen fills the layout's TextViews with ids
 * bubble_title and bubble_description (looked up by name, as a library must) from the item; open
 * shows mView over the map at the item, and close removes it.
 */
public class DefaultInfoWindow {
	protected View mView;
	protected MapView mMapView;

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
	}

	public void onOpen(ExtendedOverlayItem item) {
		setText("bubble_title", item.getTitle());
		setText("bubble_description", item.getDescription());
	}

	private void setText(String idName, String text) {
		Context context = mView.getContext();
		View view = mView.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
		if (view instanceof TextView)
			((TextView) view).setText(text);
	}

	/** Shows the window with its bottom centre at the item's position, moved by the offsets in pixels. */
	public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
		close();
		onOpen(item);
		mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
	}

	public void close() {
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
	}
}
