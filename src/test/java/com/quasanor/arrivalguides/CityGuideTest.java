/*
 * Robolectric tests of the city guide screen and the category screens it opens. Each screen is
 * built from an intent whose "info" extra carries a guide as JSON text. Clicks and taps only queue
 * intents. The static helpers pop each queued intent, check its target class and either build that
 * activity or parse its "info" back to JSON, so tests assert on visible views or on what was
 * handed on. DownloadTest reuses these helpers.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Guide;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class CityGuideTest extends AppTest {

	// Opens the guide with the intent a city tap sends.
	static CityActivity city(JSONObject info) {
		// The guide travels as text and CityActivity parses it back. start also checks that the
		// intent really names CityActivity.
		return start(CityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CityActivity.class).putExtra("info", info.toString()));
	}

	/**
	 * The class is checked before building, so a wrong intent fails on its name. setup() runs the
	 * whole lifecycle, so views exist when this returns.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Each call removes one intent from the queue of activities that from has started. If none was
	 * started, the null intent fails inside start.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		return start(c, shadowOf(from).getNextStartedActivity());
	}

	/**
	 * Checks the target like next but launches nothing. It is the usual way tests read what a
	 * click passed on.
	 */
	static JSONObject info(Activity from, Class<?> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return new JSONObject(i.getStringExtra("info"));
	}

	// Taps list position pos once the list has loaded that row.
	static View tap(Activity a, int pos) throws Exception {
		ListView l = (ListView) a.findViewById(R.id.list);
		// The count must exceed pos + 1, so tapping pos 2 needs at least four rows. The wait lets
		// rows that load later arrive.
		waitUntil(() -> l.getAdapter().getCount() > pos + 1);
		// The row is built fresh, with no view to reuse, and returned so callers can inspect the
		// view the click reported.
		View v = l.getAdapter().getView(pos, null, l);
		l.performItemClick(v, pos, 0);
		return v;
	}

	/**
	 * Row 2 of the Stockholm English guide is Hotels. The card tests use row 3 and the ad test
	 * uses row 5.
	 */
	static CategoryActivity category(int pos) throws Exception {
		CityActivity city = city(fetchGuide("STOCKHOLM", "en"));
		tap(city, pos);
		return next(city, CategoryActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Reads R.id.text inside the latest toast's own view, so it throws if no toast was shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void cityGuideShowsArticlePartnerAndCategoriesAndOpensItsScreens() throws Exception {
		CityActivity city = city(fetchGuide("STOCKHOLM", "en"));
		assertEquals("Welcome to Stockholm", text(city, R.id.article_title));
		assertEquals("Stockholm Visitor Centre", text(city, R.id.item_text));
		// An English guide in the default locale hides the English-language notice, the booking
		// bar and favorites.
		assertEquals(View.GONE, shown(city, R.id.guideInEnglish));
		assertEquals(View.GONE, shown(city, R.id.view_book_flight_hotel));
		assertEquals(View.GONE, shown(city, R.id.favorites));
		// Each click below queues one intent, and info reads it at once, so the queue stays in
		// step.
		tap(city, 2);
		assertEquals("Hotels", info(city, CategoryActivity.class).getString("title"));
		city.findViewById(R.id.feedback).performClick();
		assertEquals("guide", info(city, FeedbackActivity.class).getString("level"));
		city.findViewById(R.id.showMap).performClick();
		// The city-wide map gets all eight advices of the guide.
		assertEquals(8, info(city, GoogleMapActivity.class).getJSONArray("advices").length());
		city.findViewById(R.id.download1).performClick();
		assertEquals("STOCKHOLM", info(city, DownloadGuideActivity.class).getString("ISO"));
	}

	@Test
	@Config(qualifiers = "sv")
	public void englishGuideInSwedishAppShowsNoticeAndBooking() throws Exception {
		CityActivity city = city(fetchGuide("COPENHAGEN", "en"));
		// With the app in Swedish, an English guide shows the notice and the booking bar, whose
		// first child opens hotel booking.
		assertEquals(View.VISIBLE, shown(city, R.id.guideInEnglish));
		((ViewGroup) city.findViewById(R.id.view_book_flight_hotel)).getChildAt(0).performClick();
		assertEquals(App.getBookHotelURL(), info(city, BrowserActivity.class).getString("metaWww"));
	}

	@Test
	public void offlineGuideHasNoDownloadAndOpensTheOfflineMap() throws Exception {
		// Marking the guide offline hides the download button, shows the empty favorites text and
		// sends the map click to MapActivity rather than GoogleMapActivity.
		CityActivity city = city(fetchGuide("STOCKHOLM", "en").put("offline", "1"));
		assertEquals(View.GONE, shown(city, R.id.download1));
		assertEquals("No favorites added yet", text(city, R.id.favoriteText));
		city.findViewById(R.id.showMap).performClick();
		assertTrue(info(city, MapActivity.class).getBoolean("offline"));
	}

	@Test
	public void hotelCategoryListsAdvicesAndOpensBookingAdviceFeedbackDownloadAndMap() throws Exception {
		CategoryActivity cat = category(2);
		assertEquals("Places to stay, from the old town to the waterfront.", text(cat, R.id.article_desc));
		tap(cat, 1);
		assertEquals("Harbour Hotel", info(cat, AdviceActivity.class).getString("title"));
		cat.findViewById(R.id.booknow).performClick();
		assertEquals(App.getBookHotelURL(), info(cat, BrowserActivity.class).getString("metaWww"));
		cat.findViewById(R.id.feedback).performClick();
		assertEquals("Hotels", info(cat, FeedbackActivity.class).getString("categoryName"));
		cat.findViewById(R.id.downloadforMap).performClick();
		info(cat, DownloadGuideActivity.class);
		cat.findViewById(R.id.showMap).performClick();
		// A category's map carries only that category's two advices, against eight for the whole
		// city.
		assertEquals(2, info(cat, GoogleMapActivity.class).getJSONArray("advices").length());
	}

	@Test
	public void cityCardRowsGetTheCityCardOrTicketButton() throws Exception {
		CategoryActivity cat = category(3);
		// Row 1 is a city card and gets its own ticket button. Row 2 gets the plain ticket button
		// with the arrow hidden.
		View card = tap(cat, 1), boat = tap(cat, 2);
		assertEquals(View.VISIBLE, card.findViewById(R.id.item_ticket_forCityCard).getVisibility());
		assertEquals(View.VISIBLE, boat.findViewById(R.id.item_ticket).getVisibility());
		assertEquals(View.GONE, boat.findViewById(R.id.item_ticket_forCityCard).getVisibility());
		assertEquals(View.GONE, boat.findViewById(R.id.item_arrow).getVisibility());
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnTicketButton() throws Exception {
		CategoryActivity cat = category(3);
		ListView l = (ListView) cat.findViewById(R.id.list);
		View row = tap(cat, 1);
		// Passing row 1's view back makes the adapter reuse the card row for position 2. The
		// asserts check that the card button shown earlier is now GONE.
		l.getAdapter().getView(2, row, l);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_ticket).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item_ticket_forCityCard).getVisibility());
	}

	@Test
	public void mapButtonWaitsForTheAdvicesToLoad() throws Exception {
		CityActivity city = city(fetchGuide("STOCKHOLM", "en"));
		tap(city, 2);
		// Only create() runs, so the list has not loaded and clicking the map must start nothing.
		ActivityController<CategoryActivity> cat = Robolectric.buildActivity(CategoryActivity.class, shadowOf(city).getNextStartedActivity()).create();
		cat.get().findViewById(R.id.showMap).performClick();
		assertNull(shadowOf(cat.get()).getNextStartedActivity());
		// Finishing the lifecycle lets the list load, and the click is repeated once it has more
		// than two rows.
		cat.start().postCreate(null).resume().visible();
		ListView l = (ListView) cat.get().findViewById(R.id.list);
		waitUntil(() -> l.getAdapter().getCount() > 2);
		cat.get().findViewById(R.id.showMap).performClick();
		assertEquals(2, info(cat.get(), GoogleMapActivity.class).getJSONArray("advices").length());
	}

	@Test
	public void stockholmAdCategoryShowsTheAdPage() throws Exception {
		CategoryActivity cat = category(5);
		// This is an ad category: the ad container replaces the title and map bar, and the web
		// view loads the English asset page.
		assertEquals(View.VISIBLE, shown(cat, R.id.adContainer));
		assertEquals(View.GONE, shown(cat, R.id.lnr_category_title_map));
		assertEquals("file:///android_asset/en.html", shadowOf((WebView) cat.findViewById(R.id.webView1)).getLastLoadedUrl());
		cat.findViewById(R.id.click).performClick();
		info(cat, BrowserActivity.class);
	}

	@Test
	public void lastUpdatedKeepsTheDateOrSaysInvalid() {
		// Only the part before T of a full timestamp is kept. A string that is too short, or null,
		// gives Invalid date instead of throwing.
		assertEquals("2024-05-02", Guide.formatLastUpdated("2024-05-02T10:30:00"));
		assertEquals("Invalid date", Guide.formatLastUpdated("2024-05"));
		assertEquals("Invalid date", Guide.formatLastUpdated(null));
	}
}
