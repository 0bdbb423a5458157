/*
 * Declares a callback that starts a screen chosen by type, with JSON parameters.
 */
package com.quasanor.util;

import android.content.Context;

import org.json.JSONObject;

public interface ActivityStarter {

	public boolean startActivity(Context context, String type,
			JSONObject params);

}
