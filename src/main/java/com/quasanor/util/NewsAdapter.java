/*
 * Binds a list of City items to rows for a NewsActivity. Each row shows the name, a localized
 * update label with the formatted last-update time, and an image loaded through the activity. The
 * update view carries its City as a tag and routes clicks to the activity, which acts as the
 * listener.
 */
package com.quasanor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.NewsActivity;
import com.quasanor.arrivalguides.R;
import com.quasanor.models.arrival.City;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<City> {
	private LayoutInflater inflater;
	private NewsActivity activity;
	private List<City> list;
	private int resourceId;

	public NewsAdapter(NewsActivity activity, int resource, ArrayList<City> offlineGuides) {
		super(activity, resource, offlineGuides);
		// Keeps the same list that ArrayAdapter holds, so getView reads exactly the items the
		// adapter counts.
		list = offlineGuides;

		this.activity = activity;
		this.resourceId = resource;
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		final City guide = list.get(position);
		// Only new rows are inflated and searched; recycled rows reuse the holder stored in their
		// tag.
		if (rowView == null) {
			rowView = inflater.inflate(resourceId, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.item_title);
			viewHolder.text = (TextView) rowView.findViewById(R.id.item_text);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.item_image);
			viewHolder.update = (TextView) rowView.findViewById(R.id.update);
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.image.setTag(guide.getImage());
		holder.title.setText(guide.getName());
		
		holder.text.setText(activity.getText(R.string.new_update)+": "+Guide.formatLastUpdated(guide.getLastUpdated()));
		
		// The tag lets the activity's click handler tell which City a tap belongs to.
		holder.update.setTag(guide);
		holder.update.setOnClickListener(activity);
		activity.load(holder.image, guide.getImage());

		return rowView;
	}

	class ViewHolder {
		public ImageView image;
		public TextView title, text;
		public TextView update;
	}
}
