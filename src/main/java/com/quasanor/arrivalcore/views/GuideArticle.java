/*
 * Binds a guide entry view with a one-line title, a description clamped to four lines, a
 * last-updated label and a read-more toggle. Tapping the description or the toggle switches
 * between four and unlimited lines. The first expansion reports an analytics event through the
 * supplied activity, using the guide given to setGuide.
 */
package com.quasanor.arrivalcore.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.R;
import com.quasanor.arrivalguides.SuperActivity;

public class GuideArticle implements View.OnClickListener{

	private TextView title;
	private TextView desc;
	private TextView moreless;
	private TextView lastUpdated;
	private Guide guide;
    private boolean feedbackSent;

    private SuperActivity cityActivity;

	public GuideArticle(View view, SuperActivity cityActivity) {
        this.cityActivity = cityActivity;
        title = (TextView) view.findViewById(R.id.article_title);
        // setLines(1) fixes the title at exactly one line of height.
        title.setLines(1);
		desc = (TextView) view.findViewById(R.id.article_desc);
		lastUpdated = (TextView) view.findViewById(R.id.lastUpdated);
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

		// Only blank, non-null text hides the title along with the description and toggle. A null
		// description leaves all three visible.
		if(description!=null && description.trim().length()==0) {
			title.setVisibility(View.GONE);
			desc.setVisibility(View.GONE);
			moreless.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
		if(getMaxLines(desc) == Integer.MAX_VALUE) {
			setMaxLines(desc, 4);
			moreless.setText(R.string.read_more);
		} else {
			setMaxLines(desc, Integer.MAX_VALUE);
			moreless.setText(R.string.show_less);
            // feedbackSent belongs to each instance, so the event goes out at most once however
            // often the text is expanded. The guide must be set before this first expansion
            // because it is read here.
            if(!feedbackSent) {
                // Send click analytics once; value is 1 for online guides, 0 for offline ones
                int onlineValue = guide.isOffline() ? 0 : 1;
                cityActivity.sendEvent(guide.getISO(),"City Details", guide.getTitle(), onlineValue);
                feedbackSent = true;
            }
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

	public Guide getGuide() {
		return guide;
	}

	public void setGuide(Guide guide) {
		this.guide = guide;
	}

	public void setLastUpdated(String lastUpdatedStr) {
		lastUpdated.setText(lastUpdatedStr);
	}
}
