/*
 * Shows the guide's categories as a checkable list, loaded asynchronously from the category
 * provider through a LoaderAdapter. It returns the advice rows of the chosen categories to the
 * caller. bindView fills each row and records each category's savename-to-arrivalId mapping in
 * arrivalIds. onItemClick toggles the entry in selections, adjusts noOfSelected and relabels the
 * header button. That button's onClick either cancels when nothing is chosen or queries the advice
 * provider for the chosen categories, tags each row with its arrival id, and returns both JSON
 * strings as the result. Both show methods start it with startActivityForResult and request code
 * 0.
 */
package com.quasanor.arrivalguides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.util.DB;
import com.quasanor.util.Icons;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;
import com.makeramen.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends SuperActivity implements ViewBinder,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Identifies this list's loader in the activity's LoaderManager.
     */
    private static final int LOADER_ID = 2;
    private SimpleCursorAdapter adapter;
    private TextView button;
    /**
     * Counts the keys in selections; only onItemClick changes either, and it keeps them in step.
     */
    private int noOfSelected;
    /**
     * Maps savename to true for each chosen category. Deselected ones are removed rather than set
     * to false, so names() lists only chosen categories and is null when there are none.
     */
    private JSONObject selections;
    /**
     * Maps savename to arrivalId and is filled only as rows are bound, so it holds only categories
     * whose rows have been drawn at least once.
     */
    private JSONObject arrivalIds;
    private Guide guide;
    private JSONObject info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // A parse failure is only logged, and guide stays null for createLoaderAdapter.
        try {
            selections = new JSONObject();
            arrivalIds = new JSONObject();
            info = new JSONObject(getIntent().getStringExtra("info"));
            System.out.println(info);
            guide = new Guide(info);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        adapter = createLoaderAdapter();

        ListView listView = getListView(R.id.list);
        View header = inflate(R.layout.header_filter, listView);
        listView.addHeaderView(header, null, false);
        View catcomp = header.findViewById(R.id.catcomp);
        catcomp.setVisibility(View.VISIBLE);
        button = (TextView) header.findViewById(R.id.button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        button.setText(R.string.cancel);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    private SimpleCursorAdapter createLoaderAdapter() {
        // The arguments bind in order to ISO, then theLang; the rows are sorted by _id.
        String[] args = new String[] {guide.getISO(), guide.getTheLang()};
        String where = "ISO = ? and theLang = ? ";
        String orders = "_id";
        LoaderAdapter loaderAdapter = new LoaderAdapter(this,
                R.layout.row_filter, CategoryProvider.uri(), where, args,
                orders, this);
        // initLoader registers loaderAdapter as the callbacks for LOADER_ID and reuses an existing
        // loader with that id if one is already running.
        getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);
        return loaderAdapter.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs for each row as it is drawn or recycled. The check image is re-derived from selections,
     * so a reused row shows its own state rather than the previous one's.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Utils.textView(view, R.id.item_title, cursor, "title");
        ImageView image = (ImageView) view.findViewById(R.id.item_image);
        ImageView check = (ImageView) view.findViewById(R.id.item_check);
        try {
            String arrivalId = DB.get(cursor, "arrivalId");
            image.setImageResource(Icons.getCategoryIcon(arrivalId));

            String savename = DB.get(cursor, "savename");
            arrivalIds.put(savename, arrivalId);

            boolean selected = selections.optBoolean(savename);
            check.setImageResource(selected ? R.drawable.btn_check_blu
                    : R.drawable.btn_check_lgry);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Subtracts 1 because the header occupies ListView position 0.
        Cursor cursor = (Cursor) adapter.getItem(position - 1);
        String savename = DB.get(cursor, "savename");
        try {
            // optBoolean returns false for an absent key, so the first tap on a category selects
            // it.
            boolean selected = !selections.optBoolean(savename);
            noOfSelected += selected ? 1 : -1;
            if (selected)
                selections.put(savename, selected);
            else
                selections.remove(savename);

            ImageView check = (ImageView) v.findViewById(R.id.item_check);
            RoundedImageView view = (RoundedImageView) v
                    .findViewById(R.id.item_image);
            check.setImageResource(selected ? R.drawable.btn_check_blu
                    : R.drawable.btn_check_lgry);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // The one button reads Cancel with nothing selected and Done otherwise, matching the two
        // branches of onClick.
        button.setText(noOfSelected == 0 ? R.string.cancel : R.string.done);
        System.out.println(selections);
    }

    public static void show(Activity activity, Cursor cursor) {
        try {
            Intent intent = new Intent(activity, FilterActivity.class);
            intent.putExtra("info", DB.cursorToJSONObject(cursor).toString());
            activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(activity, e);
        }
    }

    public static void show(Activity activity, JSONObject info) {
        try {
            Intent intent = new Intent(activity, FilterActivity.class);
            intent.putExtra("info", info.toString());
            activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(activity, e);
        }
    }

    @Override
    public void onClick(View arg0) {
        if (noOfSelected == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            Cursor c = null;
            try {
                JSONArray names = selections.names();
                // The IN list starts with a fixed literal, and each selection appends ", ?". For
                // example, two selections give "'nothing', ?, ?" with args {s1, s2, theLang, iso}.
                String wherein = "'nothing'";
                // Two extra slots after the names hold theLang and iso, in the same order as the
                // trailing placeholders.
                String[] args = new String[names.length() + 2];
                for (int i = 0; i < names.length(); i++) {
                    wherein += ", ?";
                    args[i] = names.getString(i);
                }
                args[names.length()] = guide.getTheLang();
                args[names.length() + 1] = guide.getISO();
                String whereSql = String.format("%s in (%s) and %s = ? and %s = ?",
                        "indexCatSavename", wherein,
                        "theLang",
                        "iso");
                c = DB.getWhere(AdviceProvider.uri(), whereSql, args);
                JSONArray advices = DB.cursorToJSONArray(c);
                for (int i=0; i<advices.length(); i++) {
                    JSONObject advice = advices.getJSONObject(i);
                    String savename = advice.getString("indexCatSavename");
                    // getString throws if a selected savename was never bound. The catch then only
                    // logs, and the activity stays open with no result set.
                    advice.put("Category.ARRIVAL_ID", arrivalIds.getString(savename));
                }
                Intent intent = new Intent();
                intent.putExtra("advices", advices.toString());
                intent.putExtra("arrivalIds", arrivalIds.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                // Closes the cursor on every path, including when the query or JSON handling
                // throws.
                DB.close(c);
            }
        }
    }

}
