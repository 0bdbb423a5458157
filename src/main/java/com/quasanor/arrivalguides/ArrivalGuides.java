/*
 * Runs the main screen: a city search box, two buttons that open guide lists, an optional sponsor
 * splash and the start of location tracking. Typed text or a tapped suggestion goes through
 * search() to GuidesInLangActivity, in English for suggestions listed below the "--English
 * Guide--" row. The two buttons first check the connection, then StartTask stores any missing list
 * off the main thread and opens it when done. startLocationTracking switches the S3 manager's
 * guide language to English for one lookup and then sets it back to the app language.
 */
package com.quasanor.arrivalguides;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalcore.core.Category;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.SearchCity;
import com.quasanor.arrivalcore.views.Tabs;
import com.quasanor.util.AutoCompleteAdapter;
import com.quasanor.util.DB;
import com.quasanor.util.LocationRouteTrackService;
import com.quasanor.util.Router;
import com.quasanor.util.Utils;

/**
 * Main screen: city search, guides in the app language, theme guides, booking, share and the tab
 * bar. Started from Welcome it first shows the sponsor splash.
 */
public class ArrivalGuides extends SuperActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrivalguides);
		AutoCompleteTextView search = (AutoCompleteTextView) findViewById(R.id.search);
		search.setAdapter(new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line));
		search.setOnItemClickListener(this);
		// The keyboard action searches the typed text in the app language for every actionId,
		// including when the event is null, and returning true consumes the action.
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				search(view.getText().toString(), App.getLang());
				return true;
			}
		});
		new Tabs(this).selectGuides();
		// The extra defaults to false, so only an intent that sets it shows the splash;
		// SponsorTask fills the view that showSplashScreen returns once the image url arrives.
		if (getIntent().getBooleanExtra("showSplashAd", false)) {
			new SponsorTask(showSplashScreen()).execute();
		}
		// Runs on every create, so a recreated activity looks the city up and starts the service
		// again.
		startLocationTracking();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		String lang = App.getLang();
		// Only the rows above the tapped one are checked. With rows [Paris, --English Guide--,
		// Rome], tapping Rome (position 2) finds the separator at 1 and searches in "en", while
		// tapping Paris (position 0) checks nothing and keeps the app language.
		for (int i = 0; i < position; i++) {
			if ("--English Guide--".equals(parent.getItemAtPosition(i)))
				lang = "en";
		}
		// Tapping the separator row itself reaches search(), which ignores it.
		search((String) parent.getItemAtPosition(position), lang);
	}

	/**
	 * Empty text and the "--English Guide--" separator row open nothing. A suggestion below that
	 * row searches the English guides.
	 */
	private void search(String text, String lang) {
		// Text of only spaces trims to length 0 and counts as empty too.
		if (text.trim().length() > 0 && !text.equals("--English Guide--")) {
			GuidesInLangActivity.show(this, lang, text);
		}
	}

	public void showGuidesInLang(View v) {
		checkConnectionForStartTask(false);
	}

	public void showThemeGuides(View v) {
		checkConnectionForStartTask(true);
	}

	/**
	 * theme is final so the Retry listener can pass it on. Each Retry dismisses the dialog and
	 * checks again, which shows a new dialog while still offline. Cancel has no listener and does
	 * nothing further.
	 */
	private void checkConnectionForStartTask(final boolean theme) {
		if (isConnected(this)) {
			new StartTask(theme).execute();
		} else {
			showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),
					getString(R.string.ButtonRetryLabel), getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							checkConnectionForStartTask(theme);
						}
					}, null);
		}
	}

	/**
	 * The user's city, as Welcome geocoded it, is what LocationRouteTrackService watches. The
	 * geocoder names it in English, so it is looked up among the English search rows.
	 */
	private void startLocationTracking() {
		Cursor cursor = null;
		try {
			// The lookup runs with the guide language set to "en", and the app language is set
			// back before the cursor is read.
			App.getS3Manager().setLangForLanguageGuide("en");
			cursor = SearchCity.getByName(App.CITY);
			App.getS3Manager().setLangForLanguageGuide(App.getLang());
			// Only the first matching row is used; with no match the ISO is not stored and the
			// service is not started.
			if (cursor.moveToNext()) {
				// commit() writes before returning, so the ISO is already stored when startService
				// runs.
				getSharedPreferences("LocationTrack_Prefs", MODE_PRIVATE).edit().putString("CityISO", DB.get(cursor, "ISO")).commit();
				startService(new Intent(this, LocationRouteTrackService.class));
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {
			// Reached on success and on any exception, so the cursor is closed in every outcome.
			DB.close(cursor);
		}
	}

	/**
	 * Router gets the first chance. A direct intent is used only when it returns false.
	 */
	public static void show(Context context) {
		if (!Router.startActivity(context, "ArrivalGuides")) {
			Intent i = new Intent(context, ArrivalGuides.class);
			context.startActivity(i);
		}
	}

	/**
	 * Fetches the theme categories or the guides in the app language unless they are stored, then
	 * opens their list.
	 */
	class StartTask extends AsyncTask<String, Void, String> {

		/**
		 * Chooses between theme categories and guides in the app language, both for the fetch and
		 * for the screen opened afterwards.
		 */
		private boolean theme;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread, before
		 * any result is handled.
		 */
		private ProgressDialog progress;

		public StartTask(boolean theme) {
			this.theme = theme;
		}

		@Override
		public void onPreExecute() {
			progress = Utils.progressDialog(ArrivalGuides.this);
		}

		@Override
		protected String doInBackground(String... params) {
			// The language is read once, so the check and the fetch use the same value even if the
			// app language changes during the task.
			String lang = App.getLang();
			try {
				// Each branch fetches only when nothing is stored, so a second tap opens the list
				// without network use.
				if (theme) {
					if (!Category.exists(Category.THEME_CATEGORIES))
						Category.fetchAndSaveThemeCategories();
				} else if (!City.guidesInLang(lang)) {
					City.fetchAndSaveGuidesInLang(lang);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				// Any failure returns its message instead of "Done", and onPostExecute shows that
				// message as a toast instead of opening a screen.
				return e.getMessage();
			}
			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// "Done" is the only success marker; calling equals on the literal means a null
			// message also takes the toast branch.
			if (!"Done".equals(result))
				toast(result);
			else if (theme)
				ThemeCategoriesActivity.show(ArrivalGuides.this, App.getLang());
			else
				GuidesInLangActivity.show(ArrivalGuides.this, App.getLang(), "");
		}
	}

	/**
	 * Fetches the sponsor image url off the main thread, then loads it into the given splash view
	 * on the main thread.
	 */
	class SponsorTask extends AsyncTask<String, Void, String> {

		private ImageView image;

		public SponsorTask(ImageView image) {
			this.image = image;
		}

		@Override
		protected String doInBackground(String... params) {
			return App.getS3Manager().getAppSponsorImage();
		}

		@Override
		protected void onPostExecute(String url) {
			load(image, url);
		}
	}
}
