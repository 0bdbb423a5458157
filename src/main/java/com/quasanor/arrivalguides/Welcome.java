/*
 * Startup screen that refreshes cached data and then hands over to ArrivalGuides. onCreate records
 * the last known location and the app language, then runs a background task once the device is
 * online, or offers Retry and Cancel. The task flushes cached tables older than a week and fetches
 * search cities. When no continents are stored it runs a migration with backups, then sends
 * feedback, fetches continents for the current language and English, and looks up the city at the
 * location. onPostExecute logs the load time, toasts any error, and always opens ArrivalGuides and
 * finishes.
 */
package com.quasanor.arrivalguides;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.quasanor.arrivalcore.core.Continent;
import com.quasanor.arrivalcore.core.SearchCity;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.net.Server;
import com.quasanor.util.DB;
import com.quasanor.util.Migration;

public class Welcome extends SuperActivity {


	/**
	 * Last known position, or null when no provider has one; the background task reads it for the
	 * city lookup.
	 */
	private Location loc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		System.out.println("Welcome oncreate");		
		WebView web = (WebView) findViewById(R.id.web);
		String data 
		= "<IMG SRC=\"\" width=1 height=1 border=0>";

		web.loadData(data, "text/html; chartset=UTF-8", null);

		LocationManager lmgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Tries GPS first, then network, then passive; each fallback runs only when the one before
		// it returned null.
		loc = lmgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = lmgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (loc == null) {
			loc = lmgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		// saving the current app language
		SharedPreferences.Editor editor = getSharedPreferences("AppLastLanguage", MODE_PRIVATE).edit();
		editor.putString("CurrentAppLanguage", App.getLang());
		editor.commit();
		checkConnectionMyAsyncTask();
	}
	
	private void checkConnectionMyAsyncTask() {
		if (Welcome.this.isConnected(Welcome.this)){
			new MyAsyncTask().execute();
		}
		else {
			showDialogTwoButton(Welcome.this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error), getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					checkConnectionMyAsyncTask();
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
	
	class MyAsyncTask extends AsyncTask<String, Void, String>{

		/**
		 * Set in doInBackground and read in onPostExecute, so the reported timing covers the flush
		 * and every download.
		 */
		private long startTime;
		/**
		 * True when the continent table had no rows, which marks a first run or an emptied table.
		 */
		private boolean firstTime;
		
		@Override
		protected String doInBackground(String[] params) {
			flush(); 			
			String result;
			startTime = System.currentTimeMillis();
			Cursor cursor = null;
			try {
				// if we have an empty db
				System.out.println("Welcome doInback");
				cursor = DB.getWhere(ContinentProvider.uri());
				System.out.println("Welcome doInback 2");
				// moveToNext is false on an empty cursor, so firstTime is true only when no
				// continent is stored.
				firstTime = !cursor.moveToNext(); 
				DB.close(cursor);
				// fetch the search data for the current language and for English
				App.getS3Manager().setLangForLanguageGuide(App.getLang());
				SearchCity.fetchAndSave();
				if (!App.getLang().equals("en")) {
					App.getS3Manager().setLangForLanguageGuide("en");
					SearchCity.fetchAndSave();
				}

				System.out.println("Welcome doInback 3");
				if (firstTime) {
					System.out.println("Welcome doInback 4");
					// Triggers onProgressUpdate on the main thread, which shows the upgrading
					// toast before the migration starts.
					publishProgress();
					Migration.backup(Welcome.this, "Before");
					Migration.migrate(Welcome.this);
					Migration.backup(Welcome.this, "After");
				}
				
				System.out.println("Welcome doInback 5");
				sendFeedback();
				
				// Resets the language, since the English search fetch above left it at en.
				// Continents are fetched per language only when absent, and the language is set
				// back to the app language afterward.
				App.getS3Manager().setLangForLanguageGuide(App.getLang());
				if (!Continent.exists()) {
					System.out.println("Welcome doInback 6");
					Continent.fetchAndSave();
				}
				if (!App.getLang().equals("en")) {
					App.getS3Manager().setLangForLanguageGuide("en");
					if (!Continent.exists()) {
						System.out.println("Welcome doInback 6");
						Continent.fetchAndSave();
					}
					App.getS3Manager().setLangForLanguageGuide(App.getLang());
				}

				// With no location the city lookup is skipped, and App.CITY keeps its previous
				// value.
				if (loc != null) {
					System.out.println("Welcome doInback 7");
					App.CITY =  Server.getCity(""+loc.getLatitude(), ""+loc.getLongitude());
				}
				result = "Done";
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				result = e.getMessage();
			} finally {
				DB.close(cursor);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (firstTime) {
				toast("Upgrading...");
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			long loadTime = System.currentTimeMillis() - startTime;
			easyTracker.send(MapBuilder.createTiming("resources", loadTime, "First load", null).build());
			if (!"Done".equals(result)) {
				toast(result);
			}
			System.out.println("ShowArrivalGuides");
			// Runs whatever the result, so a failed refresh still leads to ArrivalGuides.
			ArrivalGuides.show(Welcome.this);
			finish();
		}


	}
	/**
	 * Runs on the task's background thread before any fetch. Worked example: period is 86,400,000
	 * ms, so a flush happens once now minus the last update reaches 604,800,000 ms, which is seven
	 * days. At six and a half days, days prints 6 and nothing is deleted.
	 */
	public void flush() {
		if (isConnected(Welcome.this)) {
			long now = System.currentTimeMillis();
			long period = 1000L * 60L * 60L * 24L;
			long lastupdate = app.getLastupdate();
			long days = (now - lastupdate) / period;
			System.out.println(days+" days since last flush!");
			if ((now - lastupdate) >= period * 7) {
				DB.delete(ContinentProvider.uri());
				System.out.println("Continents flushed!");
				DB.delete(CountryProvider.uri());
				System.out.println("Countries flushed!");
				// Keeps only rows with offline = 1 and cityType = GUIDE; every other guide row is
				// removed.
				DB.delete(GuideProvider.uri(),"offline != ? or cityType != ? ", new String[]{"1","GUIDE"});
				System.out.println("Guides flushed!");

				// Starting with '0' keeps the IN list non-empty when no guides remain. Each ISO is
				// quoted by sqlEscapeString, giving for example '0','X','Y'.
				String ids = "'0'";

				Cursor c = null;
				try {
					c = DB.getWhere(GuideProvider.uri());
					while (c.moveToNext()) {
						ids  +=","+DatabaseUtils.sqlEscapeString(String.valueOf(DB.get(c,"ISO")));
					}

				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				} finally {
					DB.close(c);
				}

				// Order matters: categories are pruned against the guides left after the deletion
				// above, and advice below is pruned against the categories left here.
				DB.delete(CategoryProvider.uri(),"ISO not in ("+ids+")",null);
				System.out.println("Categories flushed!");

				ids = "'0'";

				c = null;
				try {
					c = DB.getWhere(CategoryProvider.uri());
					while (c.moveToNext()) {
						ids  +=","+DatabaseUtils.sqlEscapeString(String.valueOf(DB.get(c,"savename")));
					}

				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				} finally {
					DB.close(c);
				}


				String whereSql = String.format("%s not in (%s)","indexCatSavename",ids);

				DB.delete(AdviceProvider.uri(), 
						whereSql,
						null);
				System.out.println("Advices flushed!");
				// Set only after a full flush, which restarts the seven-day count.
				app.setLastupdate();

			}
		}
	}

}
