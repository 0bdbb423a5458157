/*
 * Lists the theme-guide categories for one language and opens the guides of the category the user
 * taps. onCreate reads the language from the JSON "info" extra, then builds a loader-backed cursor
 * adapter over category rows whose ISO is THEME_CATEGORIES and whose theLang matches, sorted by
 * title. A tap loads that row into its own cursor. If the device is connected, ThemeOrLangTask
 * fetches the category's guides in the background unless they are already stored, then opens
 * ThemeGuidesActivity and closes the cursor.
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

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.util.DB;
import com.quasanor.util.LoaderAdapter;
import com.quasanor.util.Utils;
import com.quasanor.util.ViewBinder;

import org.json.JSONObject;

public class ThemeCategoriesActivity extends SuperActivity implements ViewBinder, AdapterView.OnItemClickListener {
	private static final int LOADER_ID = 2;
	private JSONObject info;
	private SimpleCursorAdapter adapter;
	private String lang;
	private ImageView imgOfflineGuideIcon;

	

	
	/* (non-Javadoc)
	 * @see com.quasanor.arrivalguides.SuperActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_themecategories);
		
		try {
			// If the extra is missing or is not valid JSON, the exception is only logged and lang
			// stays null.
			info = new JSONObject(getIntent().getStringExtra("info"));
			lang = info.getString("theLang"); 
			System.out.println(lang);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		imgOfflineGuideIcon = (ImageView) findViewById(R.id.icon_offline_guide);
		imgOfflineGuideIcon.setImageResource(R.drawable.btn_globe_wht);
		getTextView(R.id.button).setVisibility(View.GONE);
		getTextView(R.id.title).setText(getText(R.string.theme_guides));
				
		// This must come after lang is read, because the adapter's query uses lang as a selection
		// argument.
		adapter = createLoaderAdapter();
		
		ListView listView = getListView(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
				
		
	}
	
	// A list of category for ALL!
	private SimpleCursorAdapter createLoaderAdapter() {
		// The two values fill the two ? placeholders in order: ISO gets the fixed value
		// THEME_CATEGORIES and theLang gets lang.
		String selectionArg[] = { "THEME_CATEGORIES" , lang};
		String whereClause = "ISO = ? and theLang = ? ";
		String orderBy = "title";
		
		LoaderAdapter loaderAdapter = new LoaderAdapter(
					this,
					R.layout.row_category,
					CategoryProvider.uri(),
			        whereClause,
					selectionArg,
					orderBy,
					this);
		
        // Registers loaderAdapter as the loader callbacks under LOADER_ID. initLoader reuses an
        // existing loader with that id rather than creating a new one.
        getSupportLoaderManager().initLoader(LOADER_ID, null, loaderAdapter);
        return loaderAdapter.getAdapter();
	}
	
	/* (non-Javadoc)
	 * @see com.quasanor.util.ViewBinder#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		Utils.textView(view, R.id.item_title, cursor, "title");
		// The image is hidden on every row, so only the title shows.
		view.findViewById(R.id.item_image).setVisibility(View.GONE);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The task gets its own cursor on the tapped row, so scrolling the list can't move it.
		Cursor c = DB.getWhere(CategoryProvider.uri(), "_id", String.valueOf(id));
		// Positions the cursor on the matching row so the task can read savename from it.
		c.moveToFirst();

		checkConnectionForThemeOrLangTask(c);
	}

	private void checkConnectionForThemeOrLangTask(final Cursor c){
		if(isConnected(this)){
			new ThemeOrLangTask(c).execute();
		}else{
			// Retry calls this method again with the same cursor, so the check repeats until a
			// connection exists. Cancel finishes the activity.
			showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),
					getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel),
					new  DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							checkConnectionForThemeOrLangTask(c);
						}
					},
					new  DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								finish();
						}
					}
			);
		}
	}

	class ThemeOrLangTask extends AsyncTask<String, Void, String> {
		
		private ProgressDialog progress;
		private Cursor cursor;
		
		public ThemeOrLangTask(Cursor cursor) {
			this.cursor = cursor;
		}
		
		@Override public void onPreExecute() {
			// Runs on the UI thread before doInBackground. onPostExecute dismisses this dialog.
			progress = Utils.progressDialog(ThemeCategoriesActivity.this);
		}
		
  		protected String doInBackground(String... urls) {

			// "Done" marks success. onPostExecute compares the result against it and shows any
			// other value, the exception message, as a toast.
			String message = "Done";  

			try {
				
				String categoryId = DB.get(cursor, "savename");
				System.out.println("CategoryId: "+categoryId);
				
				// Guides are fetched only when none are stored for this categoryId and lang, so a
				// repeated tap reuses the saved data.
				if(!City.exists(categoryId, lang))
					City.fetchAndSaveThemeGuides(categoryId);
				
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				message = e.getMessage();
			}
			
			return message;
		}
		 
		protected void onPostExecute(String result) {
			progress.dismiss();
			if(!"Done".equals(result))
				toast(result);
			
			// The guides screen opens even after a failure. The cursor is closed only after show
			// has used it.
			ThemeGuidesActivity.show(ThemeCategoriesActivity.this, cursor);
			DB.close(cursor);
		}
	}
	
	/**
	 * Packs lang into the JSON "info" extra that onCreate parses. Any failure to build or start
	 * the intent is logged and shown as a toast.
	 */
	public static void show(Context context, String lang) {
		try {
			JSONObject info = new JSONObject();
			info.put("theLang", lang);
			
			Intent starter = new Intent(context, ThemeCategoriesActivity.class);
			starter.putExtra("info", info.toString());
			context.startActivity(starter);
		} catch (Exception e) {
			Crashlytics.logException(e);
			App.toast(context, e);
		}
	}

	/**
	* Click handler for the theme guides view; it does nothing here.
	*
	* @param v the clicked view object
	*/    
	public void showThemeGuides(View v){
	        
	}
	

	
	
}
