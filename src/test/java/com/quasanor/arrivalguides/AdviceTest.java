/*
 * Robolectric tests of the advice screen and the favourites list, all driven through the Stockholm
 * guide that fetchGuide stores from the test feed. advice() goes from a city screen through one
 * category to one advice, and liked() reads the stored flag of an advice by its title. The tests
 * cover meta rows that open the map, a call dialog and the browser, the online and offline
 * screens, removing a favourite in edit mode, a savename that holds a quote, screens opened
 * without info, and how Meta.jsonToList orders and filters rows.
 */
package com.quasanor.arrivalguides;

import static com.quasanor.arrivalguides.CityGuideTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.core.Meta;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.util.DB;

import java.util.ArrayList;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdviceTest extends AppTest {

	/**
	 * category and row are list positions, tapped first on the city screen and then on the
	 * category screen that opens.
	 */
	static AdviceActivity advice(JSONObject guide, int category, int row) throws Exception {
		CityActivity city = city(guide);
		tap(city, category);
		CategoryActivity cat = next(city, CategoryActivity.class);
		tap(cat, row);
		return next(cat, AdviceActivity.class);
	}

	static String liked(String title) {
		// Reads the first advice row with this title and closes the cursor before returning its
		// "liked" value.
		Cursor c = DB.getWhere(AdviceProvider.uri(), "title", title);
		c.moveToFirst();
		String liked = DB.get(c, "liked");
		c.close();
		return liked;
	}

	@Test
	public void adviceShowsDetailsAndMetaRowsOpenMapCallAndBrowser() throws Exception {
		AdviceActivity a = advice(fetchGuide("STOCKHOLM", "en"), 4, 1);
		assertEquals("A warship that sank on her maiden voyage in 1628, raised and shown almost whole.", text(a, R.id.desc));
		assertNotNull(a.findViewById(R.id.header).findViewById(R.id.image));
		// Tapping meta row 1 opens the map with exactly one advice.
		tap(a, 1);
		assertEquals(1, info(a, GoogleMapActivity.class).getJSONArray("advices").length());
		tap(a, 4);
		// Tapping row 4 shows a dialog first; only its positive button places the call.
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call: +46 8 519 548 00", shadowOf(call).getTitle());
		call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work run, so the ACTION_CALL intent is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+46 8 519 548 00", dial.getDataString());
		// Row 7 opens the advice's web page and row 2 its booking page, both in BrowserActivity.
		tap(a, 7);
		assertTrue(info(a, BrowserActivity.class).getString("metaWww").endsWith("/pages/ship-museum"));
		tap(a, 2);
		assertTrue(info(a, BrowserActivity.class).getString("metaWww").endsWith("/pages/book-ship-museum"));
	}

	@Test
	public void onlineAdviceOffersDownloadNavigationAndFeedback() throws Exception {
		AdviceActivity a = advice(fetchGuide("STOCKHOLM", "en"), 4, 1);
		// The like button is hidden for a guide that is not offline.
		assertEquals(View.GONE, shown(a, R.id.like));
		a.findViewById(R.id.downloadForSection).performClick();
		info(a, DownloadGuideActivity.class);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and given a fix, so the navigation url takes 59.33, 18.07 as its start;
		// the destination comes from the advice.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		setLocation(LocationManager.GPS_PROVIDER, 59.33, 18.07);
		a.findViewById(R.id.navigation).performClick();
		assertEquals("http://maps.google.com/maps?saddr=59.33,+18.07&daddr=59.328,18.0914", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.feedback).performClick();
		assertEquals("Ship museum", info(a, FeedbackActivity.class).getString("tipName"));
	}

	@Test
	public void offlineAdviceWithoutImageOrPlaceShowsMapHeaderAndIsLiked() throws Exception {
		// Setting "offline" to "1" in the guide info gives the offline screen, and row 2 is an
		// advice with no image and no place.
		AdviceActivity a = advice(fetchGuide("STOCKHOLM", "en").put("offline", "1"), 4, 2);
		assertNull(a.findViewById(R.id.header).findViewById(R.id.image));
		assertNotNull(a.findViewById(R.id.header).findViewById(R.id.map));
		assertFalse(a.findViewById(R.id.navigation).isEnabled());
		assertEquals(View.GONE, shown(a, R.id.downloadForSection));
		a.findViewById(R.id.like).performClick();
		// A like stores "1" in the advice row and confirms it with a toast.
		assertEquals("1", liked("Archipelago"));
		assertEquals("Added to favorites", toast());
	}

	@Test
	public void favouritesListLikedAdvicesRemoveInEditModeAndOpenOne() throws Exception {
		JSONObject guide = fetchGuide("STOCKHOLM", "en").put("offline", "1");
		// Both advices are marked liked directly in the store before the city screen opens.
		DB.update(AdviceProvider.uri(), "liked", "1", "title in (?, ?)", new String[] { "Harbour Hotel", "Ship museum" });
		CityActivity city = city(guide);
		city.findViewById(R.id.favorites).performClick();
		FavoriteActivity fav = next(city, FavoriteActivity.class);
		// Position 1 in the list is Harbour Hotel, whose description is asserted.
		tap(fav, 1);
		assertEquals("Quiet rooms with a view over the water.", text(next(fav, AdviceActivity.class), R.id.desc));
		// The button is pressed before the delete mark is clicked.
		fav.findViewById(R.id.button).performClick();
		ListView list = (ListView) fav.findViewById(R.id.list);
		// A row is built without a recycled view, and clicking its delete mark sets liked back to
		// "".
		list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
		assertEquals("", liked("Harbour Hotel"));
		// The count of 2 after the removal shows that the adapter reads the store again.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void favouritesWorkWithAQuoteInACategorySavename() throws Exception {
		JSONObject info = fetchGuide("STOCKHOLM", "en");
		// The quote is put into the savename in both the category and the advice tables, so the
		// two still match.
		DB.update(CategoryProvider.uri(), "savename", "en_'173", "savename = ?", new String[] { "en_173" });
		DB.update(AdviceProvider.uri(), "indexCatSavename", "en_'173", "indexCatSavename = ?", new String[] { "en_173" });
		DB.update(AdviceProvider.uri(), "liked", "1", "title = ?", new String[] { "Harbour Hotel" });
		Guide guide = new Guide(info);
		// The quote is doubled in the comma-wrapped SQL list, 'en_''173', and the liked advice is
		// still found.
		assertTrue(guide.getCategorySavenames().contains(",'en_''173',"));
		assertTrue(guide.hasFavories());
	}

	@Test
	public void adviceAndFavouritesWithoutTheirInfoCloseInsteadOfCrashing() {
		// The intent has no "info" extra, and each screen must finish during create.
		Intent none = new Intent(RuntimeEnvironment.getApplication(), AdviceActivity.class);
		assertTrue(Robolectric.buildActivity(AdviceActivity.class, none).create().get().isFinishing());
		none.setClass(RuntimeEnvironment.getApplication(), FavoriteActivity.class);
		assertTrue(Robolectric.buildActivity(FavoriteActivity.class, none).create().get().isFinishing());
	}

	@Test
	public void metaRowsKeepOrderSkipEmptyAndHideBookingWhenOff() throws Exception {
		JSONObject info = new JSONObject();
		for (String key : Meta.INFO) {
			// Every Meta.INFO key gets its own name as its value except metaOpeninghours, which is
			// empty and so is left out of the result.
			info.put(key, key.equals("metaOpeninghours") ? "" : key);
		}
		assertEquals("[metaAddress, metaBookUrl, metaPhone, metaSubway, metaTickets, metaWww]", keys(Meta.jsonToList(info)));
		// SHOWBOOKING is static, so the finally block sets it back for the other tests even when
		// the assertion fails.
		Meta.SHOWBOOKING = false;
		try {
			assertEquals("[metaAddress, metaPhone, metaSubway, metaTickets, metaWww]", keys(Meta.jsonToList(info)));
		} finally {
			Meta.SHOWBOOKING = true;
		}
	}

	/**
	 * Turns the meta rows into their key names so a whole list can be compared as one string.
	 */
	private static String keys(ArrayList<Meta> metas) {
		ArrayList<String> keys = new ArrayList<String>();
		for (Meta m : metas) {
			keys.add(m.getKey());
		}
		return keys.toString();
	}
}
