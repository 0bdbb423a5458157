package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/*
 * Stand-in for the OSMBonusPack map item (outside code, not served here), on the real osmdroid
 * OverlayItem: title, description (the item's snippet), position and marker, plus a
 * sub-description.
 */
public class ExtendedOverlayItem extends OverlayItem {
	private String subDescription;

	public ExtendedOverlayItem(String title, String description, GeoPoint position, Context context) {
		super(title, description, position);
	}

	public String getDescription() {
		return getSnippet();
	}

	public String getSubDescription() {
		return subDescription;
	}

	public void setSubDescription(String subDescription) {
		this.subDescription = subDescription;
	}
}
