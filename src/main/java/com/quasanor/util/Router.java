/*
 * Holds one eagerly created Router whose pluggable ActivityStarter handles navigation requests.
 * The starter must be set before the static startActivity calls, which otherwise throw
 * IllegalStateException, and these calls return the starter's result.
 */
package com.quasanor.util;

import android.content.Context;

import org.json.JSONObject;

public class Router {

	private static Router router = new Router();
	private ActivityStarter activityStarter;

	private Router() {
	}

	public static Router getInstance() {
		return router;
	}
	
	public ActivityStarter getActivityStarter() {
		return activityStarter;
	}
	
	public void setActivityStarter(ActivityStarter activityStarter) {
		this.activityStarter = activityStarter;
	}

	public static boolean startActivity(Context context,String source,JSONObject data) {
		if(router.getActivityStarter()==null){
			throw new IllegalStateException("you must call setActivityStarter before calling startActivity");
		}
		return router.getActivityStarter().startActivity(context, source, data);
	}
	/**
	 * Same as the three-argument call with an empty data object.
	 */
	public static boolean startActivity(Context context,String source) {
		return startActivity(context, source, new JSONObject());
	}

}
