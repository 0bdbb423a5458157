/*
 * Drives the Welcome start-up through Robolectric: it fills the cache from the stub server,
 * locates the user, migrates old databases, runs the weekly flush and starts the main screen,
 * whose intent start() waits for. Helpers build old-format databases, set the last flush time and
 * count provider rows. The After hook clears the static App.CITY, so one test's city does not
 * reach the next.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class WelcomeTest extends AppTest {

	@After
	public void forgetCity() {
		App.CITY = "";
	}

	/**
	 * Closes the cursor before returning, so repeated counts leave no cursor open.
	 */
	static int count(Uri uri, String where, String... args) {
		Cursor c = DB.getWhere(uri, where, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	static Intent start() throws Exception {
		return waitForStarted(Robolectric.buildActivity(Welcome.class).setup().get());
	}

	private static void oldDb(String table, String columns, Object... row) {
		File file = RuntimeEnvironment.getApplication().getDatabasePath(table + ".sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
		// One placeholder per value: three values give VALUES (?,?,?).
		db.execSQL("INSERT INTO " + table + " VALUES (?" + ",?".repeat(row.length - 1) + ")", row);
		db.close();
	}

	/**
	 * Writes the last flush time, in milliseconds as text, to lastupdate.txt in the database
	 * folder, where start-up reads it.
	 */
	private static void lastFlush(long time) throws Exception {
		try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getDatabasePath("lastupdate.txt"))) {
			out.write(String.valueOf(time).getBytes());
		}
	}

	@Test
	public void startFillsTheCacheLocatesTheUserAndOpensTheMainScreen() throws Exception {
		// A network-provider fix in Stockholm is what lets start-up set App.CITY to Stockholm.
		setLocation(LocationManager.NETWORK_PROVIDER, 59.33, 18.07);
		Intent main = start();
		assertEquals(ArrivalGuides.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("showSplashAd", false));
		assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("AppLastLanguage", 0).getString("CurrentAppLanguage", null));
		assertTrue(count(ContinentProvider.uri(), "theLang = ?", "en") > 0);
		assertTrue(count(GuideProvider.uri(), "cityType = ? and theLang = ?", "SEARCH", "en") > 0);
		assertEquals("Stockholm", App.CITY);
	}

	@Test
	@Config(qualifiers = "sv")
	public void swedishStartAlsoStoresTheEnglishSearchIndexAndContinents() throws Exception {
		start();
		// A Swedish start must also store the English search index and continents, so both
		// languages are checked.
		for (String lang : new String[] { "sv", "en" }) {
			assertTrue(lang, count(ContinentProvider.uri(), "theLang = ?", lang) > 0);
			assertTrue(lang, count(GuideProvider.uri(), "cityType = ? and theLang = ?", "SEARCH", lang) > 0);
		}
	}

	@Test
	public void aLanguageChangeSendsTheUserBackThroughWelcome() throws Exception {
		SharedPreferences last = RuntimeEnvironment.getApplication().getSharedPreferences("AppLastLanguage", 0);
		last.edit().putString("CurrentAppLanguage", "en").commit();
		assertNull(shadowOf(Robolectric.buildActivity(WorldActivity.class).setup().get()).getNextStartedActivity());
		// A stored en equals the current language, so WorldActivity started nothing above. A
		// stored sv differs and sends the user to Welcome.
		last.edit().putString("CurrentAppLanguage", "sv").commit();
		Intent welcome = shadowOf(Robolectric.buildActivity(WorldActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
	}

	@Test
	public void offlineStartOffersRetryAndCancel() throws Exception {
		setOnline(false);
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Cancel on the offline dialog finishes Welcome. Idling the main looper lets the click's
		// work run before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.internet_connection_error), shadowOf(dialog).getMessage().toString());
		setOnline(true);
		// Retry, once back online, carries start-up on to the main screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ArrivalGuides.class.getName(), waitForStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void startsOnADeviceWithoutMobileNetwork() throws Exception {
		setOnline(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info checks that start-up does not need a mobile connection
		// to be listed.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(ArrivalGuides.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void weeklyFlushKeepsOfflineGuidesAndRunsOncePerWeek() throws Exception {
		fetchGuide("STOCKHOLM", "en");
		DB.update(GuideProvider.uri(), "offline", "1", "ISO = ? and cityType = ?", new String[] { "STOCKHOLM", "GUIDE" });
		fetchGuide("NEWYORK", "en");
		// Eight days ago is more than a week, so this start flushes. Stockholm, marked offline,
		// keeps its guide, categories and advice, while New York's guide and categories go.
		lastFlush(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		start();
		assertEquals(1, count(GuideProvider.uri(), "ISO = ? and cityType = ?", "STOCKHOLM", "GUIDE"));
		assertEquals(0, count(GuideProvider.uri(), "ISO = ? and cityType = ?", "NEWYORK", "GUIDE"));
		assertTrue(count(CategoryProvider.uri(), "ISO = ?", "STOCKHOLM") > 0);
		assertEquals(0, count(CategoryProvider.uri(), "ISO = ?", "NEWYORK"));
		assertTrue(count(AdviceProvider.uri(), "iso = ?", "STOCKHOLM") > 0);
		assertEquals(0, count(AdviceProvider.uri(), "indexCatSavename = ?", "en_172"));
		fetchGuide("NEWYORK", "en");
		// Right after a flush, a second start must not flush again, so the refetched New York
		// guide stays.
		start();
		assertEquals(1, count(GuideProvider.uri(), "ISO = ? and cityType = ?", "NEWYORK", "GUIDE"));
	}

	@Test
	public void firstStartMigratesOldDatabasesBetweenBackups() throws Exception {
		// Start-up migrates this one-row countries database and leaves copies from before and
		// after migration in Downloads.
		oldDb("countries", "Name, CountryCode, continent", "Sweden", "SE", "Europe");
		start();
		assertEquals(1, count(CountryProvider.uri(), "CountryCode = ? and NameInEnglish = ?", "SE", "Europe"));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		assertTrue(new File(downloads, "Before/countries.sqlite").exists());
		// The After copy holds the table renamed countries_0 with the original row.
		SQLiteDatabase after = SQLiteDatabase.openDatabase(new File(downloads, "After/countries_0.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = after.rawQuery("SELECT Name FROM countries_0", null);
		assertTrue(c.moveToFirst());
		assertEquals("Sweden", c.getString(0));
		c.close();
		after.close();
		// A second start must not migrate again, so the country count stays at one.
		start();
		assertEquals(1, count(CountryProvider.uri(), null));
	}

	@Test
	public void aFailingMigrationWipesEveryProvider() throws Exception {
		// Old tables with too few columns make the migration fail. Afterwards every provider is
		// empty, even guides, which had no old data.
		oldDb("advices", "title", "Old advice");
		oldDb("countries", "Name", "Sweden");
		start();
		assertEquals(0, count(AdviceProvider.uri(), null));
		assertEquals(0, count(CountryProvider.uri(), null));
		assertEquals(0, count(GuideProvider.uri(), null));
	}
}
