/*
 * Shows one category of a city guide: a header with the category image, title and description, a
 * list of advice rows read from AdviceProvider, and a footer with feedback and optional booking
 * links. onCreate parses the "info" extra (a category row with an embedded "guide" object) into
 * category and guide before anything else, because createLoaderAdapter filters by the category's
 * savename, language and ISO. createLoaderAdapter also sets numberOfListItems, which onCreate
 * reads afterwards to decide whether the map row appears. The loader then calls bindView for each
 * advice row. Row taps open AdviceActivity, and the map button hands all loaded rows to a map
 * screen.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Category;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.views.Article;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.util.DB;
import com.quasanor.util.Icons;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Router;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends SuperActivity implements ViewBinder, AdapterView.OnItemClickListener {

    /**
     * Loader id passed to initLoader in createLoaderAdapter; it identifies the loader inside this
     * activity's loader manager.
     */
    private static final int LOADER_ID = 2;
    private SimpleCursorAdapter adapter;
    /**
     * Parsed "info" extra; it holds the category fields plus a nested "guide" object.
     */
    private JSONObject info;
    protected Category category;
    private Guide guide;
    protected View header;
    private View footer;
    private JSONObject guideAsJson;
    /**
     * Reassigned on every bindView call to the booking button of the row being bound. Click
     * handling reads the clicked view itself, so a later reassignment does not affect rows bound
     * earlier.
     */
    private View ticket_booknow;

    /**
     * Compared against category.getArrivalId() to turn on the hotel booking footer.
     */
    public static final String HOTEL_CATEGORY = "173";
    /**
     * Together with a STOCKHOLM guide ISO, this id turns on the header train-booking button.
     */
    public static final String ESSENTIAL_INFORMATION_CATEGORY = "181";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        try {
            // A missing extra, bad JSON or a missing "guide" key throws here. The catch then logs,
            // toasts and finishes, and the return keeps the rest of onCreate from dereferencing a
            // null guide.
            info = new JSONObject(getIntent().getStringExtra("info"));
            System.out.println(info);
            category = new Category(info);
            guideAsJson = info.getJSONObject("guide");
            guide = new Guide(guideAsJson);
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(this, e);
            finish();
            return;
        }
        getTextView(R.id.title).setText(guide.getTitle());
        Utils.textView(this, R.id.title, guide.getTitle());
        adapter = createLoaderAdapter();
        ListView listView = getListView(R.id.list);
        header = inflate(R.layout.header_category, listView);
        // The header is added as non-selectable before setAdapter, which older platform versions
        // require. It takes list position 0, which is why onItemClick subtracts one.
        listView.addHeaderView(header,null,false);
        
        // The ISO is upper-cased so the match does not depend on letter case. The button appears
        // only for that guide in the essential-information category.
        if(guide.getISO().toUpperCase().equals("STOCKHOLM") && category.getArrivalId().equals(ESSENTIAL_INFORMATION_CATEGORY)){
            header.findViewById(R.id.btn_stockholm).setVisibility(View.VISIBLE);
            header.findViewById(R.id.btn_stockholm).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String url = "https://www.arlandaexpress.com/redirect.aspx?partnerid=10015&buy=1&language=ENG";
                    // When the app language is "sv", the Swedish variant of the booking page is
                    // used; any other language keeps the English one.
                    if (App.getLang().equals("sv"))
                        url = "https://www.arlandaexpress.com/redirect.aspx?partnerid=10015&buy=1&language=SWE";
                    BrowserActivity.show(CategoryActivity.this, url, getString(R.string.book_now), true, true);
                    sendEvent("Booking", "Train", guide.getISO(), 1);
                }
            });
        }

        footer = inflate(R.layout.footer_category, listView);

        // Only the hotel category shows the margin and the "book hotel" button. The hotel URL is
        // built from the guide ISO and the category title at click time.
        if(category.getArrivalId().equals(HOTEL_CATEGORY))
        {
            System.out.println("hotel category");
            footer.findViewById(R.id.margin).setVisibility(View.VISIBLE);
            Utils.textView(footer, R.id.book_now, getString(R.string.book_hotel));
            View booknow = footer.findViewById(R.id.booknow);
            booknow.setVisibility(View.VISIBLE);
            booknow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    BrowserActivity.show(CategoryActivity.this, App.getBookHotelURL(guide.getISO(), category.getTitle()), getString(R.string.book_hotel), true, true);
                    sendEvent("Hotel Category", "Book Link", "Book Hotel" , 1);
                }
            });
        }
        else
        {
            // In every other category the booking button is removed from the layout entirely.
            footer.findViewById(R.id.booknow).setVisibility(View.GONE);
        }

        footer.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Category-level feedback: level "tip" with an empty tipName, plus the city,
                    // language, category title and savename. This lets the feedback screen tell
                    // which category the report is about.
                    JSONObject obj = new JSONObject();
                    obj.put("ISO", guide.getISO());
                    obj.put("level", "tip");
                    obj.put("tipName", "");
                    obj.put("cityName", guide.getTitle());
                    obj.put("theLang", category.getTheLang());
                    obj.put("categoryName", category.getTitle());
                    obj.put("tipSavename", category.getSavename());
                    FeedbackActivity.show(CategoryActivity.this, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The footer is non-selectable, so tapping it never reaches onItemClick.
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        ImageView image = (ImageView) header.findViewById(R.id.image);
        // The category image arrives as the literal string "null" when it has none; in that case
        // the guide's own image is shown instead.
        if (category.getImage().equals("null")) {
            load(image, guide.getImage());
        } else {
            load(image, category.getImage());
        }
        
        // numberOfListItems was filled by the synchronous count in createLoaderAdapter. With zero
        // advices, the category title and map row are hidden, since the map would have nothing to
        // plot.
        if(numberOfListItems==0)
        {
        	header.findViewById(R.id.lnr_category_title_map).setVisibility(View.GONE);
        }
        else
        {
        	Utils.textView(header, R.id.category, category.getTitle());
        	
        	View showMap = header.findViewById(R.id.showMap);
    		showMap.setOnClickListener(new View.OnClickListener() {
    		    @Override public void onClick(View v) {
    		        showMap();
    		    }
    		});
        	
        }
        
       
        Article article = new Article(header);
        article.setTitle(category.getTitle());
        article.setDescription(category.getDescription());
        listView.setOnItemClickListener(this);
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    DownloadGuideActivity.show(CategoryActivity.this, guideAsJson);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    toast(e);
                }
            }
        };
        // 1 means the guide is not stored offline. The flag both shows the download-for-map button
        // and is sent as the event value.
        int online = guide.isOffline() ? 0 : 1;
        View download1 = header.findViewById(R.id.downloadforMap);
        if (online == 1) {
            download1.setVisibility(View.VISIBLE);
            download1.setOnClickListener(ocl);
        } else {
            download1.setVisibility(View.GONE);
        }

        sendEvent(guide.getISO(), "Tap Category", category.getTitle(), online);
        try{
            // The ad block needs three conditions: arrival id "99986", ISO STOCKHOLM and the app
            // name string "ArrivalGuides". Any exception from the missing views is printed and
            // ignored.
            if(category.getArrivalId().equals("99986") && category.getISO().equals("STOCKHOLM"))
            {
                String name=res(R.string.app_name);
                if(name.equals("ArrivalGuides")){
                    findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
                    WebView web=(WebView)findViewById(R.id.webView1);
                    // The language picks one of two bundled HTML assets; "sv" gets the Swedish
                    // page.
                    if(App.getLang().equals("sv"))
                        web.loadUrl("file:///android_asset/sv.html");
                    else
                        web.loadUrl("file:///android_asset/en.html");

                    findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BrowserActivity.show(CategoryActivity.this, "www.arlandaexpress.com/", "Arlanda Express");
                            sendEvent(guide.getISO(),"Arlanda Express", category.getTitle(), 1);
                        }
                    });
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Runs a synchronous count query with the same filter first, so numberOfListItems is known
     * before onCreate continues. It closes that cursor, then builds the LoaderAdapter and starts
     * the loader that feeds the list asynchronously. The returned SimpleCursorAdapter is the one
     * wrapped by the LoaderAdapter.
     */
    private SimpleCursorAdapter createLoaderAdapter() {
        String[] args = {category.getSavename(), category.getTheLang(), category.getISO()};
        String where = String.format("%s = ? and %s = ? and %s = ?", "indexCatSavename", "theLang", "iso");
        Cursor cursor = DB.getWhere(AdviceProvider.uri(), where, args);
        numberOfListItems = cursor.getCount();
        cursor.close();
        LoaderAdapter adapter = new LoaderAdapter(this, R.layout.row_advice, AdviceProvider.uri(), where, args, null, this);
        getSupportLoaderManager().initLoader(LOADER_ID, null, adapter);
        return adapter.getAdapter();
    }

    
    /**
     * Called once for each visible advice row, with the cursor positioned on that row. Views are
     * recycled, so every branch sets each view's visibility explicitly rather than relying on the
     * layout defaults.
     */
    @Override public void bindView(View view, Context context, Cursor cursor) {
    	
        Utils.textView(view, R.id.item_title, cursor, "title");
        Utils.textView(view, R.id.item_text, cursor, "metaAddress");
        // The category icon is both the initial image and the fallback passed to load. It stays
        // visible when the image URL cannot be read.
        ImageView image = Utils.imageView(view, R.id.item_image,Icons.getCategoryIcon(category.getArrivalId()));
        image.setImageResource(Icons.getCategoryIcon(category.getArrivalId()));
        try {
            // Takes the first URL from the JSON array in arrivalGuideImages. A missing column
            // value, bad JSON or an empty array throws, and the tag is then cleared.
            load(image, new JSONArray(DB.get(cursor, "arrivalGuideImages")).getString(0),Icons.getCategoryIcon(category.getArrivalId()));
        } catch (Exception e) {
            image.setTag(null);
        }
        // A non-empty metaBookUrl replaces the arrow with a booking button. In category "14661",
        // rows whose metaBookType is CityCard or cityCardIntegration (ignoring case) use the
        // city-card button; all other rows use the plain ticket button.
        if(!DB.get(cursor, "metaBookUrl").isEmpty()) {
            if(category.getArrivalId().equals("14661")) {
                String bookingType = DB.get(cursor, "metaBookType");
                if(bookingType.equalsIgnoreCase("CityCard") || bookingType.equalsIgnoreCase("cityCardIntegration"))
                    ticket_booknow = view.findViewById(R.id.item_ticket_forCityCard);
                else
                    ticket_booknow = view.findViewById(R.id.item_ticket);
            }
            else
                ticket_booknow = view.findViewById(R.id.item_ticket);

            // Both buttons are hidden first, because a recycled row may still be showing the other
            // one.
            view.findViewById(R.id.item_ticket).setVisibility(View.GONE);
            view.findViewById(R.id.item_ticket_forCityCard).setVisibility(View.GONE);
            ticket_booknow.setVisibility(View.VISIBLE);
            view.findViewById(R.id.item_arrow).setVisibility(View.GONE);
            // The URL is kept on the view's tag, so the listener reads the correct row's URL at
            // click time, not the cursor's current one.
            ticket_booknow.setTag(DB.get(cursor, "metaBookUrl"));
            // The cursor moves on as other rows are bound, so keep this row's values
            final String rowBookingType = DB.get(cursor, "metaBookType");
            ticket_booknow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String bookUrl = (String) v.getTag();
                    BrowserActivity.show(CategoryActivity.this, bookUrl, res(R.string.book_now), true,true);
                    // Only the event action differs: city-card rows in category "14661" report
                    // "CityCardButton", and every other row reports "Book Link".
                    if(category.getArrivalId().equals("14661"))
                    {
                        if(rowBookingType.equalsIgnoreCase("CityCard") || rowBookingType.equalsIgnoreCase("cityCardIntegration"))
                            sendEvent(bookUrl, "CityCardButton", "Book Hotel" , 1);
                        else
                            sendEvent(bookUrl, "Book Link", "Book Hotel" , 1);
                    }
                    else
                    sendEvent(bookUrl, "Book Link", "Book Hotel" , 1);
                }
            });
        } else {
            // Rows without a booking URL show only the navigation arrow.
            view.findViewById(R.id.item_ticket).setVisibility(View.GONE);
            view.findViewById(R.id.item_ticket_forCityCard).setVisibility(View.GONE);
            view.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Written by createLoaderAdapter and read later in onCreate. It reflects the count at creation
     * time and is not updated when the loader reloads.
     */
    int numberOfListItems = 0;
    
    /**
     * Packs the guide JSON, category id and title, and every row of the adapter's current cursor
     * into one object. Offline guides go to MapActivity; the rest go to GoogleMapActivity.
     */
    private void showMap() {
        JSONObject obj = new JSONObject();  
         try {
            obj.put("guide", guideAsJson);
            obj.put("Category.ARRIVAL_ID", category.getArrivalId());
            obj.put("Category.Name", category.getTitle());
            Cursor c = adapter.getCursor();
            // Before the loader has delivered its rows there is nothing to show yet.
            if (c == null) return;
            // The cursor is shared with the list adapter and may sit on any row. Rewinding to
            // before the first row lets the conversion walk all rows.
            c.moveToPosition(-1);
            JSONArray json = DB.cursorToJSONArray(c);
            obj.put("advices", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (guide.isOffline()) {
            MapActivity.show(this, obj);
        } else {
            GoogleMapActivity.show(this, obj);
        }
    }

    // ON ITEM CLICK in the list of advices
    //=====================================
    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Subtracts one for the header view. For example, tapping the first advice (position 1)
        // reads adapter item 0.
        Cursor c = (Cursor) adapter.getItem(position-1);

        System.out.println("category.getISO(): " + category.getISO());

        AdviceActivity.show(this, c, category.getArrivalId(), guideAsJson);
    }

    /**
     * Converts the cursor's current row to JSON and attaches the guide object. Router gets the
     * first chance to start the screen; otherwise an explicit intent carries the JSON as the
     * "info" extra that onCreate parses.
     */
    public static void show(Context context, Cursor cursor, JSONObject guideAsJson) {
        try {
            JSONObject obj = DB.cursorToJSONObject(cursor);
            obj.put("guide", guideAsJson);
            if (!Router.startActivity(context, "CategoryActivity", obj)) {
                Intent intent = new Intent(context, CategoryActivity.class);
                intent.putExtra("info",obj.toString());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(context,e);
        }
    }

}
