/*
 * Shows the continents for the app language in a grid and opens the one tapped. A loader-backed
 * adapter fills each cell through bindView, which picks a localized label, label position and
 * image from the continent's English name. A tap reopens the row by _id. When online, a background
 * task refreshes that continent's countries for the app language and also for English if the app
 * language differs, then opens ContinentActivity with the cursor and closes it. Offline, a dialog
 * offers Retry, which repeats the check with the same cursor, or Cancel, which finishes the
 * activity.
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Continent;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.util.DB;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Router;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class WorldActivity extends SuperActivity 
implements 
	AdapterView.OnItemClickListener,
	ViewBinder {

	/**
	 * Id under which the support loader manager keeps the grid's loader.
	 */
	private static final int LOADER_ID = 2;
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world);
		adapter = createLoaderAdapter();
		GridView gridView = getGridView(R.id.grid);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		new Tabs(WorldActivity.this).selectGuides();
	}

	private SimpleCursorAdapter createLoaderAdapter() {
		String[] args = new String[]{App.getLang()};
		String where = "theLang = ? ";
		// A null sort order leaves row order to the provider.
		LoaderAdapter loaderAdapter = new LoaderAdapter(this, R.layout.cell_continent, ContinentProvider.uri(), where, args , null, this); 
		getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);	
		return loaderAdapter.getAdapter();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView title = (TextView) view.findViewById(R.id.item_title);
		String nameInEnglish =  DB.get(cursor, "NameInEnglish");
		ImageView image = (ImageView) view.findViewById(R.id.item_image);
		// FIT_XY stretches each continent image to fill the cell, ignoring its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		if (nameInEnglish.equals("North_America")) {
			title.setText(getString(R.string.continent_button_north_america));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			image.setImageResource(R.drawable.ag_continent_north_america);
		}
		else if (nameInEnglish.equals("Europe")) {
			title.setText(getString(R.string.continent_button_europe));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			image.setImageResource(R.drawable.ag_continent_euro);
		}
		else if (nameInEnglish.equals("Asia")) {
			title.setText(getString(R.string.continent_button_asia));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			image.setImageResource(R.drawable.ag_continent_asia);
		}
		else if (nameInEnglish.equals("South_America")) {
			title.setText(getString(R.string.continent_button_south_america));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			image.setImageResource(R.drawable.ag_continent_america);
		}
		else if (nameInEnglish.equals("Africa")) {
			title.setText(getString(R.string.continent_button_africa));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			image.setImageResource(R.drawable.ag_continent_africa);
		}
		else if (nameInEnglish.equals("Oceania")) {
			title.setText(getString(R.string.continent_button_oceania));
			title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			image.setImageResource(R.drawable.ag_continent_oceania);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The task gets its own cursor on the tapped row, so scrolling the grid can't move it.
		final Cursor c = DB.getWhere(ContinentProvider.uri(), "_id", String.valueOf(id));
		// Positions on the single matching row so the task can read it.
		c.moveToFirst();
		checkConnectionForContinentTask(c);
	}
	
	private void checkConnectionForContinentTask(final Cursor c) {
		if ((WorldActivity.this.isConnected(WorldActivity.this))) { 
			new ContinentTask(c).execute();
		}
		else {
			showDialogTwoButton(WorldActivity.this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error), 
					getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							checkConnectionForContinentTask(c);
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
	
	public static void show(Context context) {
		// Router gets the first chance to start the screen; a direct intent is used only when it
		// returns false.
		if (!Router.startActivity(context, "WorldActivity"))
		{
			Intent i = new Intent(context, WorldActivity.class);
			context.startActivity(i);
		}
	}

	class ContinentTask extends AsyncTask<String, Void, String>{

		/**
		 * Must stay open until onPostExecute, since it is read twice in the background and then
		 * passed to ContinentActivity before it is closed.
		 */
		private Cursor cursor;
		private ProgressDialog progress;

		public ContinentTask(Cursor c) {
			super();
			this.cursor = c;
		}

		@Override
		public void onPreExecute(){
			progress = Utils.progressDialog(WorldActivity.this);
		}

		/**
		 * Returns "Done" on success or the exception message otherwise.
		 */
		@Override
		protected String doInBackground(String[] params) {
			String result;
			try {
				new Continent(DB.cursorToJSONObject(cursor)).updateCountries();
				// For a non-English app, countries are fetched a second time for English, with the
				// row copied, theLang set to en and the S3 language switched to en.
				if (!App.getLang().equals("en")) {
					
					try {
						App.getS3Manager().setLangForLanguageGuide("en");
						JSONObject jsonTemp = DB.cursorToJSONObject(cursor);
						jsonTemp.put("theLang", "en");
						new Continent(jsonTemp).updateCountries();
					} catch (JSONException e) {
						e.printStackTrace();
						// Rethrown so the outer catch records it and returns its message as the
						// result.
						throw e;
					} finally {
						// Runs on success and on failure, so the S3 language is back at the app
						// language when the task ends.
						App.getS3Manager().setLangForLanguageGuide(App.getLang());
					}
				}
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
			if (!"Done".equals(result)) {
				toast(result);
			}
			// Runs even when the refresh failed, after any error toast, so the continent still
			// opens with whatever data is stored.
			ContinentActivity.show(WorldActivity.this, cursor);
			// Closed only after ContinentActivity.show has used it.
			DB.close(cursor);
		}
	}
}
