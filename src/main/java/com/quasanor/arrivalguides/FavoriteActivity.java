/*
 * Lists the guide's liked advice entries from the advice content provider, under a header row that
 * cannot be clicked. Tapping a row reopens that advice, and the edit button toggles a mode where
 * row clicks unlike entries instead. onCreate turns the "info" extra into a Guide and finishes at
 * once if that fails. The adapter is rebuilt from the database in onResume and detached in
 * onPause, so likes changed on other screens show up on return.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.util.DB;
import com.quasanor.util.Favorite;
import com.quasanor.util.FavoriteAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavoriteActivity extends SuperActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView edit;
	private ListView listView;
	/**
	 * Flipped only by edit(); other classes can read it only through isEditing.
	 */
	private boolean editing;
	private Guide guide;
	private JSONObject info;
	private FavoriteAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		try {
			info = new JSONObject(getIntent().getStringExtra("info"));
			guide = new Guide(info);
		} catch (Exception e) {
			Crashlytics.logException(e);
			toast(e);
			finish();
			return;
		}

		getTextView(R.id.title).setText(guide.getTitle());
		adapter = createFavoriteAdapter();

		listView = getListView(R.id.list);
		View header = inflate(R.layout.header_favorite, listView);
		listView.addHeaderView(header, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		edit = (TextView) findViewById(R.id.button);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				edit();
			}
		});
	}

	/**
	 * Selects rows where liked is "1", the category savename is in guide.getCategorySavenames(),
	 * and theLang and iso match the guide. The three ? placeholders bind in order to args. The
	 * savename list is pasted into the SQL text rather than bound, so it must already be a valid
	 * comma-separated list of quoted values.
	 */
	private FavoriteAdapter createFavoriteAdapter() {
		ArrayList<Favorite> list = new ArrayList<Favorite>();

		String[] args = new String[] { "1", guide.getTheLang(),
				guide.getISO() };
		String where = String.format("%s = ? and %s in (%s) and %s = ? and %s = ?",
                "liked",
                "indexCatSavename",
                guide.getCategorySavenames(),
                "theLang",
                "iso");
		Cursor c = DB
				.getWhere(AdviceProvider.uri(), where, args);
		while(c.moveToNext()) {
			Favorite f = new Favorite();
			f.setId(c.getString(c.getColumnIndex("_id")));
			f.setTitle(c.getString(c.getColumnIndex("title")));
			f.setImageUrl(c.getString(c.getColumnIndex("arrivalGuideImages")));
			f.setAddress(c.getString(c.getColumnIndex("metaAddress")));
			String savename = DB.get(c, "indexCatSavename");
			try {
				// The arrival id is the text after the last underscore, so "food_12" gives "12".
				// With no underscore, lastIndexOf returns -1 and ++i makes 0, so the whole
				// savename is used. A null savename throws, and the id falls back to "".
				int i = savename.lastIndexOf("_");
				String arrivalId = savename.substring(++i);
				f.setArrivalId(arrivalId);
			} catch (Exception e) {
				Crashlytics.logException(e);
				f.setArrivalId("");
			}
			list.add(f);
		}
		c.close();

		return new FavoriteAdapter(this, R.layout.row_advice, list);
	}

	/**
	 * Detaching and reattaching the same adapter makes the ListView recreate every row, so rows
	 * redraw for the new mode.
	 */
	protected void edit() {
		editing = !editing;
		listView.setAdapter(null);
		listView.setAdapter(adapter);
		edit.setText(editing ? R.string.done : R.string.edit);
	}

	@Override
	public void onClick(View view) {
		if (editing) {
			// The view's tag must hold the adapter index as text; it has no header offset.
			int position = Integer.parseInt(view.getTag().toString());
			Favorite obj = adapter.getItem(position);
			String[] args = new String[] { obj.getId() };
			String where = "_id = ? ";
			// Setting liked to the empty string keeps the row out of the liked = "1" query when
			// the list is next rebuilt.
			DB.update(AdviceProvider.uri(), "liked", "", where,
					args);
			adapter.remove(obj);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The header view occupies ListView position 0, so adapter indices are one lower.
		position -= 1;
		try {
			Favorite item = adapter.getItem(position);
			// Re-reads the whole row by _id, so the advice screen gets every column rather than
			// only the four kept in Favorite.
			Cursor c = DB.getWhere(AdviceProvider.uri(), "_id", item.getId());
			c.moveToFirst();
			JSONObject obj = DB.cursorToJSONObject(c);
			DB.close(c);
			AdviceActivity.show(this, obj, "", info);
		} catch (Exception e) {
			Crashlytics.logException(e);
			toast(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The adapter is dropped here and rebuilt from a fresh query in onResume.
		listView.setAdapter(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter = createFavoriteAdapter();
		listView.setAdapter(adapter);
	}

	public static void show(Context context, JSONObject obj) {
		try {
			Intent intent = new Intent(context, FavoriteActivity.class);
			intent.putExtra("info", obj.toString());
			context.startActivity(intent);
		} catch (Exception e) {
			Crashlytics.logException(e);
			App.toast(context, e);
		}
	}

	public boolean isEditing() {
		return editing;
	}

}
