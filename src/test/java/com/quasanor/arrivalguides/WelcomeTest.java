package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.util.DB;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

	@Test
	public void startFillsTheCacheAndOpensTheMainScreen() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent main = waitForStarted(welcome);
		assertEquals(ArrivalGuides.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("showSplashAd", false));
		Cursor c = DB.getWhere(ContinentProvider.uri());
		assertTrue(c.getCount() > 0);
		c.close();
	}
}
