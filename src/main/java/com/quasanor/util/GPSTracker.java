/*
 * Uses the LocationManager fetched once at construction. canGetLocation is true when either
 * provider is enabled. Each coordinate getter asks again for the last known fix, so two calls may
 * read different fixes. showSettingsAlert builds its dialog on the stored context.
 */
package com.quasanor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known location, from GPS or else the network. Latitude and longitude are 0
 * while there is no fix.
 */
public class GPSTracker {
	private Context context;
	private LocationManager manager;

	public GPSTracker(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean canGetLocation() {
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private Location getLocation() {
		// GPS is preferred, and the network provider is used only when GPS has no last fix.
		Location loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}

	public double getLatitude() {
		Location loc = getLocation();
		return loc == null ? 0 : loc.getLatitude();
	}

	public double getLongitude() {
		Location loc = getLocation();
		return loc == null ? 0 : loc.getLongitude();
	}

	/**
	 * Asks the user to turn location on and offers the location settings.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
				.setTitle("GPS settings")
				.setMessage("GPS is not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings from the stored context.
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog and leaves location off.
						dialog.cancel();
					}
				})
				.show();
	}
}
