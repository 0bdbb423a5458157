/*
 * Exercises the main screen built the way the welcome flow leaves it: its sponsor splash, city
 * tracking from the network location, the search box with its suggestion drop-down, its button row
 * and its tabs. Helpers find buttons by position among the search box's siblings, click them and
 * wait for the started intent, whose target class and JSON info are then checked. Tests with sv or
 * pt qualifiers run the app in another language, where English guides follow a separator row.
 * App.CITY is reset to an empty string after each test, so a value set by one test does not carry
 * into the next.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quasanor.arrivalcore.core.Category;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.AutoCompleteAdapter;
import com.quasanor.util.LocationRouteTrackService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

	@After
	public void forgetCity() {
		App.CITY = "";
	}

	private static ArrivalGuides main() throws Exception {
		// Builds the activity from the intent WelcomeTest.start returns and runs it through its
		// whole setup lifecycle.
		return Robolectric.buildActivity(ArrivalGuides.class, WelcomeTest.start()).setup().get();
	}

	private static View button(ArrivalGuides main, int i) {
		// Button i is the i-th child of the search box's parent: as the tests use them, 1 is
		// guides in language, 2 theme guides, 3 hotel booking, 4 flight booking and 5 share.
		return ((ViewGroup) main.findViewById(R.id.search).getParent()).getChildAt(i);
	}

	private static Intent tap(ArrivalGuides main, int i) throws Exception {
		button(main, i).performClick();
		// waitForStarted is used because the start can come after the click has returned.
		return waitForStarted(main);
	}

	private static void is(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static String info(Intent intent, String key) {
		// Parses the info extra as JSON; getString throws if the key is absent.
		return new JSONObject(intent.getStringExtra("info")).getString(key);
	}

	private static AutoCompleteTextView type(ArrivalGuides main, String text) throws Exception {
		AutoCompleteTextView search = (AutoCompleteTextView) main.findViewById(R.id.search);
		search.setText(text);
		// Suggestions fill in asynchronously, so the drop-down is shown only once the adapter has
		// rows.
		waitUntil(() -> search.getAdapter().getCount() > 0);
		search.showDropDown();
		return search;
	}

	private static void choose(int row) {
		// Clicks a row of the most recent list popup, which is the one showDropDown opened.
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		// The row's view is built from the adapter and passed with the row index as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void startedFromWelcomeShowsTheSponsorAndTracksTheUsersCity() throws Exception {
		// The network fix is set before the screen is built, so it is already there when setup
		// runs.
		setLocation(LocationManager.NETWORK_PROVIDER, 59.33, 18.07);
		ArrivalGuides main = main();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash shows at once and its image loads asynchronously; after three seconds of
		// main-looper time it has closed.
		waitUntil(() -> ((ImageView) splash.findViewById(R.id.image)).getDrawable() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(splash.isShowing());
		// The fix 59.33,18.07 is stored as CityISO STOCKHOLM, and the tracking service is started.
		assertEquals("STOCKHOLM", main.getSharedPreferences("LocationTrack_Prefs", 0).getString("CityISO", null));
		is(LocationRouteTrackService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void searchSuggestsCitiesAndOpensTheResults() throws Exception {
		ArrivalGuides main = main();
		AutoCompleteTextView search = type(main, "Sto");
		assertEquals("Stockholm", search.getAdapter().getItem(0));
		choose(0);
		Intent results = waitForStarted(main);
		is(GuidesInLangActivity.class, results);
		assertEquals("Stockholm", info(results, "SearchValue"));
		// A blank query starts nothing on search, while a typed query such as Got is passed on as
		// it is.
		search.setText(" ");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(main).getNextStartedActivity());
		search.setText("Got");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Got", info(waitForStarted(main), "SearchValue"));
	}

	@Test
	@Config(qualifiers = "sv")
	public void englishGuidesFollowTheirSeparatorRowWhichOpensNothing() throws Exception {
		ArrivalGuides main = main();
		AutoCompleteTextView search = type(main, "Go");
		// With the Swedish locale, the --English Guide-- separator is item 0 and English matches
		// follow it; choosing the separator starts nothing.
		assertEquals("--English Guide--", search.getAdapter().getItem(0));
		assertEquals("Gothenburg", search.getAdapter().getItem(1));
		choose(0);
		assertNull(shadowOf(main).getNextStartedActivity());
		type(main, "Go");
		choose(1);
		Intent results = waitForStarted(main);
		assertEquals("Gothenburg", info(results, "SearchValue"));
		// Choosing an English row opens results with theLang en, and the list built from them
		// shows only that guide.
		assertEquals("en", info(results, "theLang"));
		GuidesInLangActivity english = Robolectric.buildActivity(GuidesInLangActivity.class, results).setup().get();
		assertEquals(Arrays.asList("Gothenburg"), BrowseTest.titles(BrowseTest.list(english, R.id.list)));
	}

	// Both queries of a search in a language other than English are closed
	@Test
	@Config(qualifiers = "sv")
	public void aSearchClosesBothItsQueries() throws Exception {
		WelcomeTest.start();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The observer count on the guide provider URI is taken before the autocomplete and must
		// be the same after it; the autocomplete returns the separator and then the English match.
		int observers = shadowOf(resolver).getContentObservers(GuideProvider.uri()).size();
		AutoCompleteAdapter adapter = new AutoCompleteAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_dropdown_item_1line);
		assertEquals(Arrays.asList("--English Guide--", "Gothenburg"), adapter.autocomplete("Go"));
		assertEquals(observers, shadowOf(resolver).getContentObservers(GuideProvider.uri()).size());
	}

	@Test
	@Config(qualifiers = "pt")
	public void portugueseAppTracksTheCityTheGeocoderNamesInEnglish() throws Exception {
		setLocation(LocationManager.NETWORK_PROVIDER, 38.72, -9.14);
		ArrivalGuides main = main();
		// Under the pt qualifier a Lisbon fix is stored as LISBON.
		assertEquals("LISBON", main.getSharedPreferences("LocationTrack_Prefs", 0).getString("CityISO", null));
		is(LocationRouteTrackService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void guidesInLanguageAndThemeButtonsFetchAndOpenTheirLists() throws Exception {
		ArrivalGuides main = main();
		Intent guides = tap(main, 1);
		is(GuidesInLangActivity.class, guides);
		// The guides-in-language button passes an empty SearchValue, and the English city list and
		// the theme categories are stored as a result of the taps.
		assertEquals("", info(guides, "SearchValue"));
		assertTrue(City.guidesInLang("en"));
		is(ThemeCategoriesActivity.class, tap(main, 2));
		assertTrue(Category.exists(Category.THEME_CATEGORIES));
	}

	@Test
	public void bookingShareAndTabsOpenTheirScreens() throws Exception {
		ArrivalGuides main = main();
		// The two booking buttons open screens whose metaWww is the app's hotel or flight booking
		// URL.
		assertEquals(App.getBookHotelURL(), info(tap(main, 3), "metaWww"));
		assertEquals(App.getBookFlightURL(), info(tap(main, 4), "metaWww"));
		Intent share = tap(main, 5);
		// Share starts a chooser wrapping a text intent that contains a details?id= link for this
		// package.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.quasanor.arrivalguides"));
		// Tabs and expected screens are parallel arrays, so index i of one matches index i of the
		// other.
		int[] tabs = { R.id.guides_tab, R.id.downloaded_tab, R.id.news_tab };
		Class<?>[] screens = { WorldActivity.class, OfflineGuidesActivity.class, NewsActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			is(screens[i], waitForStarted(main));
		}
	}

	@Test
	public void offlineButtonAsksToRetry() throws Exception {
		ArrivalGuides main = main();
		// Going offline after the screen is built makes the button show the connection-error
		// dialog instead of starting the list.
		setOnline(false);
		button(main, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.internet_connection_error), shadowOf(dialog).getMessage().toString());
		setOnline(true);
		// The positive button retries, and now that the app is online the list screen starts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		is(GuidesInLangActivity.class, waitForStarted(main));
	}
}
