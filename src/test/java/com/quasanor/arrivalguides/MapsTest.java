/*
 * Tests the guide maps in both forms: an online Google map with markers and a marker dialog, and
 * an offline osmdroid map with a bubble overlay. openMap clicks the Stockholm guide's map button
 * and starts whichever activity the offline flag selects. titles reads marker titles or overlay
 * items depending on the activity type, and filter runs the category filter and hands its result
 * back to the map. Tests then tap markers or bubble items and check the advice, booking and
 * directions intents that start.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.quasanor.util.BubbleView;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends AppTest {

	/**
	 * All places of the Stockholm guide in the order titles reads them from an unfiltered map;
	 * HOTELS are the two left after ticking filter row 2.
	 */
	static final List<String> ALL = Arrays.asList("Tourist information", "Central Station", "Harbour Hotel", "Old Town Inn",
			"Stockholm city card", "Canal boat tour", "Ship museum");
	static final List<String> HOTELS = Arrays.asList("Harbour Hotel", "Old Town Inn");

	/** Opens the Stockholm guide, taps its map button and starts the map it opens. */
	static Activity openMap(boolean offline) throws Exception {
		JSONObject info = fetchGuide("STOCKHOLM", "en");
		// The offline flag is put into the guide info as the string "1", which makes the map
		// button start MapActivity instead of GoogleMapActivity.
		if (offline)
			info.put("offline", "1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CityActivity.class).putExtra("info", info.toString());
		CityActivity city = Robolectric.buildActivity(CityActivity.class, i).setup().get();
		ListView list = (ListView) city.findViewById(R.id.list);
		// Waits for more than two rows in the guide list before clicking the map button.
		waitUntil(() -> list.getAdapter().getCount() > 2);
		city.findViewById(R.id.showMap).performClick();
		Intent map = shadowOf(city).getNextStartedActivity();
		Class<? extends Activity> type = offline ? MapActivity.class : GoogleMapActivity.class;
		assertEquals(type.getName(), map.getComponent().getClassName());
		return Robolectric.buildActivity(type, map).setup().get();
	}

	static GoogleMap map(Activity a) {
		// Reaches the GoogleMap through the SupportMapFragment in R.id.map; the cast fails for an
		// offline map activity.
		return ((SupportMapFragment) ((GoogleMapActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static Marker marker(Activity a, String title) {
		for (Marker m : map(a).getMarkers())
			if (m.getTitle().equals(title))
				return m;
		// A missing title fails the test with that title as the message.
		throw new AssertionError(title);
	}

	static ItemizedOverlayWithBubble<?> overlay(Activity a) {
		for (Overlay o : ((MapView) a.findViewById(R.id.map)).getOverlays())
			if (o instanceof ItemizedOverlayWithBubble)
				return (ItemizedOverlayWithBubble<?>) o;
		// Returns null if the offline map has no bubble overlay, and titles would then throw.
		return null;
	}

	static List<String> titles(Activity a) {
		List<String> t = new ArrayList<String>();
		if (a instanceof GoogleMapActivity) {
			for (Marker m : map(a).getMarkers())
				t.add(m.getTitle());
		} else {
			for (int i = 0; i < overlay(a).size(); i++)
				t.add(overlay(a).getItem(i).getTitle());
		}
		return t;
	}

	/** Taps the map's category button, ticks the rows (1 = first category) and taps the filter's button. */
	static FilterActivity filter(Activity map, int... rows) throws Exception {
		map.findViewById(R.id.catcomp).performClick();
		// Builds FilterActivity from the intent the map started for a result.
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) filter.findViewById(R.id.list);
		// Waits for at least two rows, so the category rows are present before ticking.
		waitUntil(() -> list.getAdapter().getCount() > 1);
		// Passing the same row twice ticks it and then unticks it.
		for (int row : rows)
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		filter.findViewById(R.id.button).performClick();
		// Hands the filter's result code and data back to the map, so the map's result handling
		// runs before the caller checks its markers.
		shadowOf(map).receiveResult(new Intent(map, FilterActivity.class), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		return filter;
	}

	static void assertOpensAdvice(Activity a, String title) {
		Intent advice = shadowOf(a).getNextStartedActivity();
		assertEquals(AdviceActivity.class.getName(), advice.getComponent().getClassName());
		assertEquals(title, new JSONObject(advice.getStringExtra("info")).getString("title"));
	}

	@Test
	public void onlineMapShowsMarkersAndTheirDialog() throws Exception {
		Activity act = openMap(false);
		// Markers follow guide order, and their icons follow category: the hotel gets the sleeping
		// icon, the station the essential-information one.
		assertEquals(ALL, titles(act));
		assertEquals(R.drawable.map_accomodation_sleeping, marker(act, "Harbour Hotel").getIcon().getResourceId());
		assertEquals(R.drawable.map_essentialinformation, marker(act, "Central Station").getIcon().getResourceId());
		map(act).performMarkerClick(marker(act, "Harbour Hotel"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Harbour Hotel", ((TextView) d.findViewById(R.id.item_marker_title)).getText().toString());
		// Book tickets opens a browser on the hotel's booking page, and read more opens its
		// advice.
		d.findViewById(R.id.book_tickets).performClick();
		assertTrue(CityGuideTest.info(act, BrowserActivity.class).getString("metaWww").endsWith("/pages/book-harbour-hotel"));
		d.findViewById(R.id.item_text_read_more).performClick();
		assertOpensAdvice(act, "Harbour Hotel");
	}

	@Test
	public void markerDialogLeavesThePinBelowItAndOpensForAnAdviceWithoutImagesOrBooking() throws Exception {
		Activity act = openMap(false);
		Marker hotel = marker(act, "Harbour Hotel");
		map(act).performMarkerClick(hotel);
		// Half the map view's height; the clicked marker's screen y must be more than 10 px below
		// it.
		int centre = ((GoogleMapActivity) act).getSupportFragmentManager().findFragmentById(R.id.map).getView().getHeight() / 2;
		assertTrue(map(act).getProjection().toScreenLocation(hotel.getPosition()).y > centre + 10);
		// an advice without an image list or a booking URL
		JSONObject advice = new JSONObject().put("title", "Harbour Hotel").put("latlon", "[59.3251,18.0711]");
		// The map is started from hand-built info holding the guide, category 173 and that single
		// advice, not through a guide screen.
		JSONObject info = new JSONObject().put("guide", fetchGuide("STOCKHOLM", "en")).put("Category.ARRIVAL_ID", "173").put("advices", new JSONArray().put(advice));
		Activity old = Robolectric.buildActivity(GoogleMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class).putExtra("info", info.toString())).setup().get();
		map(old).performMarkerClick(marker(old, "Harbour Hotel"));
		// Without a booking URL, the tickets button is GONE.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.book_tickets).getVisibility());
	}

	// Tickets only with a booking URL; navigation asks for GPS, needs a fix, then opens directions
	@Test
	public void markerDialogTicketsAndNavigation() throws Exception {
		Activity act = openMap(false);
		map(act).performMarkerClick(marker(act, "Old Town Inn"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.book_tickets).getVisibility());
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off first, so the first click reaches the GPS settings dialog and the
		// second, with GPS on but no fix, only toasts.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		View navigate = d.findViewById(R.id.start_navigation);
		navigate.performClick();
		assertEquals("GPS settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		navigate.performClick();
		assertEquals("We are unable to get your location Please try again !", ShadowToast.getTextOfLatestToast());
		setLocation(LocationManager.GPS_PROVIDER, 59.33, 18.06);
		navigate.performClick();
		// The directions URL puts the fix 59.33,18.06 as saddr and the inn's position
		// 59.3251,18.0711 as daddr.
		assertEquals("http://maps.google.com/maps?saddr=59.33,+18.06&daddr=59.3251,18.0711",
				shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void offlineMapShowsBubbleWithMoreInfo() throws Exception {
		Activity act = openMap(true);
		assertEquals(ALL, titles(act));
		MapView view = (MapView) act.findViewById(R.id.map);
		// a drawn frame places the markers; then tap just above the hotel's point
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// Item 2 in ALL order is Harbour Hotel; its point is projected to pixels of the drawn
		// frame.
		Point p = view.getProjection().toPixels(overlay(act).getItem(2).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same spot 50 ms apart, five pixels above the point, make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// One second of main-looper time lets the tap's handling and the bubble opening run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Harbour Hotel", ((TextView) view.findViewById(R.id.bubble_title)).getText().toString());
		view.findViewById(R.id.bubble_moreinfo).performClick();
		assertOpensAdvice(act, "Harbour Hotel");
	}

	// A bubble opened again for an item without more info hides the button
	@Test
	public void reusedBubbleHidesMoreInfoForAnItemWithoutIt() throws Exception {
		Activity act = openMap(true);
		MapView view = (MapView) act.findViewById(R.id.map);
		BubbleView bubble = new BubbleView(view);
		ExtendedOverlayItem hotel = (ExtendedOverlayItem) overlay(act).getItem(2);
		// The bubble is opened at offset 0,0 for the hotel item, whose subdescription JSON allows
		// more info, so the button shows.
		bubble.open(hotel, 0, 0);
		assertEquals(View.VISIBLE, view.findViewById(R.id.bubble_moreinfo).getVisibility());
		ExtendedOverlayItem plain = new ExtendedOverlayItem("Harbour Hotel", "", hotel.getPoint(), act);
		// The plain item reuses the hotel's point and subdescription JSON with only moreinfo
		// changed to false, so that flag is the one difference between the two opens.
		plain.setSubDescription(new JSONObject(hotel.getSubDescription()).put("moreinfo", false).toString());
		bubble.open(plain, 0, 0);
		assertEquals(View.GONE, view.findViewById(R.id.bubble_moreinfo).getVisibility());
	}

	@Test
	public void offlineMapFiltersByCategory() throws Exception {
		Activity act = openMap(true);
		// Ticking row 2 on the offline map leaves only the two hotels in the overlay.
		filter(act, 2);
		assertEquals(HOTELS, titles(act));
	}

	@Test
	public void filterReturnsTheTickedCategoriesAdvicesAndTheMapShowsThem() throws Exception {
		Activity act = openMap(false);
		FilterActivity filter = filter(act, 2);
		// With a row ticked, the filter's button reads done, and the filter returns RESULT_OK with
		// two advices, the second in category 173.
		assertEquals(filter.getString(R.string.done), ((TextView) filter.findViewById(R.id.button)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		JSONArray advices = new JSONArray(shadowOf(filter).getResultIntent().getStringExtra("advices"));
		assertEquals(2, advices.length());
		assertEquals("173", advices.getJSONObject(1).getString("Category.ARRIVAL_ID"));
		assertEquals(HOTELS, titles(act));
		assertEquals(R.drawable.map_accomodation_sleeping, marker(act, "Old Town Inn").getIcon().getResourceId());
	}

	@Test
	public void filterWithNothingTickedCancelsAndKeepsTheMarkers() throws Exception {
		Activity act = openMap(false);
		// Row 2 given twice ends unticked, so the button reads cancel, the filter finishes with
		// RESULT_CANCELED and the map keeps all seven places.
		FilterActivity filter = filter(act, 2, 2);
		assertEquals(filter.getString(R.string.cancel), ((TextView) filter.findViewById(R.id.button)).getText().toString());
		assertTrue(filter.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
		assertEquals(ALL, titles(act));
	}
}
