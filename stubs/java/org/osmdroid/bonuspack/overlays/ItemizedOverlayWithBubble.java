package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/*
 * Stand-in for the OSMBonusPack marker overlay with an info window (outside code, not served
 * here), on the real osmdroid ItemizedIconOverlay, which holds the items (addItem, removeAllItems)
 * and draws each with its marker. A tap on an item opens the info window just above its marker.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {
	private final DefaultInfoWindow bubble;

	public ItemizedOverlayWithBubble(Context context, List<Item> items, MapView mapView, DefaultInfoWindow bubble) {
		super(context, items, null);
		this.bubble = bubble;
		// Set here rather than passed above, as it needs this overlay's default marker.
		mOnItemGestureListener = new OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : mDefaultMarker;
				ItemizedOverlayWithBubble.this.bubble.open(item, 0, -marker.getIntrinsicHeight());
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		};
	}
}
