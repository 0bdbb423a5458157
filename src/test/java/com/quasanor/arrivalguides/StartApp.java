package com.quasanor.arrivalguides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.FeedServer;

/**
 * The start command (see README), not a test: it starts the app as a user would, on a phone whose
 * last known location is in Stockholm, follows Welcome to the main screen, and writes a screenshot
 * of each screen to target/screens while printing its visible texts. Left out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		setLocation(LocationManager.GPS_PROVIDER, 59.33, 18.07);

		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		show(welcome);
		Intent main = waitForStarted(welcome);
		show(Robolectric.buildActivity(ArrivalGuides.class, main).setup().get());
		FeedServer.stop();
	}

	private static void show(Activity activity) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		String name = activity.getClass().getSimpleName();
		System.out.println("=== " + name);
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
