package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * Stand-in for the Google Maps v2 map fragment (a renderer on the Play services app, not usable
 * here). A real support Fragment, so a layout's <fragment android:name="...SupportMapFragment">
 * inflates and findFragmentById finds it; its view is a plain View and getMap() gives the
 * stand-in GoogleMap that keeps what the app gives it.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		map.setView(view);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
