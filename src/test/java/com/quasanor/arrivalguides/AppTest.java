package com.quasanor.arrivalguides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.core.SearchCity;

import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.FeedbackProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;

import com.quasanor.util.DB;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.json.JSONObject;

import stubs.server.FeedServer;

/**
 * The host's part for every test: the feed replacement, the app's content providers created at
 * start as Android creates those its manifest declares, and waiting for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static {
		FeedServer.start();
	}

	@Before
	public void createProviders() {
		Class<?>[] providers = { AdviceProvider.class, CategoryProvider.class, ContinentProvider.class,
				CountryProvider.class, FeedbackProvider.class, GuideProvider.class };
		for (Class<?> provider : providers) {
			Robolectric.setupContentProvider((Class) provider, "com.quasanor.arrivalguides.providers." + provider.getSimpleName());
		}
	}

	/**
	 * Runs the main looper until the condition holds, while the app's AsyncTasks work in the background.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the activity to start another one and returns its intent.
	 */
	public static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Connects or disconnects both networks that SuperActivity.isConnected checks.
	 */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, online));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, online));
	}

	/**
	 * Gives the device a last known location from that provider, as a phone has one.
	 */
	public static void setLocation(String provider, double latitude, double longitude) {
		Location here = new Location(provider);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(provider, here);
	}

	/**
	 * Stores a guide as tapping its city does (the search row through Guide.getCity, then
	 * updateGuide) and returns its guide row, the info that CityActivity is opened with.
	 */
	public static JSONObject fetchGuide(String iso, String lang) throws Exception {
		App.getS3Manager().setLangForLanguageGuide(lang);
		SearchCity.fetchAndSave();
		Cursor search = SearchCity.getByISO(iso);
		search.moveToFirst();
		City city = Guide.getCity(search);
		DB.close(search);
		city.updateGuide(lang);
		App.getS3Manager().setLangForLanguageGuide(App.getLang());
		Cursor guide = Guide.getGuide(iso, lang);
		JSONObject info = DB.cursorToJSONObject(guide);
		DB.close(guide);
		return info;
	}
}
