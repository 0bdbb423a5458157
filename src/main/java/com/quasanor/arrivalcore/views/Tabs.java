/*
 * Wires a three-tab bar (guides, downloaded, news) found in the given activity's layout, so it
 * must be built after that layout is set. Each tab click opens the matching activity through its
 * static show method. Callers mark their own tab with a select method, which gives it the selected
 * background, white text and an active arrow on its indicator. They grey out other tabs with a
 * disable method.
 */
package com.quasanor.arrivalcore.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quasanor.arrivalguides.NewsActivity;
import com.quasanor.arrivalguides.OfflineGuidesActivity;
import com.quasanor.arrivalguides.R;
import com.quasanor.arrivalguides.WorldActivity;

public class Tabs {

    private Activity activity;

    private TextView guides, downloaded,news ;

    private TextView guidesTabIndicator, downloadedTabIndicator, newsTabIndicator;

    public Tabs(Activity activity) {
        this.activity = activity;
        guides = (TextView) activity.findViewById(R.id.guides_tab);
        downloaded = (TextView) activity.findViewById(R.id.downloaded_tab);
        news = (TextView) activity.findViewById(R.id.news_tab);

        guidesTabIndicator = (TextView) activity.findViewById(R.id.guides_tab_indicator);
        downloadedTabIndicator = (TextView) activity.findViewById(R.id.downloaded_tab_indicator);
        newsTabIndicator = (TextView) activity.findViewById(R.id.news_tab_indicator);

        news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewsActivity();
            }
        });

        guides.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorldActivity.show(Tabs.this.activity);
            }
        });

        downloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OfflineGuidesActivity.show(Tabs.this.activity);
            }
        });

    }


    /**
     * This method is protected so a subclass can change how the news tab opens; the news click
     * listener calls it rather than NewsActivity directly.
     */
    protected void showNewsActivity() {
        NewsActivity.show(activity);
    }

    public void disableGuides() {
        disable(guides);
    }

    public void disableDownloaded() {
        disable(downloaded);
    }

    public void disableNews() {
        disable(news);
    }

    public void selectGuides() {
        select(guides);
    }

    public void selectDownloaded() {
        select(downloaded);
    }

    public void selectNews() {
        select(news);
    }

    /**
     * Only the text color turns grey; the background and click listener stay, so a disabled tab
     * still opens its activity when tapped.
     */
    private void disable(TextView tab) {
        tab.setTextColor(tab.getResources().getColor(R.color.gray));
    }

    private void select(TextView tab) {
        // Nothing here resets the other tabs, so selecting one tab after another leaves both
        // styled as selected.
        tab.setBackgroundResource(R.drawable.btn_tab_selected);
        tab.setTextColor(tab.getResources().getColor(R.color.white));
        // Tabs are matched by identity against the three fields, so only one of these branches
        // runs for a tab this class owns.
        if(tab == news) {
            newsTabIndicator.setBackgroundResource(R.drawable.tab_bg_active_arrow);
            newsTabIndicator.setTextColor(tab.getResources().getColor(R.color.white));
        }

        if(tab == guides) {
            guidesTabIndicator.setBackgroundResource(R.drawable.tab_bg_active_arrow);
            guidesTabIndicator.setTextColor(tab.getResources().getColor(R.color.white));
        }
        if(tab == downloaded) {
            downloadedTabIndicator.setBackgroundResource(R.drawable.tab_bg_active_arrow);
            downloadedTabIndicator.setTextColor(tab.getResources().getColor(R.color.white));
        }
    }
}
