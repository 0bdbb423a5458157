/*
 * Robolectric tests of downloading a guide for offline use, of the map tour that follows, and of
 * reading a guide's languages. Screens are chained with CityGuideTest's helpers: a click queues an
 * intent, and start or next builds the next activity from it. Background work is awaited by
 * polling with waitUntil. In one test it is instead held on a paused executor, so the test decides
 * when it runs.
 */
package com.quasanor.arrivalguides;

import static com.quasanor.arrivalguides.CityGuideTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.util.DB;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DownloadTest extends AppTest {

	@Test
	public void downloadInASecondLanguageStoresItOfflineAndShowsItAfterTheTour() throws Exception {
		CityActivity city = city(fetchGuide("STOCKHOLM", "en"));
		city.findViewById(R.id.download1).performClick();
		DownloadGuideActivity dl = next(city, DownloadGuideActivity.class);
		dl.findViewById(R.id.download).performClick();
		// Downloading before a language is picked only toasts a prompt.
		assertEquals("Please select a language first", toast());
		dl.findViewById(R.id.set).performClick();
		// Item 1 of the language dialog is Swedish, the guide's second language.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Svenska", text(dl, R.id.languageText));
		dl.findViewById(R.id.download).performClick();
		CacheMapActivity tour = start(CacheMapActivity.class, waitForStarted(dl));
		// Once the tour screen exists, the Swedish row read back from the database must be marked
		// offline.
		Cursor c = Guide.getGuide("STOCKHOLM", "sv");
		assertEquals("1", DB.get(c, "offline"));
		c.close();
		Intent[] shown = new Intent[1];
		waitUntil(() -> {
			// The tour moves on only after delayed main-looper work, so each poll advances the
			// clock one second and keeps the first intent that appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return (shown[0] = shadowOf(tour).getNextStartedActivity()) != null;
		});
		CityActivity offline = start(CityActivity.class, shown[0]);
		assertEquals(View.GONE, shown(offline, R.id.download1));
		// Swedish text in the offline screen shows that the stored copy is the chosen language,
		// not the English one the user started from.
		assertEquals("Stockholm är byggt på fjorton öar där Mälaren möter Östersjön. Gränder i Gamla stan, gröna parker och vatten åt alla håll.", text(offline, R.id.article_desc));
	}

	// The tiles' host can't be reached here: the failure is toasted, not that the guide was downloaded
	@Test
	public void aFailedTileDownloadIsNotToldAsDownloaded() throws Exception {
		CityActivity city = city(fetchGuide("STOCKHOLM", "en"));
		city.findViewById(R.id.download1).performClick();
		DownloadGuideActivity dl = next(city, DownloadGuideActivity.class);
		// Runs the downloader directly, skipping the language choice, then waits for the activity
		// to finish before reading the last toast.
		dl.new FileDownloader("STOCKHOLM").execute();
		waitUntil(() -> dl.isFinishing());
		assertNotEquals(dl.getString(R.string.guide_downloaded), toast());
	}

	@Test
	public void tourLeftWhileItsPointsLoadStartsWhenTheUserComesBack() throws Exception {
		JSONObject info = fetchGuide("STOCKHOLM", "en");
		PausedExecutorService background = new PausedExecutorService();
		// Every AsyncTask now goes to the paused executor, so the tour's loading runs only at
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<CacheMapActivity> tour = Robolectric.buildActivity(CacheMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CacheMapActivity.class).putExtra("info", info.toString())).setup();
		// The screen is stopped before its load runs and then restarted. The second runAll runs
		// what the restart queued, and idling the looper delivers results so the map shows one
		// marker.
		tour.pause().stop();
		background.runAll();
		tour.restart().resume();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((SupportMapFragment) tour.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size());
	}

	@Test
	public void guideLanguagesLowerCaseTheirCodesInAnyLocaleAndReadContent() throws Exception {
		JSONObject info = fetchGuide("STOCKHOLM", "en");
		// The second language gives its name under content instead of Language, and both codes are
		// upper case.
		info.put("AvailableLanguages", "[{\"Language\":[{\"ISO\":\"IT\",\"Language\":\"Italiano\"},{\"ISO\":\"SV\",\"content\":\"Svenska\"}]}]");
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr"));
		try {
			Guide guide = new Guide(info);
			assertArrayEquals(new String[] { "Italiano", "Svenska" }, guide.getLangs());
			assertArrayEquals(new String[] { "it", "sv" }, guide.getIsoCodes());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
