/*
 * Robolectric tests of browsing from the world grid through a continent and a country to a city,
 * with data from the test feed. The helpers open a screen through its full lifecycle, wait until a
 * list has rows, tap a row by its title, press a button of the offline dialog and read the JSON
 * "info" extra of a started intent. The tests cover the offline dialog with Retry and Cancel,
 * lists that merge the app language with English-only rows under the sv and pt qualifiers, a list
 * read again after a tap, and the tab bar.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Continent;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class BrowseTest extends AppTest {

	/**
	 * Runs before each test, so every test starts from the app's own guide language.
	 */
	@Before
	public void guideLanguage() {
		// as Welcome leaves it
		App.getS3Manager().setLangForLanguageGuide(App.getLang());
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its lists begin loading.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The item_title texts of the rows, once the list is filled. */
	static List<String> titles(AdapterView<?> list) throws Exception {
		// Rows are filled by background tasks, so the loop waits; a list that stays empty fails
		// when waitUntil times out after 30 seconds.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built without a recycled view and read through its item_title field.
			titles.add(((TextView) row(list, i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	static AdapterView<?> list(Activity screen, int id) {
		return (AdapterView<?>) screen.findViewById(id);
	}

	static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static void tap(AdapterView<?> list, String title) throws Exception {
		// The title must be in the list, since its index is also used as the position and the id
		// of the tap.
		int i = titles(list).indexOf(title);
		// performItemClick passes the row view, position and id to the item listener, as a user
		// tap does.
		list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
	}

	/** Presses a button of the latest dialog, which must say the app is offline. */
	static AlertDialog press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked first, so a different dialog fails the test before any button is
		// pressed.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection_error), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as a retry task or a dialog shown again.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static String info(Intent intent, Class<?> screen, String key) throws Exception {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The "info" extra holds a JSON string and is parsed to read one key.
		return new JSONObject(intent.getStringExtra("info")).getString(key);
	}

	private Intent world(String continent) throws Exception {
		// The continents are stored first so the grid has rows to tap.
		Continent.fetchAndSave();
		WorldActivity world = open(WorldActivity.class, null);
		tap(list(world, R.id.grid), continent);
		// Returns the intent that the world screen started, which opens the continent screen.
		return waitForStarted(world);
	}

	private CountryActivity country(String continent, String country) throws Exception {
		ContinentActivity screen = open(ContinentActivity.class, world(continent));
		tap(list(screen, R.id.list), country);
		// The continent screen's started intent opens the country screen.
		return open(CountryActivity.class, waitForStarted(screen));
	}

	/**
	 * Counts the guide rows that match the where clause and closes the cursor.
	 */
	private int count(String where, String... args) {
		Cursor c = DB.getWhere(GuideProvider.uri(), where, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void worldTapLoadsCountriesAndOpensContinentAfterOfflineRetry() throws Exception {
		Continent.fetchAndSave();
		WorldActivity world = open(WorldActivity.class, null);
		AdapterView<?> grid = list(world, R.id.grid);
		assertEquals(Arrays.asList("North America", "Europe", "Asia"), titles(grid));
		// The tap happens while offline, so the dialog appears; going online before Retry lets the
		// retried task run.
		setOnline(false);
		tap(grid, "Europe");
		setOnline(true);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Europe", info(waitForStarted(world), ContinentActivity.class, "NameInEnglish"));
		// The Retry stored four countries for Europe in English.
		Cursor c = DB.getWhere(CountryProvider.uri(), "NameInEnglish", "Europe", "en");
		assertEquals(4, c.getCount());
		c.close();
	}

	@Test
	public void continentListsCountriesAndTapLoadsCitiesAndOpensCountry() throws Exception {
		ContinentActivity continent = open(ContinentActivity.class, world("Europe"));
		AdapterView<?> list = list(continent, R.id.list);
		assertEquals(Arrays.asList("Denmark", "Portugal", "Spain", "Sweden"), titles(list));
		tap(list, "Sweden");
		assertEquals("SE", info(waitForStarted(continent), CountryActivity.class, "CountryCode"));
		// Tapping Sweden stored both of its city rows in English.
		assertEquals(2, count("CountryCode = ? and cityType = ? and theLang = ?", "SE", "CITY", "en"));
	}

	@Test
	public void countryTapFetchesGuideAndOpensCity() throws Exception {
		CountryActivity country = country("Europe", "Sweden");
		AdapterView<?> list = list(country, R.id.list);
		assertEquals(Arrays.asList("Gothenburg", "Stockholm"), titles(list));
		tap(list, "Stockholm");
		assertEquals("GUIDE", info(waitForStarted(country), CityActivity.class, "cityType"));
		assertTrue(Guide.exists("STOCKHOLM", "en"));
	}

	@Test
	public void offlineTapAsksAgainOnRetryAndCancelGoesToMainScreen() throws Exception {
		ContinentActivity continent = open(ContinentActivity.class, world("Europe"));
		setOnline(false);
		tap(list(continent, R.id.list), "Sweden");
		// Retry while still offline shows a new dialog, which assertNotSame checks; Cancel then
		// finishes the screen.
		assertNotSame(press(AlertDialog.BUTTON_POSITIVE), press(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(continent.isFinishing());
		Intent main = shadowOf(continent).getNextStartedActivity();
		assertEquals(ArrivalGuides.class.getName(), main.getComponent().getClassName());
		// No city row was stored, since the fetch never ran.
		assertEquals(0, count("cityType = ?", "CITY"));
	}

	@Test
	@Config(qualifiers = "sv")
	public void continentMergesEnglishOnlyCountriesByName() throws Exception {
		// Swedish rows for SE and DK plus English rows for SE and AT, all under Europe, are stored
		// before the continent opens.
		JSONArray rows = new JSONArray();
		String[][] countries = { { "Sverige", "SE", "sv" }, { "Danmark", "DK", "sv" }, { "Sweden", "SE", "en" }, { "Austria", "AT", "en" } };
		for (String[] c : countries) {
			rows.put(new JSONObject().put("Name", c[0]).put("CountryCode", c[1]).put("theLang", c[2]).put("NameInEnglish", "Europe").put("image", "x"));
		}
		DB.save(rows, CountryProvider.uri(), CountryProvider.COLUMNS);
		AdapterView<?> list = list(open(ContinentActivity.class, world("Europe")), R.id.list);
		// Expected: the English Sweden row is left out, Austria is kept and sorted by name among
		// the Swedish rows.
		assertEquals(Arrays.asList("Austria", "Danmark", "Sverige"), titles(list));
		// Only Austria, which exists just in English, carries the English marker.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txtEnglishLang).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.txtEnglishLang).getVisibility());
	}

	@Test
	@Config(qualifiers = "pt")
	public void portugueseListsHoldPortugueseGuidesThenTheEnglishOnes() throws Exception {
		AdapterView<?> europe = list(open(ContinentActivity.class, world("Europe")), R.id.list);
		assertEquals(Arrays.asList("Denmark", "Portugal", "Spain", "Sweden"), titles(europe));
		// Under pt, Portugal (row 1) has no English marker while Spain (row 2) has one.
		assertEquals(View.GONE, row(europe, 1).findViewById(R.id.txtEnglishLang).getVisibility());
		assertEquals(View.VISIBLE, row(europe, 2).findViewById(R.id.txtEnglishLang).getVisibility());
		CountryActivity portugal = country("Europe", "Portugal");
		assertEquals(Arrays.asList("Lisboa", "Porto"), titles(list(portugal, R.id.list)));
		tap(list(portugal, R.id.list), "Porto");
		CityActivity porto = open(CityActivity.class, waitForStarted(portugal));
		// Porto, opened under pt, shows the guide-in-English view.
		assertEquals(View.VISIBLE, porto.findViewById(R.id.guideInEnglish).getVisibility());
		CountryActivity japan = country("Asia", "Japan");
		tap(list(japan, R.id.list), "Tokyo");
		// A tap on Tokyo under pt still opens the city screen with ISO TOKYO.
		assertEquals("TOKYO", info(waitForStarted(japan), CityActivity.class, "ISO"));
	}

	@Test
	@Config(qualifiers = "pt")
	public void mergedListReadsItsRowsAgainAfterATapUpdatesThem() throws Exception {
		CountryActivity portugal = country("Europe", "Portugal");
		// The tap updates the stored rows, and the list must still show both cities once it reads
		// them again.
		tap(list(portugal, R.id.list), "Lisboa");
		waitForStarted(portugal);
		assertEquals(Arrays.asList("Lisboa", "Porto"), titles(list(portugal, R.id.list)));
	}

	@Test
	public void tabsOpenWorldDownloadedAndNews() {
		WorldActivity screen = open(WorldActivity.class, null);
		// The tab ids and the screens they open are matched by index; the guides tab started from
		// WorldActivity opens WorldActivity again.
		int[] tabs = { R.id.guides_tab, R.id.downloaded_tab, R.id.news_tab };
		Class<?>[] opens = { WorldActivity.class, OfflineGuidesActivity.class, NewsActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			screen.findViewById(tabs[i]).performClick();
			assertEquals(opens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
