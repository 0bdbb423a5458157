package io.fabric.sdk.android;

import android.content.Context;

/*
 * Stand-in for Fabric, the start-up entry of the Crashlytics kit, which is not served here. It
 * accepts the kits (new Crashlytics()) and starts nothing: the Crashlytics stand-in needs no start.
 */
public class Fabric {

	public static void with(Context context, Object... kits) {
		for (Object kit : kits)
			System.out.println("Fabric: " + kit.getClass().getSimpleName() + " (stand-in, reports are printed)");
	}
}
