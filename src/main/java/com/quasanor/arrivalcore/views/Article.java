/*
 * Wraps an article view whose description starts clamped to four lines and switches between four
 * and unlimited lines on taps. The constructor finds the three text views and makes this object
 * the click listener for the description and the read-more label.
 */
package com.quasanor.arrivalcore.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.quasanor.arrivalguides.R;

public class Article implements View.OnClickListener{

	private TextView title;
	private TextView desc;
	private TextView moreless;

	public Article(View view) {
		title = (TextView) view.findViewById(R.id.article_title);
		desc = (TextView) view.findViewById(R.id.article_desc);
        setMaxLines(desc, 4);
		moreless = (TextView) view.findViewById(R.id.moreless);
		moreless.setText(R.string.read_more);
		moreless.setOnClickListener(this);
		desc.setOnClickListener(this);
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setDescription(String description) {
		desc.setText(description);
		// Hides the description and label on empty text or any text containing "null" in any
		// letter case, for example "NULL" or "null value".
		if( description.equalsIgnoreCase("null") || description.toLowerCase().contains("null") || description.isEmpty() ) {
			desc.setVisibility(View.GONE);
			moreless.setVisibility(View.GONE);
		}
	}

	private void setMaxLines(TextView desc,int lines) {
        try {
            desc.setMaxLines(lines);
        }catch(Exception e) {  }
	}

    @SuppressLint("NewApi")
	private int getMaxLines(TextView desc) {
        int lines = Integer.MAX_VALUE;
        try {
            lines = desc.getMaxLines();
        }catch(Exception e) {  }
		return lines;
	}

	@Override
	public void onClick(View v) {
		// Unlimited lines means the text is expanded, so a tap collapses it. From the initial four
		// lines, the first tap expands.
		if(getMaxLines(desc) == Integer.MAX_VALUE) {
			setMaxLines(desc, 4);
			moreless.setText(R.string.read_more);
		} else {
			setMaxLines(desc, Integer.MAX_VALUE);
			moreless.setText(R.string.show_less);
		}


	}
}
