/*
 * Lists the cities of one country, taken from the "info" JSON extra, and opens a city guide when
 * the user taps one. createLoaderAdapter queries the guide provider for rows of cityType "CITY".
 * The country code and the country's theLang select the local rows. When the app language is not
 * "en", English rows whose ISO is missing locally are merged in by Name. A tap opens a fresh
 * cursor on the row and checks connectivity. GuideTask then builds a City, fetches its guide if it
 * is not stored, and opens CityActivity on the guide cursor.
 */
package com.quasanor.arrivalguides;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Country;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.CountryCityAdapter;
import com.quasanor.util.DB;
import com.quasanor.util.SortCursor;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import java.util.ArrayList;

import org.json.JSONObject;

public class CountryActivity extends SuperActivity implements ViewBinder, AdapterView.OnItemClickListener {

    private Country country;
    private JSONObject info;
    private SimpleCursorAdapter adapter;
    private static final int LOADER_ID = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country);

        // get json
        try {
            // Parse errors are only printed, and country is read unchecked on the title line.
            this.info = new JSONObject(getIntent().getStringExtra("info"));
            this.country = new Country(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getTextView(R.id.title).setText(this.country.getName() + " > " + res(R.string.cities));
        // Unlike ContinentActivity, the adapter is built once here, and its cursor stays open
        // until onDestroy.
        this.adapter = createLoaderAdapter();
        ListView listView = this.getListView(R.id.list);

        listView.setOnItemClickListener(this);
        listView.setAdapter(this.adapter);

        // tab bar
        Tabs tabs = new Tabs(this);
        tabs.selectGuides();
    }

    private SimpleCursorAdapter createLoaderAdapter() {
        // ISO codes of the cities found in the local language
        ArrayList<String> CityISOList = new ArrayList<String>();

        Cursor cursorForLocalLanguages;
        // The local query uses the country row's own theLang, not App.getLang(). Example: a
        // country opened from an English fallback row while the app is "de" returns English cities
        // here. The second query then excludes all their ISOs.
        String[] args = new String[]{country.getCountryCode(), country.getTheLang(), "CITY"};
        String where = "CountryCode = ? and theLang = ? and cityType = ? ";
        String orders = "Name";
        cursorForLocalLanguages = DB.getWhere(GuideProvider.uri(), where, args, orders);

        // Getting cities from local language DB
        while (cursorForLocalLanguages.moveToNext()) {
            CityISOList.add(DB.get(cursorForLocalLanguages, "ISO"));

        }
        // Adding English cities that have no local-language entry
        Cursor cursorForS3;
        String[] args_all_en;
        Cursor cursor;
        if (!App.getLang().equals("en")) {

            String where_en;
            // An empty ISO list takes the plain query, because makePlaceholders throws for zero.
            if ((CityISOList != null) && (CityISOList.size() > 0)) {
                String[] cityISOArr = CityISOList.toArray(new String[CityISOList.size()]);
                String[] args_en = new String[]{country.getCountryCode(), "en", "CITY"};
                args_all_en = concat(args_en, cityISOArr);
                where_en = "CountryCode = ? and theLang = ? and cityType = ? and ISO NOT IN (" + makePlaceholders(cityISOArr.length)
                        + ") ";
                cursorForS3 = DB.getWhere(GuideProvider.uri(), where_en, args_all_en, orders);
            } else {
                args_all_en = new String[]{country.getCountryCode(), "en", "CITY"};
                where_en = "CountryCode = ? and theLang = ? and cityType = ? ";
                cursorForS3 = DB.getWhere(GuideProvider.uri(), where_en, args_all_en, orders);
            }
            // The two cursors become one list ordered by Name.
            Cursor[] cursorArrForMargeing = {cursorForLocalLanguages, cursorForS3};
            cursor = new SortCursor(cursorArrForMargeing, "Name");

        } else {
            cursor = cursorForLocalLanguages;
        }

        // The image URL is read from "imgSrc" here, not from "image" as in the country list.
        String[] from = new String[]{"imgSrc", "Name"};
        int[] to = new int[]{R.id.item_image, R.id.item_text};

        return new CountryCityAdapter(this, R.layout.row_city, cursor, from, to);
    }

    /**
     * Row binder: it sets item_title from "Name" and loads the image URL from "imgSrc".
     */
    public void bindView(View view, Context context, Cursor cursor) {
        // load imageView
        ImageView imgView = (ImageView) view.findViewById(R.id.item_image);

        // set title
        TextView textTitle = (TextView) view.findViewById(R.id.item_title);
        textTitle.setText(DB.get(cursor, "Name"));

        // load image
        load(imgView, DB.get(cursor, "imgSrc"));
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The task gets its own cursor on the tapped row, so scrolling the list can't move it.
        final Cursor cursor = DB.getWhere(GuideProvider.uri(), "_id", String.valueOf(id));
        // DB.get in Guide.getCity reads the current row, so the cursor is first moved onto it.
        cursor.moveToFirst();
        checkConnectionForGuideTask(cursor);

    }

    /**
     * Retry checks again with the same cursor. Cancel finishes and returns to ArrivalGuides with
     * CLEAR_TOP.
     */
    private void checkConnectionForGuideTask(final Cursor cursor) {
        if (isConnected(this)) {
            new GuideTask(cursor).execute();
        } else {
            showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),
                    getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkConnectionForGuideTask(cursor);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            startActivity(new Intent(App.context, ArrivalGuides.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });

        }
    }

    // GuideTask
    class GuideTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progress;
        private Cursor cursor;
        private Cursor cursorGuide;

        public GuideTask(Cursor c) {
            this.cursor = c;
        }

        public void onPreExecute() {
            this.progress = Utils.progressDialog(CountryActivity.this);
        }

        protected String doInBackground(String... params) {
            String s = null;
            try {
                // The City is read from the tapped row, then that cursor is closed. The field is
                // reused below for the guide cursor.
                City city = Guide.getCity(this.cursor);
                DB.close(this.cursor);
                // The guide is fetched only when the city has none stored.
                if (!city.hasGuide()) {
                    city.updateGuide();
                }
                // From here on, cursor points at the guide for the city's ISO and language, and
                // onPostExecute hands it to CityActivity.
                cursor = Guide.getGuide(city.getISO(), city.getTheLang());
                s = "Done";
            } catch (Exception e) {
                e.printStackTrace();
                s = e.getMessage();
            }
            return s;
        }

        protected void onPostExecute(String result) {
            this.progress.dismiss();
            // On failure the message is shown and no city opens. The activity stays so the user
            // can tap again.
            if (!"Done".equals(result)) {
                toast(result);
                return;
            }

            // open city
            CityActivity.show(CountryActivity.this, this.cursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list cursor made in onCreate is closed here, since nothing else closes it.
        this.adapter.getCursor().close();
    }

    /**
     * The continent's English name is added to the row's JSON before it becomes the "info" extra.
     * Failures go to Crashlytics and a toast instead of starting the activity.
     */
    public static void show(Context context, Cursor cursor, String NameInEnglish) {
        try {
            JSONObject info = DB.cursorToJSONObject(cursor);
            info.put("NameInEnglish", NameInEnglish);
            Intent intent = new Intent(context, CountryActivity.class);
            intent.putExtra("info", info.toString());
            context.startActivity(intent);
        } catch (Exception e) {
            // report error
            Crashlytics.logException(e);
            // show error
            App.toast(context, e);
        }
    }

    /**
     * Example: len 2 gives "?,?", with capacity 2*2-1 = 3. Callers skip this when their list is
     * empty.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * The fixed query args come first and the excluded ISOs follow, in the order the where clause
     * uses them.
     */
    private String[] concat(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        String[] c = new String[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }
}
