/*
 * Shows a guide's advice entries as tappable markers on an osmdroid map. onCreate parses the
 * "info" JSON extra into the guide, its advices and its options, builds the map through initMap,
 * and then addMarkers fills the bubble overlay and recenters the map on the densest cluster of
 * positions. A category screen can return a new advices array to onActivityResult, which rebuilds
 * all markers through the same addMarkers path. Releasing a touch on the map closes any open
 * bubble, and the map still handles the gesture.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.util.BubbleView;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends SuperActivity implements View.OnTouchListener {
	/**
	 * One drawable, sized once in getMarker, is shared by every overlay item.
	 */
	private Drawable marker;
	private MapView					mapView;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers;
	private BubbleView bubble;
	/**
	 * addMarkers reads advices, guideAsJson and arrivalId on every rebuild, so advices must be set
	 * before any call.
	 */
	private JSONArray	   			advices;
	private JSONObject 				guideAsJson, info;
	private String 					arrivalId;
	private boolean					showCategories;
	private Guide 					guide;
	private DisplayMetrics 			dm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		dm = getResources().getDisplayMetrics(); 
		try {
			// The extra is the string written by show; a missing key or bad JSON lands in the
			// catch and leaves these fields unset.
			info 		  = new JSONObject(getIntent().getStringExtra("info"));
			guideAsJson   = info.optJSONObject("guide");
			guide 		  = new Guide(guideAsJson);
			advices 	  = info.getJSONArray("advices");
			// Advices that lack their own category ID get this one in addMarkers; it is null when
			// the key is absent.
			arrivalId	  = info.optString("Category.ARRIVAL_ID", null);
			showCategories= info.optBoolean("showCategories", false);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		View catcomp = findViewById(R.id.catcomp);
		catcomp.setVisibility(showCategories ? View.VISIBLE : View.GONE);
		catcomp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showCategories(); }
		});
		
		
		getTextView(R.id.title).setText(guide.getTitle());
		marker = getMarker();
		mapView = initMap();
		mapView.setOnTouchListener(this);
		
		ArrayList<ExtendedOverlayItem> poiItems = new ArrayList<ExtendedOverlayItem>();
		bubble = new BubbleView(mapView);
		// The overlay starts with an empty list, and addMarkers clears and fills it before the
		// overlay is attached.
		poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, poiItems, mapView, bubble);
		
		addMarkers();
		
		mapView.getOverlays().add(poiMarkers);
	}
	
	/**
	 * Rebuilds every marker from advices and recenters the map. Each advice needs a "latlon"
	 * string holding a JSON array of latitude then longitude. Positions are grouped by their
	 * whole-degree parts, and the center is the mean of the largest group. For example,
	 * 59.33,18.07 and 59.80,18.90 share the key "59_18", while 57.70,11.90 gets "57_11"; "59_18"
	 * wins with two points, so the center is 59.565,18.485. An exception ends the pass, and items
	 * added before it stay on the map.
	 */
	private void addMarkers() {
		poiMarkers.removeAllItems();
		GeoPoint point;
		try {
			JSONObject obj = new JSONObject();
			for (int i = 0; i < advices.length(); i++) {
				JSONObject advice = advices.getJSONObject(i);
				JSONArray latlon = new JSONArray(advice.optString("latlon", "[0,0]"));
				double lat = latlon.getDouble(0);
				double lon = latlon.getDouble(1);
				
				// A zero latitude or longitude counts as "no position" and the entry is skipped, as
				// does an entry without latlon.
				// Points exactly on the equator or prime meridian are dropped too.
				if (lat == 0 || lon == 0) continue;

				point = new GeoPoint(lat, lon);

				LatLng latlng = new LatLng(lat, lon);
				ExtendedOverlayItem ovrItem = new ExtendedOverlayItem(advice.optString("title"), advice.optString("text"), point,
						this);
				ovrItem.setMarker(marker);
				
				// These puts change the advice object inside advices, so the added keys remain for
				// later rebuilds; the whole entry then travels as the item's sub-description text.
				if (!advice.has("Category.ARRIVAL_ID")) advice.put("Category.ARRIVAL_ID", arrivalId);
				advice.put("guide", guideAsJson);
				advice.put("moreinfo", true);
				ovrItem.setSubDescription(advice.toString());
				poiMarkers.addItem(ovrItem);
				System.out.println(lat+" , "+lon);

				if (lat != 0) {
					// The int cast truncates toward zero, so 59.9 and 59.1 both give 59, and -0.5
					// and 0.5 both give 0.
					String key = (int) lat + "_" + (int) lon;
					JSONArray arr = obj.optJSONArray(key);
					if (arr == null) arr = new JSONArray();
					arr.put(latlng);
					obj.put(key, arr);
				}
			}
			

			JSONArray points = new JSONArray();
			JSONArray names = obj.names();
			for (int i = 0; i < names.length(); i++) {
				JSONArray temp = obj.getJSONArray(names.getString(i));
				// The comparison is strict, so when two groups tie, the first one met in names()
				// order is kept.
				if (temp.length() > points.length()) points = temp;
			}
			int counter = 0;
			double centerLat = 0;
			double centerLon = 0;

			for (int i = 0; i < points.length(); i++) {
				// The array holds the LatLng objects that were put into it above, so this cast
				// returns them.
				LatLng p = (LatLng) points.get(i);
				counter++;
				centerLat += p.latitude;
				centerLon += p.longitude;
			}
			if (counter > 0) {
				GeoPoint center = new GeoPoint(centerLat/counter, centerLon/counter);
				System.out.println(centerLat/counter+", "+centerLon/counter);
				mapView.getController().setCenter(center);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	protected void showCategories() {
		FilterActivity.show(this, guideAsJson);

	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent resp) {
		// Any result other than a cancel replaces advices with the returned "advices" string,
		// whatever the request code.
		if (resCode != RESULT_CANCELED) {
			try {
				advices = new JSONArray(resp.getStringExtra("advices"));
				addMarkers();
			} catch (JSONException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	private MapView initMap() {
		MapView mapView = (MapView) findViewById(R.id.map);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setMultiTouchControls(true);
		// The map starts at zoom 15 on a fixed default center; addMarkers replaces the center when
		// an advice has a position.
		mapView.getController().setZoom(15);
		GeoPoint center = new GeoPoint(59.336044, 18.069563);
		mapView.getController().setCenter(center);
		mapView.setUseDataConnection(!guide.isOffline()); // use connection only if guide is not
														// offline
		enableMyLocation(mapView);
		return mapView;
	}

	public void enableRotation(MapView mapView) {
	}

	public void enableMyLocation(MapView mapView) {
		// This overlay is added inside initMap, before onCreate adds the POI overlay, so the
		// markers draw above it.
		MyLocationNewOverlay myLocation = new MyLocationNewOverlay(this,
				new GpsMyLocationProvider(this), mapView);
		myLocation.enableMyLocation(new GpsMyLocationProvider(this));
		mapView.getOverlays().add(myLocation);
	}

	public void enableScaleBar(MapView mapView) {
		ScaleBarOverlay scaleBar = new ScaleBarOverlay(this);
		scaleBar.setCentred(true);
		// The offsets place the scale bar at half the screen width and height.
		scaleBar.setScaleBarOffset(dm.widthPixels / 2, dm.heightPixels / 2);
		scaleBar.setEnabled(true);
		mapView.getOverlays().add(scaleBar);
	}

	public void enableMinimap(MapView mapView) {
		MinimapOverlay minimap = new MinimapOverlay(this, mapView.getTileRequestCompleteHandler());
		minimap.setWidth(dm.widthPixels / 5);
		minimap.setHeight(dm.heightPixels / 5);
		mapView.getOverlays().add(minimap);
	}
	
	public void enableCompass(MapView mapView) {
		CompassOverlay compass = new CompassOverlay(this, new InternalCompassOrientationProvider(this), mapView);
		compass.enableCompass(new InternalCompassOrientationProvider(this));
		compass.setCompassCenter(dm.widthPixels / 2, dm.heightPixels / 2);
		mapView.getOverlays().add(compass);
	}
	
	private Drawable getMarker() {
		Drawable marker = getResources().getDrawable(R.drawable.map_marker_ball_blue);

		int markerWidth = marker.getIntrinsicWidth();
		int markerHeight = marker.getIntrinsicHeight();
		marker.setBounds(0, markerHeight, markerWidth, 0);
		return marker;
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}


	public static void show(Context context, JSONObject info) {
		Intent intent = new Intent(context, MapActivity.class);
		// The JSON is sent as a string extra, and onCreate parses it back.
		intent.putExtra("info", info.toString());
		context.startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP)
			bubble.close();
		// Returning false leaves the event to the map, so panning and zooming still work.
		return false;
	}
}
