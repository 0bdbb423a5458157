/*
 * Binds cursor rows to city list rows, each showing a name, a Picasso-loaded image and an
 * English-language marker. getView inflates a row only when none is recycled, reads its views back
 * from the ViewHolder tag, then positions the stored cursor and reads the Name, theLang and imgSrc
 * columns. The marker appears only for English rows while the app runs in another language.
 */
package com.quasanor.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.R;
import com.squareup.picasso.Picasso;

public class CountryCityAdapter
extends SimpleCursorAdapter
{
	private LayoutInflater inflater;
	/**
	 * Kept separately from the base adapter's cursor, so a cursor swapped into the base adapter
	 * does not change which rows getView reads.
	 */
	private Cursor cursor;
	private Context context;

	public CountryCityAdapter(Context context, int layout, Cursor cr,  String[] from, int[] to)
	{
		super(context, layout, cr, from, to);
		cursor = cr;
		this.context = context;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View rowView = view;
		// Recycled rows already carry a holder tag, so only newly inflated rows look up their
		// child views.
		if (rowView == null) {
				
			    rowView = inflater.inflate(R.layout.row_city, null);
				  ViewHolder viewHolder = new ViewHolder();
				  		viewHolder.title = (TextView) rowView.findViewById(R.id.item_title);
				  		viewHolder.image = (ImageView) rowView.findViewById(R.id.item_image);
				  		viewHolder.txtEnglishLang = (TextView) rowView.findViewById(R.id.txtEnglishLang);
				  	    rowView.setTag(viewHolder);
				 
		}

		// fill data
		ViewHolder holder = (ViewHolder)rowView.getTag();
		// Moves the shared cursor for each call, so no code may rely on its position between
		// calls.
		cursor.moveToPosition(position);
		holder.title.setText(DB.get(cursor,"Name"));
		if(DB.get(cursor,"theLang").equals("en") && !App.getLang().equals("en")){
			holder.txtEnglishLang.setVisibility(View.VISIBLE);
		}else{
			holder.txtEnglishLang.setVisibility(View.GONE);
		}
		  

		// The image URL is read from the imgSrc column. The placeholder is shown while loading and
		// again if the load fails.
		String imgSrc = DB.get(cursor,"imgSrc");
		    Picasso.with(context)
			  .load(imgSrc)
			  .noFade()
			  .fit()
			  .placeholder(R.drawable.ag_placeholder)
			  .centerCrop()
			  .error(R.drawable.ag_placeholder)
			  .placeholder(R.drawable.ag_placeholder)
			  .into(holder.image);
		   		

		return rowView;
	}

	/**
	 * Holds one row's title, image and language-marker views and is attached as the row's tag.
	 */
	class ViewHolder {
		public TextView title;
		public ImageView image;
		public TextView txtEnglishLang;
	}
	
}
