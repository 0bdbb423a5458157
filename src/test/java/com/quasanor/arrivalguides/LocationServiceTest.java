/*
 * Tests the route-tracking service, which notifies the user of bookable places near the device in
 * the stored city. Each test fetches the Stockholm guide, stores its ISO under CityISO in the
 * LocationTrack_Prefs preferences, creates the service and moves the device with at. It then waits
 * for notifications or for the BookablePlaceSize counter, and destroys the service at the end.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.quasanor.util.LocationRouteTrackService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class LocationServiceTest extends AppTest {

	/**
	 * These fields are set up for each test instance: the application, its notification manager
	 * and the preferences shared with the service.
	 */
	Context app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	SharedPreferences prefs = app.getSharedPreferences("LocationTrack_Prefs", Context.MODE_PRIVATE);

	/** Puts the device at lat,lon (GPS on) and lets the service check it once. */
	void at(ServiceController<LocationRouteTrackService> service, double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched on, but the fix itself is placed on the passive provider; startCommand
		// then runs one check with start id 1.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		setLocation(LocationManager.PASSIVE_PROVIDER, lat, lon);
		service.startCommand(0, 1);
	}

	static String text(Notification n) {
		// Reads the notification's main text; this throws if EXTRA_TEXT is missing.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	List<String> texts() {
		List<String> t = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			t.add(text(n));
		// Sorted so the order in which the service posted does not affect comparisons.
		Collections.sort(t);
		return t;
	}

	@Test
	public void nearBookablePlaceIsNotifiedAndOpensTheAdvice() throws Exception {
		fetchGuide("STOCKHOLM", "en");
		prefs.edit().putString("CityISO", "STOCKHOLM").commit();
		ServiceController<LocationRouteTrackService> service = Robolectric.buildService(LocationRouteTrackService.class).create();
		at(service, 59.3242, 18.0772);
		// The check completes asynchronously, so the test polls until a notification appears.
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Harbour Hotel is near your location.", text(n));
		// The notification's content intent opens the advice screen for the place, and its JSON
		// info carries the place title.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AdviceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Harbour Hotel", new JSONObject(open.getStringExtra("info")).getString("title"));
		service.destroy();
	}

	// Run 1: 445 m south of the hotel; run 2 (845 m on): 400 m north of it, 340 m from the canal boat
	@Test
	public void notifiedPlaceAndFarPlacesAreNotNotified() throws Exception {
		fetchGuide("STOCKHOLM", "en");
		prefs.edit().putString("CityISO", "STOCKHOLM").commit();
		ServiceController<LocationRouteTrackService> service = Robolectric.buildService(LocationRouteTrackService.class).create();
		at(service, 59.32, 18.077);
		// BookablePlaceSize counts the places notified so far; reaching 1 marks the end of the
		// first run.
		waitUntil(() -> prefs.getInt("BookablePlaceSize", 0) == 1);
		at(service, 59.3276, 18.077);
		waitUntil(() -> prefs.getInt("BookablePlaceSize", 0) >= 2);
		// After the second run the count is exactly 2 and each place has one notification, so the
		// hotel is not notified a second time.
		assertEquals(2, prefs.getInt("BookablePlaceSize", 0));
		assertEquals(Arrays.asList("Canal boat tour is near your location.", "Harbour Hotel is near your location."), texts());
		service.destroy();
	}
}
