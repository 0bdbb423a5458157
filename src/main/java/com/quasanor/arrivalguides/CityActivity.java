/*
 * Shows a city guide's start screen: a welcome header with image, description, partner details and
 * favourites or download controls, a list of the guide's categories from CategoryProvider, and a
 * footer with feedback and booking links. onCreate parses the "info" extra into guide, starts the
 * category loader, and configures the header and footer depending on whether the guide comes from
 * a partner and whether it is stored offline. Tapping a category opens CategoryActivity with this
 * guide's JSON. The map button gathers the advices of all loaded categories in one query. onResume
 * re-reads the favourites state each time the screen returns.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.views.GuideArticle;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.util.DB;
import com.quasanor.util.Icons;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Router;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CityActivity extends SuperActivity implements ViewBinder, AdapterView.OnItemClickListener {

    private static final int LOADER_ID = 2;
    private SimpleCursorAdapter adapter;
    private JSONObject info;
    private String lastUpdated;
    private Guide guide;
    private String ad;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        // Parse errors are only printed here; execution then continues with whatever fields were
        // set.
        try {
            info = new JSONObject(getIntent().getStringExtra("info"));
            System.out.println("info");
            System.out.println(info);
            guide = new Guide(info);
            lastUpdated = guide.getLastUpdatedFormatted();
            ad = guide.extractAd();
            System.out.println(app.getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getTextView(R.id.title).setText(guide.getTitle());
        adapter = createLoaderAdapter();
        ListView listView = getListView(R.id.list);
        View header = inflate(R.layout.header_city, listView);

        // The "guide in English" notice appears when the guide's language is "en" but the app
        // language is not.
        if(guide.getTheLang().equalsIgnoreCase("en") && !App.getLang().equals("en"))
            header.findViewById(R.id.guideInEnglish).setVisibility(View.VISIBLE);
        else
            header.findViewById(R.id.guideInEnglish).setVisibility(View.GONE);

        listView.addHeaderView(header,null,false);


        View footer = inflate(R.layout.footer_city, listView);
        
        listView.addFooterView(footer, null, false);
        if(guide.getISO().toUpperCase().equals("STOCKHOLM")){
            header.findViewById(R.id.btn_stockholm).setVisibility(View.VISIBLE);
            header.findViewById(R.id.btn_stockholm).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String url = "https://www.arlandaexpress.com/redirect.aspx?partnerid=10015&buy=1&language=ENG";
                    if (App.getLang().equals("sv"))
                        url = "https://www.arlandaexpress.com/redirect.aspx?partnerid=10015&buy=1&language=SWE";
                    BrowserActivity.show(CityActivity.this, url, getString(R.string.book_now), true, true);
                    sendEvent("Booking", "Train", guide.getISO(), 1);
                }
            });
        }


        // Partner guides hide the flight/hotel booking row and the theme-guides button, and show
        // the partner's name, image and the official badge. Non-partner guides hide the partner
        // views and the second download button.
        if (guide.fromPartner()) {
            footer.findViewById(R.id.label_book_flight_hotel).setVisibility(View.GONE);
            footer.findViewById(R.id.view_book_flight_hotel).setVisibility(View.GONE);
            footer.findViewById(R.id.view_bellow_book_flight_hotel).setVisibility(View.GONE);
            footer.findViewById(R.id.btn_theme_guides).setVisibility(View.GONE);
            Utils.textView(header, R.id.item_text, guide.getPartnerName());
            ImageView partnerImage = (ImageView) header.findViewById(R.id.item_image);
            String url = guide.getPartnerImage();
            // The partner image is loaded only for a non-blank URL. The launcher icon serves as
            // both placeholder and error image.
            if (url != null && url.trim().length() > 0) {
                Picasso picasso = Picasso.with(this);
                picasso.load(url).noFade().error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).into(partnerImage);
            }
            getImageView(R.id.official).setVisibility(View.VISIBLE);
        } else {
            header.findViewById(R.id.item_text).setVisibility(View.GONE);
            header.findViewById(R.id.item_title).setVisibility(View.GONE);
            header.findViewById(R.id.item_image).setVisibility(View.GONE);
            footer.findViewById(R.id.download2).setVisibility(View.GONE);
            footer.findViewById(R.id.separator).setVisibility(View.GONE);
        }

        footer.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("ISO", guide.getISO());
                    // Guide-level feedback carries only the ISO and level "guide", unlike the
                    // category-level feedback in CategoryActivity.
                    obj.put("level", "guide");
                    FeedbackActivity.show(CityActivity.this, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnItemClickListener(this);

        listView.setAdapter(adapter);
        GuideArticle article = new GuideArticle(header, this);
        article.setGuide(guide);
        // Both labels combine a resource string with guide data, for example the last-updated
        // label followed by the formatted date.
        article.setLastUpdated(getText(R.string.last_updated) + ": " + lastUpdated);
        article.setTitle(getText(R.string.welcome_to) + " " + guide.getTitle());
        article.setDescription(guide.getDescription());
        load(R.id.image, info.optString("imgSrc"));
        // An offline value of "1" shows the favourites control; any other value shows the download
        // buttons.
        if (guide.getOffline().equals("1")) {
            showFavorites();
        }
        else {
            showDownload();
        }
        
    	View showMap = header.findViewById(R.id.showMap);
		showMap.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		        showMap();
		    }
		});
    }

    public Guide getGuide() {
        return guide;
    }

    /**
     * Collects every advice belonging to the loaded categories in one provider query. Each advice
     * is tagged with its category's arrival id so the map can tell categories apart. Offline
     * guides open MapActivity; the rest open GoogleMapActivity.
     */
    private void showMap() {
        JSONObject obj = new JSONObject();  
        JSONObject arrivalIds = new JSONObject();
        try {
            Cursor c = adapter.getCursor();
            // Before the loader has delivered its rows there is nothing to show yet.
            if (c == null) return;
            c.moveToPosition(-1);
            // Category savenames are passed as bound arguments of the IN clause
            String wherein = "?";
            List<String> whereArgs = new ArrayList<String>();
            // The leading placeholder, bound to "nothing", keeps the IN list non-empty. With zero
            // categories the clause is "in (?)"; with two it is "in (?, ?, ?)" and the args are
            // [nothing, a, b, lang, iso].
            whereArgs.add("nothing");
            JSONArray cats = DB.cursorToJSONArray(c);
            for (int i=0; i<cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                String arrivalId = cat.getString("arrivalId");
                String savename = cat.getString("savename");
                // Maps each category savename to its arrival id, so advices can be matched back by
                // their indexCatSavename.
                arrivalIds.put(savename, arrivalId);
                wherein += ", ?";
                whereArgs.add(savename);
            }
            // The language and ISO are added after all savenames, matching the order of the last
            // two placeholders in the format string.
            whereArgs.add(guide.getTheLang());
            whereArgs.add(guide.getISO());
            String[] args = whereArgs.toArray(new String[whereArgs.size()]);
            String where = String.format("%s in (%s) and %s = ? and %s = ?", "indexCatSavename", wherein, "theLang", "iso");
            Cursor c2 = DB.getWhere(AdviceProvider.uri(), where, args);
            JSONArray advices = DB.cursorToJSONArray(c2);
            c2.close();
            for (int i=0; i<advices.length(); i++) {
                JSONObject advice = advices.getJSONObject(i);
                String savename = advice.getString("indexCatSavename");
                // Each advice gets the arrival id of its category, looked up through its
                // indexCatSavename.
                advice.put("Category.ARRIVAL_ID", arrivalIds.getString(savename));
            }
            // An empty category id together with showCategories marks a map of all categories
            // rather than a single one.
            obj.put("Category.ARRIVAL_ID", "");
            obj.put("showCategories", true);
            obj.put("guide", info);
            obj.put("advices", advices);
            obj.put("offline", guide.getOffline().equals("1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (guide.isOffline()) {
            MapActivity.show(this, obj);
        } else {
            GoogleMapActivity.show(this, obj);
        }
    }

    /**
     * Loads this guide's categories for its ISO and language, ordered by _id, into rows bound by
     * bindView.
     */
    private SimpleCursorAdapter createLoaderAdapter() {
        String[] args = {guide.getISO(), guide.getTheLang()};
        String where = "ISO = ? and theLang = ? ";
        String orders = "_id";
        LoaderAdapter loaderAdapter = new LoaderAdapter(this, R.layout.row_category_new, CategoryProvider.uri(), where, args, orders, this);
        getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);
        return loaderAdapter.getAdapter();
    }

    /**
     * Both download buttons share one listener, which opens the download screen and closes this
     * one. The second button exists only for partner guides, and the favourites control is hidden
     * while the guide is not downloaded.
     */
    private void showDownload() {
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override public void onClick(View view) {
                DownloadGuideActivity.show(CityActivity.this, info);
                finish();
            }
        };
        View download1 = findViewById(R.id.download1);
        download1.setVisibility(View.VISIBLE);
        download1.setOnClickListener(ocl);
        if (guide.fromPartner()) {
            View download2 = findViewById(R.id.download2);
            download2.setVisibility(View.VISIBLE);
            download2.setOnClickListener(ocl);
        }
        findViewById(R.id.favorites).setVisibility(View.GONE);
    }

    /**
     * Only reached for offline guides. The favourites control is initialised and both download
     * buttons are hidden.
     */
    private void showFavorites() {
        initFavorites();
        findViewById(R.id.download1).setVisibility(View.GONE);
        if (guide.fromPartner()) findViewById(R.id.download2).setVisibility(View.GONE);
    }

    /**
     * Re-runs initFavorites so that favourites added or removed on other screens show up on
     * return. On first start this repeats the call made through showFavorites.
     */
    @Override protected void onResume() {
        super.onResume();
        initFavorites();
    }

    /**
     * With favourites, the control gets the bright background and opens FavoriteActivity. Without
     * them, it shows the "no favorites" text on a gray background and its click listener is
     * cleared.
     */
    private void initFavorites() {
        LinearLayout favorites = getLinearLayout(R.id.favorites);
        ImageView favicon = getImageView(R.id.favicon);
        TextView favoriteText = getTextView(R.id.favoriteText);
        if (guide.hasFavories()) {
            favicon.setImageResource(R.drawable.btn_like_wht);
            favoriteText.setText(R.string.my_favorites);
            favorites.setBackgroundResource(R.drawable.btn_color_bright);
            favorites.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    FavoriteActivity.show(CityActivity.this, info);
                }
            });
        } else {
            favicon.setImageResource(R.drawable.btn_like_wht);
            favoriteText.setText(R.string.no_favorites_added);
            favorites.setBackgroundResource(R.drawable.gray_light);
            findViewById(R.id.fav_separator).setBackgroundColor(getResources().getColor(R.color.white));
            favorites.setOnClickListener(null);
        }
    }

    /**
     * The icon comes from the last "_"-separated part of arrivalId; for example "a_b" uses "b". A
     * missing value or an unknown id is printed and leaves the image unchanged.
     */
    @Override public void bindView(View view, Context context, Cursor cursor) {
        Utils.textView(view, R.id.item_title, cursor, "title");
        ImageView image = (ImageView) view.findViewById(R.id.item_image);
        try {
            String[] s = DB.get(cursor, "arrivalId").split("_");
            image.setImageResource(Icons.getCategoryIcon(s[s.length-1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Subtracts one for the header view, which occupies list position 0.
        Cursor cursor = (Cursor) adapter.getItem(position-1);
        CategoryActivity.show(this, cursor, info);
    }

    /**
     * Converts the cursor's current row to JSON and delegates to the JSONObject overload.
     * Conversion errors are logged and toasted.
     */
    public static void show(Context context, Cursor cursor) {
        try {
            show(context, DB.cursorToJSONObject(cursor));
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(context,e);
        }
    }

    /**
     * Router gets the first chance to open the screen; otherwise an explicit intent passes the
     * JSON as the "info" extra read in onCreate.
     */
    public static void show(Context context, JSONObject info) {
        if (!Router.startActivity(context, "CityActivity", info)) {
            try {
                Intent intent = new Intent(context, CityActivity.class);
                intent.putExtra("info",info.toString());
                context.startActivity(intent);
            } catch (Exception e) {
                Crashlytics.logException(e);
                App.toast(context,e);
            }
        }
    }

    /**
     * Opens the hotel booking URL built from the guide ISO and records a "Booking"/"Hotel" event.
     */
    @Override public void onBookHotel(View v) {
        BrowserActivity.show(this, App.getBookHotelURL(guide.getISO()), getString(R.string.book_hotel), true, true);
        sendEvent("Booking", "Hotel", guide.getISO(), 1);
    }

    /**
     * Opens the flight booking URL for the guide ISO and records a "Booking"/"Flight" event.
     */
    @Override public void onBookFlight(View v) {
        BrowserActivity.show(this, App.getBookFlightURL(guide.getISO()), "Book Flight", true, true);
        sendEvent("Booking", "Flight", guide.getISO(), 1);
    }

}
