/*
 * Robolectric tests of the downloaded-guides grid and of the news screen, which lists downloaded
 * guides that have a newer copy in the feed. A guide counts as downloaded once it is stored and
 * its row gets offline "1" and a chosen lastupdated. stored reads such columns back. Helpers from
 * BrowseTest open screens, find lists and tap rows by title. Update buttons are polled until they
 * read Open, and the database is then checked.
 */
package com.quasanor.arrivalguides;

import static com.quasanor.arrivalguides.BrowseTest.info;
import static com.quasanor.arrivalguides.BrowseTest.list;
import static com.quasanor.arrivalguides.BrowseTest.open;
import static com.quasanor.arrivalguides.BrowseTest.row;
import static com.quasanor.arrivalguides.BrowseTest.tap;
import static com.quasanor.arrivalguides.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.models.arrival.City;
import com.quasanor.util.DB;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.json.JSONObject;

public class DownloadedAndNewsTest extends AppTest {

	/**
	 * Matches the single guide row by ISO, language and type; download fills the three
	 * placeholders.
	 */
	private static final String WHERE = "ISO = ? and theLang = ? and cityType = ? ";

	/** Stores the guide as downloaded (as DownloadGuideActivity marks it), dated lastupdated. */
	private static void download(String iso, String lastupdated) throws Exception {
		fetchGuide(iso, "en");
		ContentValues values = new ContentValues();
		values.put("offline", "1");
		values.put("lastupdated", lastupdated);
		// Only the flag and date change. A date older than the feed's makes the guide appear in
		// the news list.
		DB.update(GuideProvider.uri(), values, WHERE, new String[] { iso, "en", "GUIDE" });
	}

	private static String stored(String iso, String column) throws Exception {
		return Guide.getGuideAsJson(iso, "en").getString(column);
	}

	private static TextView update(AdapterView<?> list, int i) {
		// getChildAt indexes visible child views, not adapter positions, so this reaches only rows
		// on screen.
		return (TextView) list.getChildAt(i).findViewById(R.id.update);
	}

	@Test
	public void downloadedGridOpensGuideAndEditRemovesItWithItsTiles() throws Exception {
		download("STOCKHOLM", "2024-05-02");
		// One cached tile plus a done file that lists its zoom/x/y path under tiles/Mapnik.
		// Removing the guide must delete both.
		File osm = new File(Environment.getExternalStorageDirectory(), "osmdroid");
		File tile = new File(osm, "tiles/Mapnik/10/1/2.png.tile");
		File done = new File(osm, "STOCKHOLM.ZIP.done");
		tile.getParentFile().mkdirs();
		tile.createNewFile();
		Files.write(done.toPath(), "10/1/2\n".getBytes());
		OfflineGuidesActivity screen = open(OfflineGuidesActivity.class, null);
		AdapterView<?> grid = list(screen, R.id.grid);
		assertEquals(Arrays.asList("Stockholm"), titles(grid));
		tap(grid, "Stockholm");
		assertEquals("STOCKHOLM", info(shadowOf(screen).getNextStartedActivity(), CityActivity.class, "ISO"));
		TextView edit = (TextView) screen.findViewById(R.id.button);
		// Edit mode turns the button into Done and shows a delete mark. A tap then deletes rather
		// than opens, so no intent is queued.
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.delete).getVisibility());
		tap(grid, "Stockholm");
		// Deletion is awaited through the done file. Afterwards the grid is empty and offline
		// holds an empty string.
		waitUntil(() -> !done.exists());
		assertFalse(tile.exists());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("", stored("STOCKHOLM", "offline"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void newsFindsOlderGuideAfterOfflineRetryThenUpdatesAndOpensIt() throws Exception {
		download("STOCKHOLM", "2024-01-01");
		download("COPENHAGEN", "2024-02-27");
		// Opening news offline brings up a dialog, and going online before its positive button
		// makes the retry succeed.
		setOnline(false);
		NewsActivity news = open(NewsActivity.class, null);
		setOnline(true);
		BrowseTest.press(AlertDialog.BUTTON_POSITIVE);
		AdapterView<?> list = list(news, R.id.list);
		// Copenhagen's stored date equals the feed's, so only Stockholm is listed, and its row
		// shows the stored date.
		assertEquals(Arrays.asList("Stockholm"), titles(list));
		assertEquals("New update: 2024-01-01", ((TextView) list.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
		tap(list, "Stockholm");
		assertEquals("STOCKHOLM", info(shadowOf(news).getNextStartedActivity(), CityActivity.class, "ISO"));
		// The update fetches the newer guide. When the button reads Open, the row has the feed's
		// date and is still offline, and a second click opens the guide.
		update(list, 0).performClick();
		waitUntil(() -> update(list, 0).getText().toString().equals("Open"));
		assertEquals("2024-05-02", stored("STOCKHOLM", "lastupdated"));
		assertEquals("1", stored("STOCKHOLM", "offline"));
		update(list, 0).performClick();
		assertEquals("STOCKHOLM", info(shadowOf(news).getNextStartedActivity(), CityActivity.class, "ISO"));
	}

	@Test
	public void newsUpdateAllUpdatesEveryRow() throws Exception {
		download("STOCKHOLM", "2024-01-01");
		download("NEWYORK", "2023-12-31");
		NewsActivity news = open(NewsActivity.class, null);
		AdapterView<?> list = list(news, R.id.list);
		assertEquals(2, titles(list).size());
		news.findViewById(R.id.update_all).performClick();
		// Only the last row is awaited, and the first is checked after it. Each guide ends with
		// its own feed date.
		waitUntil(() -> update(list, 1).getText().toString().equals("Open"));
		assertEquals("Open", update(list, 0).getText().toString());
		assertEquals("2024-05-02", stored("STOCKHOLM", "lastupdated"));
		assertEquals("2024-01-15", stored("NEWYORK", "lastupdated"));
	}

	@Test
	public void newsUpdateAllReachesRowsOffScreenFromAScrolledList() throws Exception {
		String[] isos = { "COPENHAGEN", "GOTHENBURG", "LISBON", "NEWYORK", "PORTO", "SEVILLE", "STOCKHOLM", "TOKYO" };
		for (String iso : isos) {
			download(iso, "2000-01-01");
		}
		NewsActivity news = open(NewsActivity.class, null);
		AdapterView<?> list = list(news, R.id.list);
		assertEquals(isos.length, titles(list).size());
		// Scrolling to the end pushes early rows off screen. Success is read from the database
		// because getChildAt cannot see those rows.
		list.setSelection(isos.length - 1);
		waitUntil(() -> list.getFirstVisiblePosition() > 0);
		news.findViewById(R.id.update_all).performClick();
		waitUntil(() -> {
			// Counts offline rows whose date moved off the seeded one; all eight must have
			// changed.
			Cursor updated = DB.getWhere(GuideProvider.uri(), "offline = ? and lastupdated != ?", new String[] { "1", "2000-01-01" });
			int n = updated.getCount();
			updated.close();
			return n == isos.length;
		});
	}

	@Test
	public void checkUpdatedCountsALaterDateOrAnyChangeOfAnUnparseableOne() throws Exception {
		// the feed's dates: STOCKHOLM 2024-05-02, COPENHAGEN 2024-02-27, NEWYORK 2024-01-15
		String[][] downloaded = { { "STOCKHOLM", "2024-05-01" }, { "COPENHAGEN", "2024-02-27" }, { "NEWYORK", "2024-01-16" }, { "GOTHENBURG", "11 March 2024" } };
		List<City> cities = new ArrayList<>();
		for (String[] d : downloaded) {
			cities.add(Guide.getCity(new JSONObject().put("Name", d[0]).put("ISO", d[0]).put("theLang", "en").put("imgSrc", "")
					.put("lastupdated", d[1]).put("CountryCode", "").put("NameInEnglish", "")));
		}
		// Stockholm is a day older than the feed and counts. Copenhagen is equal and New York is
		// newer, so neither counts. Gothenburg's text cannot be parsed, so any difference counts.
		assertEquals(Arrays.asList(cities.get(0), cities.get(3)), App.getS3Manager().checkUpdated(cities));
	}
}
