/*
 * Shows the info bubble of a map marker whose details come from a JSON string kept in the item's
 * sub-description. onOpen parses that JSON into advice and moreinfo, sets a category icon and
 * shows or hides the more-info button. Pressing the button hands the parsed advice to the advice
 * screen. The two share the advice field, so moreInfo relies on onOpen having run first.
 */
package com.quasanor.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quasanor.arrivalguides.AdviceActivity;
import com.quasanor.arrivalguides.R;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleView extends DefaultInfoWindow {
	private Context context;
	private JSONObject advice;
	private boolean moreinfo;

	public BubbleView(MapView mapView) {
		super(R.layout.component_bubble, mapView);
		this.context = mapView.getContext();
		Button btn = (Button) mView.findViewById(R.id.bubble_moreinfo);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BubbleView.this.moreInfo();
			}
		});
	}

	/**
	 * Reads the "guide" object and the category id from the advice parsed by the last onOpen. A
	 * missing key is printed and nothing opens.
	 */
	protected void moreInfo() {

		try {
			JSONObject guide = advice.getJSONObject("guide");
			String arrivalId = advice
					.getString("Category.ARRIVAL_ID");

			AdviceActivity.show(context, advice, arrivalId, guide);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOpen(ExtendedOverlayItem item) {
		String sub = item.getSubDescription();
		try {
			advice = new JSONObject(item.getSubDescription());
			ImageView image = (ImageView) mView.findViewById(R.id.item_image);
			image.setImageResource(Icons.getCategoryIcon(advice
					.getString("Category.ARRIVAL_ID")));
			moreinfo = advice.getBoolean("moreinfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The base window gets no sub-description while it fills its views. The JSON text is then
		// restored, so the next open can parse it again.
		item.setSubDescription(null);
		super.onOpen(item);
		item.setSubDescription(sub);
		// If parsing fails, moreinfo keeps its value from an earlier open.
		if (moreinfo) {
			mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.VISIBLE);
		} else {
			mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.GONE);
		}
	}
}
