package com.crashlytics.android;

/*
 * Stand-in for the Crashlytics crash-report kit, which is not served here and needs a service key
 * and a server. It sends nothing: a logged exception is printed, so a run shows what would have
 * been reported. Only the members the app calls.
 */
public class Crashlytics {

	public static void logException(Throwable throwable) {
		System.err.println("Crashlytics.logException (not sent): " + throwable);
		if (throwable != null)
			throwable.printStackTrace();
	}
}
