/*
 * Shows the countries of one continent, taken from the "info" JSON extra, and opens a country when
 * the user taps it. createLoaderAdapter queries the country provider for rows in the app language.
 * When that language is not "en", it also adds English rows whose CountryCode has no local row,
 * and merges the two cursors by Name. onResume swaps in a fresh adapter cursor and onPause closes
 * it. A tap opens a separate cursor on the row. CountryTask then refreshes the country's cities,
 * opens CountryActivity with that row and closes the cursor.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quasanor.arrivalcore.core.Continent;
import com.quasanor.arrivalcore.core.Country;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.util.ContinentAdapter;
import com.quasanor.util.DB;
import com.quasanor.util.SortCursor;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContinentActivity extends SuperActivity implements AdapterView.OnItemClickListener, ViewBinder {

    private Continent continent;

    private JSONObject info;

    private SimpleCursorAdapter adapter = null;

    private ListView listView;

    private static final int LOADER_ID = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continent);

        System.out.println("rrrrrr");

        // The intent must carry an "info" extra that parses into a Continent. Parse errors are
        // only printed, and continent is used unchecked just below.
        try {
            info = new JSONObject(getIntent().getStringExtra("info"));
            continent = new Continent(info);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = continent.getName() + " > " + res(R.string.countries);

        getTextView(R.id.title).setText(title);

        // onResume runs right after onCreate, closes the cursor of this first adapter and replaces
        // it.
        this.adapter = createLoaderAdapter();

        this.listView = getListView(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.adapter);

        // tab bar
        Tabs tabs = new Tabs(this);
        tabs.selectGuides();

    }

    /**
     * Example with app language "de" where the local rows have codes FR and DE: the English query
     * gets args {continent English name, "en", "FR", "DE"} and ends with "CountryCode NOT IN
     * (?,?)". This keeps a country from showing in both languages.
     */
    private SimpleCursorAdapter createLoaderAdapter() {

        ArrayList<String> CountryCodeList = new ArrayList<String>();

        Cursor cursorForLocalLanguages;
        String[] args = new String[]{continent.getNameInEnglish(), App.getLang()};
        String where = "NameInEnglish = ? and theLang = ? ";
        String orders = "Name";
        String CountryList = "";
        cursorForLocalLanguages = DB.getWhere(CountryProvider.uri(), where, args, orders);
        while (cursorForLocalLanguages.moveToNext()) {
            CountryCodeList.add(DB.get(cursorForLocalLanguages, "CountryCode"));
            // CountryList only feeds the log line below.
            CountryList += (DB.get(cursorForLocalLanguages, "Name") + ",");
        }
        Log.i("Country name is:=>", CountryList);

        Cursor cursorForS3;
        String[] args_all_en;
        Cursor cursor;
        if (!App.getLang().equals("en")) {

            String where_en;
            // The list is never null here. When it is empty, the plain query is used because
            // makePlaceholders throws for zero.
            if ((CountryCodeList != null) && (CountryCodeList.size() > 0)) {
                String[] countryCodeArr = CountryCodeList.toArray(new String[CountryCodeList.size()]);
                String[] args_en = new String[]{continent.getNameInEnglish(), "en"};
                args_all_en = concat(args_en, countryCodeArr);
                where_en = "NameInEnglish = ? and theLang = ? and CountryCode NOT IN (" + makePlaceholders(countryCodeArr.length)
                        + ") ";
            } else {
                args_all_en = new String[]{continent.getNameInEnglish(), "en"};
                where_en = "NameInEnglish = ? and theLang = ? ";
            }
            cursorForS3 = DB.getWhere(CountryProvider.uri(), where_en, args_all_en, orders);
            Cursor[] mCursors = {cursorForLocalLanguages, cursorForS3};
            // The rows of both cursors are merged into one list ordered by the Name column.
            cursor = new SortCursor(mCursors, "Name");
        } else {
            // For an English app, the first query already returns the English rows, so no fallback
            // is needed.
            cursor = cursorForLocalLanguages;
        }

        String[] FROM = new String[]{"image", "Name"};
        int[] TO = new int[]{R.id.item_image, R.id.item_text};

        return new ContinentAdapter(this, R.layout.row_country, cursor, FROM, TO);
    }

    /**
     * Row binder: the title comes from the "Name" column and the image from the URL in the "image"
     * column, through load.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Utils.textView(view, R.id.item_title, cursor, "Name");

        ImageView image = ((ImageView) view.findViewById(R.id.item_image));
        load(image, DB.get(cursor, "image"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cursor is closed and the list detached, so the list stays empty until onResume
        // builds a new adapter.
        DB.close(this.adapter.getCursor());
        this.adapter = null;
        this.listView.setAdapter(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null after onPause. So this close only fires on the first resume, for the
        // cursor made in onCreate.
        if (this.adapter != null)
            DB.close(this.adapter.getCursor());
        this.adapter = createLoaderAdapter();
        this.listView.setAdapter(this.adapter);
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The task gets its own cursor on the tapped row, so the list's cursors can be closed.
        final Cursor c = DB.getWhere(CountryProvider.uri(), "_id", String.valueOf(id));
        // DB.get in the task reads the current row, so the cursor has to sit on its first row.
        c.moveToFirst();
        checkConnectionForCountryTask(c);


    }

    /**
     * Retry calls this method again with the same cursor. Cancel finishes and returns to
     * ArrivalGuides with CLEAR_TOP.
     */
    private void checkConnectionForCountryTask(final Cursor cursor) {
        if (isConnected(this)) {
            new CountryTask(cursor).execute();
        } else {
            showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),
                    getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkConnectionForCountryTask(cursor);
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

    class CountryTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progress;
        private Cursor cursor;

        public CountryTask(Cursor c) {
            this.cursor = c;
        }

        public void onPreExecute() {
            this.progress = Utils.progressDialog(ContinentActivity.this);
        }

        protected String doInBackground(String... params) {
            String s = null;
            try {
                // With app "de" and a tapped row whose theLang is "en", only the English pass
                // runs. If the row is "de", both passes run. With app "en", only the second pass
                // runs.
                if (!App.getLang().equals("en")) {
                    App.getS3Manager().setLangForLanguageGuide("en");
                    Country cy = new Country(DB.cursorToJSONObject(this.cursor));
                    cy.updateCities();
                }
                if (DB.get(this.cursor, "theLang").equals(App.getLang())) {
                    App.getS3Manager().setLangForLanguageGuide(App.getLang());
                    Country ct = new Country(DB.cursorToJSONObject(this.cursor));
                    ct.updateCities();
                }
                // "Done" is the success sentinel. Any other result is an exception message that
                // onPostExecute shows in a toast.
                s = "Done";
            } catch (Exception e) {
                e.printStackTrace();
                s = e.getMessage();
            }
            return s;
        }

        protected void onPostExecute(String result) {
            this.progress.dismiss();
            if (!"Done".equals(result)) {
                toast(result);
            }
            // The first pass may leave the guide language at "en", so it is reset to the app
            // language here.
            App.getS3Manager().setLangForLanguageGuide(App.getLang());
            // The country opens even after a failed update. CountryActivity.show adds the
            // continent's English name to the row's JSON.
            CountryActivity.show(ContinentActivity.this, this.cursor, continent.getNameInEnglish());
            DB.close(this.cursor);
        }
    }

    /**
     * The cursor's current row is serialized as the "info" extra, which onCreate parses back.
     */
    public static void show(Context context, Cursor cursor) {
        try {
            Intent intent = new Intent(context, ContinentActivity.class);
            intent.putExtra("info", DB.cursorToJSONObject(cursor).toString());
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: len 3 gives "?,?,?". The builder capacity 2*3-1 = 5 is exactly that length.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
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
     * a comes first, then b, which matches the where clauses: the fixed args, then the NOT IN
     * codes.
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
