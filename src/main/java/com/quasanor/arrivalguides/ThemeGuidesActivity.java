/*
 * Lists the guides of one theme category and opens the chosen city's guide. show turns a cursor
 * row into JSON and passes it as the "info" extra, and onCreate parses that back into the
 * Category. The category's savename and language filter a loader-backed list sorted by Name. A tap
 * reopens the row by _id, and when the device is online a background task builds a City with a
 * Country parent from that row, downloads its guide if it has none, and passes a cursor over the
 * stored guide to CityActivity. When offline, a dialog offers Retry or Cancel.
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
import com.quasanor.arrivalcore.core.Category;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.models.arrival.Country;
import com.quasanor.util.DB;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import org.json.JSONObject;

public class ThemeGuidesActivity extends SuperActivity 
implements 
	ViewBinder,
	AdapterView.OnItemClickListener {

	/**
	 * Id under which the support loader manager keeps this list's loader; initLoader with the same
	 * id reuses a loader that already exists.
	 */
	protected static final int LOADER_ID = 2;
	private ImageView imgOfflineGuideIcon;
	private Category category;
	private SimpleCursorAdapter adapter; 
	/**
	 * JSON form of the category row that show passed in, parsed from the "info" extra.
	 */
	private JSONObject info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidesbylang);
		// category passed in through the intent
		try {
			Intent i =  getIntent();
			info = new JSONObject(i.getStringExtra("info"));
			category = new Category(info);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		imgOfflineGuideIcon = (ImageView) findViewById(R.id.icon_offline_guide);
		imgOfflineGuideIcon.setImageResource(R.drawable.btn_globe_wht);
		getTextView(R.id.button).setVisibility(View.GONE);
		getTextView(R.id.title).setText(getText(R.string.theme_guides) + " > " + category.getTitle());
		adapter = createLoaderAdapter();
		ListView listView = getListView(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	protected SimpleCursorAdapter createLoaderAdapter() {
		// Placeholder order matters: the category's savename binds to cityType and its language
		// binds to theLang.
		String[] args = new String[]{category.getSavename(), category.getTheLang()};
		String where = "cityType = ? and theLang = ? ";
		String orders = "Name";
		LoaderAdapter loaderAdapter = new LoaderAdapter(this, R.layout.row_city, GuideProvider.uri(), where, args, orders, this); 
		getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);	
		return loaderAdapter.getAdapter();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView image = (ImageView) view.findViewById(R.id.item_image);
		TextView name = (TextView) view.findViewById(R.id.item_title);
		name.setText(DB.get(cursor, "Name"));
		load(image, DB.get(cursor, "imgSrc"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The task gets its own cursor on the tapped row, so scrolling the list can't move it.
		final Cursor c = DB.getWhere(GuideProvider.uri(), "_id", String.valueOf(id));
		// Moves onto the single matching row so the task can read its columns.
		c.moveToFirst();
		checkConnectionForMyAsyncTask(c);
	}

	/**
	 * The Retry button calls back here with the same cursor, so the check repeats until the device
	 * is online; Cancel finishes the activity.
	 */
	private void checkConnectionForMyAsyncTask(final Cursor c) {
		if (ThemeGuidesActivity.this.isConnected(ThemeGuidesActivity.this)) {
			new MyAsyncTask(c).execute();
		} 
		else {
			showDialogTwoButton(ThemeGuidesActivity.this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error), 
					getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							checkConnectionForMyAsyncTask(c);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});	
		}
	}

	/**
	 * Any failure converting the row or starting the activity is reported to Crashlytics and shown
	 * as a toast, so nothing is thrown to the caller.
	 */
	public static void show(Context context, Cursor cursor) {
		try {
			JSONObject obj = DB.cursorToJSONObject(cursor);
			Intent i = new Intent(context, ThemeGuidesActivity.class);
			i.putExtra("info", obj.toString());
			context.startActivity(i);
		} catch (Exception e) {
			Crashlytics.logException(e);
			App.toast(context, e);
		}
	}

	/**
	 * Shows a progress dialog, resolves the guide off the main thread, then opens CityActivity.
	 * doInBackground returns "Done" on success or the exception message on failure, and
	 * onPostExecute shows that message as a toast.
	 */
	class MyAsyncTask extends AsyncTask<String, Void, String>{

		/**
		 * Starts as the tapped row. doInBackground closes it once read and replaces it with the
		 * guide cursor that onPostExecute passes on.
		 */
		private Cursor cursor;
		private ProgressDialog progress;

		public MyAsyncTask(Cursor c) {
			super();
			this.cursor = c;
		}

		@Override
		public void onPreExecute(){
			progress = Utils.progressDialog(ThemeGuidesActivity.this);
		}

		@Override
		protected String doInBackground(String[] params) {
			String result;
			try {
				JSONObject obj = DB.cursorToJSONObject(cursor);
				DB.close(cursor);
				City city = new City(obj);
				// getString throws JSONException when either key is absent, and that ends the task
				// with the exception's message as the result.
				obj.put("CountryCode", obj.getString("CountryCode"));
				obj.put("NameInEnglish", obj.getString("NameInEnglish"));
				obj.put("image","");
				city.setParent(new Country(obj));
				// The guide is downloaded only when the city has none yet; otherwise the stored
				// guide is used as is.
				if (!city.hasGuide()) {
					city.updateGuide();
				}
				cursor = Guide.getGuide(city.getISO());
				result = "Done";
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				result = e.getMessage();
			} 
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// On failure no screen opens; the user stays on the list with the message shown.
			if (!"Done".equals(result)) {
				toast(result);
			}
			else {
				CityActivity.show(ThemeGuidesActivity.this, cursor);
			}
		}
	}

}
