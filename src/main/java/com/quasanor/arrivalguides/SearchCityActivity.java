/*
 * Shows the activity_guidesbylang layout only and sets up no data or listeners.
 */
package com.quasanor.arrivalguides;

import android.os.Bundle;

public class SearchCityActivity extends SuperActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guidesbylang);
		
	}
}
