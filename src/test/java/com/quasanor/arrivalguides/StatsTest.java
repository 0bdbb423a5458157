/*
 * Checks that usage stats and crash reports reach the stub feed server, queued while offline and
 * sent once the app is online again. It also checks that a changed app language routes the main
 * screen back through Welcome. postedTo reads what the server received. Tests flip connectivity
 * with setOnline and poll with waitUntil, because the sending is asynchronous.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.FeedbackProvider;
import com.quasanor.util.DB;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.FeedServer;

public class StatsTest extends AppTest {

	/**
	 * Scans every post the stub server recorded, each stored as path, a tab, then the body. It
	 * returns the body of the last post for that path containing the marker, or null if none does.
	 * For "/stats/1/\t{...}" it drops the first 10 characters.
	 */
	private static String postedTo(String path, String marker) throws Exception {
		String body = null;
		for (String post : FeedServer.posts()) {
			if (post.startsWith(path + "\t") && post.contains(marker)) {
				body = post.substring(path.length() + 1);
			}
		}
		return body;
	}

	@Test
	public void anAdviceStatIsQueuedOfflineThenPostedAndRemoved() throws Exception {
		JSONObject guide = fetchGuide("STOCKHOLM", "en");
		Cursor advice = DB.getWhere(AdviceProvider.uri(), "indexCatSavename = ? and iso = ?", new String[] { "en_173", "STOCKHOLM" });
		advice.moveToFirst();
		String savename = DB.get(advice, "savename");
		ArrivalGuides main = Robolectric.buildActivity(ArrivalGuides.class).setup().get();
		AdviceActivity.show(main, advice, "173", guide);
		advice.close();
		setOnline(false);
		// Opened while offline, the advice screen can only queue its stat, as one FeedbackProvider
		// row.
		Robolectric.buildActivity(AdviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals(1, WelcomeTest.count(FeedbackProvider.uri(), null));
		setOnline(true);
		// A new main screen, now online, sends the queued row and deletes it; the wait ends when
		// the queue is empty.
		Robolectric.buildActivity(ArrivalGuides.class).setup();
		waitUntil(() -> WelcomeTest.count(FeedbackProvider.uri(), null) == 0);
		JSONObject stat = new JSONObject(postedTo("/stats/1/", savename));
		assertEquals("STOCKHOLM", stat.getString("d"));
		assertEquals(173, stat.getInt("s"));
		assertEquals(1, stat.getInt("a"));
		assertTrue(stat.getString("u").contains(" Android/"));
	}

	@Test
	public void aCrashIsReportedAfterRetryWhenOffline() throws Exception {
		setOnline(false);
		Robolectric.buildActivity(ArrivalGuides.class).setup();
		// A marker unique to this run lets postedTo ignore reports left by other tests.
		String marker = "crash-" + System.nanoTime();
		// Calls the default uncaught-exception handler directly, as the runtime would for a crash
		// on this thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection_error), shadowOf(dialog).getMessage().toString());
		setOnline(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> postedTo("/api/json/saveFeedback", marker) != null);
		JSONObject report = new org.json.JSONArray(postedTo("/api/json/saveFeedback", marker)).getJSONObject(0);
		assertEquals("clientsideexeption", report.getString("feedbackType"));
		assertTrue(report.getString("stacktrace").contains("IllegalStateException"));
	}

	@Test
	public void aCrashOnABackgroundThreadAsksToRetryWhenOffline() throws Exception {
		setOnline(false);
		Robolectric.buildActivity(ArrivalGuides.class).setup();
		// Kept so the wait below can tell when a new dialog has answered the background crash.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("background");
		});
		worker.start();
		worker.join();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection_error), shadowOf(dialog).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "sv")
	public void aChangedLanguageSendsTheUserBackThroughWelcome() throws Exception {
		ActivityController<ArrivalGuides> main = Robolectric.buildActivity(ArrivalGuides.class).setup();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		WelcomeTest.start();
		main.pause().resume();
		// Resuming with the language unchanged starts nothing. After the switch to en, resuming
		// starts Welcome.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		RuntimeEnvironment.setQualifiers("en");
		main.pause().resume();
		assertEquals(Welcome.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
