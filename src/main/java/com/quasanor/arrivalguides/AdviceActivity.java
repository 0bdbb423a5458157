/*
 * Shows one advice entry from a guide: its header, its contact and booking rows, and a picture or
 * map of where it is. The static show() methods pack the entry, its guide and its category id into
 * one JSON string extra named "info". onCreate parses that extra into the info, advice, guide and
 * arrivalId fields, which every later click handler reads. The header gets either the entry's
 * first image or a map: an osmdroid map when there is no connection and the guide is offline, a
 * Google map otherwise, and a static map picture if building a map throws. The list rows come from
 * Meta.jsonToList and each row kind opens its own action.
 */
package com.quasanor.arrivalguides;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quasanor.arrivalcore.core.Advice;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.core.Meta;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.util.BubbleView;
import com.quasanor.util.DB;
import com.quasanor.util.GPSTracker;
import com.quasanor.util.MetaAdapter;
import com.quasanor.util.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the meta list itself. like(), showMap() and onStartNavigation() are public and
 * take a View, the signature that layout onClick attributes need.
 */
public class AdviceActivity extends SuperActivity implements AdapterView.OnItemClickListener {

	/**
	 * Parsed from the nested "guide" object of info; its offline flag decides which map, button
	 * and stat code are used.
	 */
	private Guide guide;
	/**
	 * The full parsed "info" extra. getMapView later writes "moreinfo" and the arrival id into it,
	 * so showMap sends those keys too once that map has been built.
	 */
	private JSONObject info;
	private Advice advice;
	/**
	 * Mirrors the advice's liked value, where "1" means liked; like() flips it and writes it back
	 * to the database.
	 */
	private boolean liked;
	private ImageView like;
	private MetaAdapter adapter;
	private JSONObject guideAsJson;
	/**
	 * Starts empty and is replaced in onCreate; both icon lookups parse it as an int.
	 */
	private String arrivalId = "";
	/**
	 * Created before parsing so onStartNavigation can ask it for the current position.
	 */
	private GPSTracker gps;


	/* (non-Javadoc)
	 * @see com.quasanor.arrivalguides.SuperActivity#onCreate(android.os.Bundle)
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);

		ListView listView = getListView(R.id.list);
		ViewGroup headerAdvice = (ViewGroup) inflate(R.layout.header_advice, listView);
		// Header and footer are added as non-selectable, so list positions start at 1 for the
		// first meta row; onItemClick relies on this.
		listView.addHeaderView(headerAdvice, null, false);
		View footer = inflate(R.layout.footer_advice, listView);
		listView.addFooterView(footer, null, false);
		// Inflated here but added to the header only when an image or static map picture is chosen
		// below.
		FrameLayout imageFrame = (FrameLayout) inflate(R.layout.image, headerAdvice);
		ImageView image = (ImageView) imageFrame.findViewById(R.id.image);

		gps = new GPSTracker(this);

		ArrayList<Meta> list = new ArrayList<Meta>();

		try {
			// Any missing key or bad JSON in the extra ends up in the catch, which finishes the
			// activity and returns before any field is dereferenced.
			info = new JSONObject(getIntent().getStringExtra("info"));
			advice = new Advice(info);
			arrivalId = info.getString(Category.ARRIVAL_ID);
			guideAsJson = info.getJSONObject("guide");
			guide = new Guide(guideAsJson);
			System.out.println(info);
			liked = "1".equals(advice.getLiked());
			// Becomes the adapter's rows; an empty list also hides the "more info" block below.
			list = Meta.jsonToList(info);
		} catch (Exception e) {
			Crashlytics.logException(e);
			toast(e);
			finish();
			return;
		}

		// The feedback payload identifies the tip by its guide ISO code, titles, language,
		// category and save name, with level fixed to "tip".
		footer.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View p1) {

				try {

					JSONObject obj = new JSONObject();

					//"ISO":"cph", "level":"tip", "tipName":"National Museum of Denmark", "cityName":"Copenhagen", 
					//"theLang":"en", "categoryName":"See & do", "tipSavename":"9837-national-museum-of-denmark"

					obj.put("ISO", guide.getISO());
					obj.put("level", "tip");
					obj.put("tipName", advice.getTitle());
					obj.put("cityName", guide.getTitle());
					obj.put("theLang", advice.getTheLang());
					obj.put("categoryName", advice.getCategory());
					obj.put("tipSavename", advice.getIndexCatSavename());

					FeedbackActivity.show(AdviceActivity.this, obj);

				} catch (JSONException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}


			}
		});

		getTextView(R.id.title).setText(advice.getCategory());
		Utils.textView(headerAdvice, R.id.item_title, advice.getTitle());
		Utils.textView(headerAdvice, R.id.item_text, advice.getMetaAddress());

		View moreInfoSeparator = headerAdvice
				.findViewById(R.id.moreInfoSeparator);

		// The description is compared against the literal text "null" instead of a null reference;
		// in that case the text is cleared and the divider under it is hidden.
		if (!advice.getDescription().equals("null")) {
			Utils.textView(headerAdvice, R.id.desc, advice.getDescription());
		} else {
			Utils.textView(headerAdvice, R.id.desc, "");
			headerAdvice.findViewById(R.id.headerDivider).setVisibility(View.GONE);

		}

		View moreInfo = headerAdvice.findViewById(R.id.moreInfo);
		if (list.size() == 0) {
			moreInfo.setVisibility(View.GONE);
			moreInfoSeparator.setVisibility(View.GONE);
		}

		ImageView icon = (ImageView) headerAdvice.findViewById(R.id.item_image);
		icon.setImageResource(getCategoryIcon(arrivalId));

		System.out.println("arrivalId: " + arrivalId);

		like = (ImageView) headerAdvice.findViewById(R.id.like);
		like.setImageResource(liked ? R.drawable.btn_liked_blk : R.drawable.btn_like_blk);
		// Only guides whose offline flag is "1" show the like button; all other guides hide it and
		// keep the download prompt instead.
		if (guide.getOffline().equals("1")) {
			headerAdvice.findViewById(R.id.downloadForSection).setVisibility(View.GONE);
		} else {
			like.setVisibility(View.GONE);
		}

		LinearLayout header = (LinearLayout) headerAdvice.findViewById(R.id.header);

		try {
			// An "arrivalGuideImages" value of "[]" means there is no picture, so a map is shown
			// instead. If the key is missing, or getImageUrl fails, the outer catch below runs the
			// same map fallback.
			if (!info.getString("arrivalGuideImages").equalsIgnoreCase("[]")) {
				header.addView(imageFrame);
				load(image, getImageUrl());
			} else {
				try {
					// The osmdroid map works from local tiles, so it is used only when offline
					// with a downloaded guide; every other case gets the Google map.
					if (!isConnected(this) && guide.isOffline()) {
						FrameLayout mapView = getMapView(header);
						header.addView(mapView);
					} else {
						FrameLayout mapView = getGoogleMapView(header);
						header.addView(mapView);
						System.out.println("Google map");
					}
				} catch (Exception e) {
					System.out.println("Failed to read get latlog");
					// Reached when a map can't be built, for example when "latlon" is missing or
					// the category id isn't numeric. The static map picture is then shown and the
					// map button hidden, since there is no location to open.
					try {
						header.addView(imageFrame);
						imageFrame.findViewById(R.id.btn_map).setVisibility(View.GONE);
						load(image, advice.getMapPicture());
					} catch (Exception e2) {
						Crashlytics.logException(e2);
					}
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			System.out.println("Failed to read image url");
			try {
				if (!isConnected(this) && guide.isOffline()) {
					FrameLayout mapView = getMapView(header);
					header.addView(mapView);
				} else {
					FrameLayout mapView = getGoogleMapView(header);
					header.addView(mapView);
					System.out.println("Google map");
				}
			} catch (Exception e2) {
				System.out.println("Failed to read get latlog");
				try {

					header.addView(imageFrame);
					imageFrame.findViewById(R.id.btn_map).setVisibility(View.GONE);
					load(image, advice.getMapPicture());
				} catch (Exception e3) {
					Crashlytics.logException(e3);
				}
			}

		}

		adapter = new MetaAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Analytics code: 0 for offline guides, 1 otherwise. sendStat gets a separate string code,
		// "2" for offline and "1" for online, so an offline guide sends 0 and "2".
		int online = guide.isOffline() ? 0 : 1;

		sendEvent(guide.getISO(), "Look at Advice", advice.getSavename(), online);
		sendStat(guide, arrivalId, (guide.isOffline() ? 2 : 1) + "", advice.getSavename());

		if (advice.getMetaBookUrl() != null && !advice.getMetaBookUrl().isEmpty()) {

			System.out.println("Hotel Category");
			View booknow = headerAdvice.findViewById(R.id.booknow);
			View booknowCityCard = headerAdvice.findViewById(R.id.booknowCityCard);
			// City card booking types show their own button. Both buttons open the same booking
			// URL in the browser and differ only in the analytics event they send.
			if (advice.getMetaBookType().equalsIgnoreCase("CityCard") || advice.getMetaBookType().equalsIgnoreCase("cityCardIntegration")) {
				booknow.setVisibility(View.GONE);
				booknowCityCard.setVisibility(View.VISIBLE);
				booknowCityCard.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BrowserActivity.show(AdviceActivity.this, advice.getMetaBookUrl(), res(R.string.book_now), true, true);
						sendEvent(advice.getTitle(), "CityCardButton", "Book Hotel", 1L);
					}
				});

			} else {
				booknowCityCard.setVisibility(View.GONE);
				booknow.setVisibility(View.VISIBLE);
				booknow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BrowserActivity.show(AdviceActivity.this, advice.getMetaBookUrl(), res(R.string.book_now), true, true);
						sendEvent(advice.getTitle(), "Book Link", "Book Hotel", 1L);
					}
				});
			}
		} else {
			findViewById(R.id.booknow).setVisibility(View.GONE);
		}

		// Opens the download screen for the whole guide, passing the same guide JSON that was read
		// from the extra.
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					DownloadGuideActivity.show(AdviceActivity.this, guideAsJson);
				} catch (Exception e) {
					Crashlytics.logException(e);
					toast(e);
				}
			}
		};

		View download1 = findViewById(R.id.downloadForSection);
		if (!guide.getOffline().equals("1")) {
			download1.setVisibility(View.VISIBLE);
			download1.setOnClickListener(ocl);
		}

		// disable the navigation button when lat and lon are both 0

		JSONArray latlon = new JSONArray(info.getString("latlon"));
		double lat = latlon.getDouble(0);
		double lon = latlon.getDouble(1);

		View navigation = headerAdvice.findViewById(R.id.navigation);
		if (lat == 0 && lon == 0) {
			navigation.setEnabled(false);
			navigation.setBackgroundResource(R.drawable.gray_light);
		} else {
			navigation.setEnabled(true);
			navigation.setBackgroundResource(R.drawable.btn_color_sky);
		}


	}

	/**
	 * Maps the parsed category id to a map marker drawable. Ids not listed, THE_CITY_EVENTS among
	 * them, fall to the events marker. A non-numeric arrivalId throws NumberFormatException to the
	 * caller, which in onCreate leads to the static picture fallback.
	 */
	private int getMarkerAsPerCategory() {
		int markerId;
		switch (Integer.parseInt(arrivalId)) {
			case Category.ACCOMODATION_SLEEPING:
				markerId = R.drawable.map_accomodation_sleeping;
				break;
			case Category.CAFES:
				markerId = R.drawable.map_cafes;
				break;
			case Category.SHOPPING:
				markerId = R.drawable.map_shopping;
				break;
			case Category.BARS_AND_NIGHTLIFE:
				markerId = R.drawable.map_barsandnightlife;
				break;
			case Category.ESSENTIAL_INFORMATION:
				markerId = R.drawable.map_essentialinformation;
				break;
			case Category.RESTAURANTS:
				markerId = R.drawable.map_restaurants;
				break;
			case Category.UNIQUE_SPOTS:
				markerId = R.drawable.map_uniquespots;
				break;
			case Category.DO_AND_SEE:
				markerId = R.drawable.map_doandsee;
				break;
			default:
				// place holder icon for any other category
				markerId = R.drawable.map_the_city_events;
				break;
		}
		return markerId;
	}

	// open Google Maps directions from the current location to the advice
	public void onStartNavigation(View view) {
		// only when connected or the guide is not offline
		if (isConnected(this) || !guide.isOffline()) {
			// check if GPS enabled
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// If the GPS provider is off, the user gets the settings prompt and navigation stops
			// there.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gps.showSettingsAlert();
			} else {
				JSONArray destinationLatlon = new JSONArray(
						info.getString("latlon"));
				if (destinationLatlon != null) {
					double destinationLatitude = destinationLatlon.getDouble(0);
					double destinationLongitude = destinationLatlon
							.getDouble(1);
					// check if GPS location can get
					if (gps.canGetLocation()) {
						// get current location
						double sourceLatitude = gps.getLatitude();
						double sourceLongitude = gps.getLongitude();
						// A latitude of exactly 0.0 is treated as "no fix yet", so the user is
						// asked to retry instead of being routed from that point.
						if (sourceLatitude == 0.0) {
							Toast.makeText(
									getApplicationContext(),
									"We are unable to get your location Please try again !",
									Toast.LENGTH_LONG).show();
						} else {
							// saddr is the current position and daddr the advice's latlon. For
							// example, source 55.6,12.5 and destination 55.7,12.6 give
							// saddr=55.6,+12.5&daddr=55.7,12.6.
							Intent intent = new Intent(
									android.content.Intent.ACTION_VIEW,
									Uri.parse("http://maps.google.com/maps?saddr="
											+ sourceLatitude
											+ ",+"
											+ sourceLongitude
											+ "&daddr="
											+ destinationLatitude
											+ ","
											+ destinationLongitude));
							// Targets the Google Maps app's activity by class name instead of
							// letting the system pick a handler.
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							startActivity(intent);
						}

					}
				}
			}
		}
	}

	/**
	 * Returns the white header icon for a category id. Unknown ids, UNIQUE_SPOTS and non-numeric
	 * text such as "" all end on the wildcard icon; the parse error is logged first.
	 */
	public int getCategoryIcon(String arrivalId) {
		try {
			switch (Integer.parseInt(arrivalId)) {
				case Category.CAFES:
					return R.drawable.idx_ico_cafe_wht_120;
				case Category.BARS_AND_NIGHTLIFE:
					return R.drawable.idx_ico_bars_wht_120;
				case Category.ACCOMODATION_SLEEPING:
					return R.drawable.idx_ico_hotel_wht_120;
				case Category.ESSENTIAL_INFORMATION:
					return R.drawable.idx_ico_ess_info_wht;
				case Category.SHOPPING:
					return R.drawable.idx_ico_shopping_wht_120;
				case Category.RESTAURANTS:
					return R.drawable.idx_ico_eating_wht_120;
				case Category.THE_CITY_EVENTS:
					return R.drawable.idx_ico_events_wht_120;
				case Category.DO_AND_SEE:
					return R.drawable.idx_ico_see_do_wht_120;
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return R.drawable.idx_ico_wildcard_wht_120;
	}

	/**
	 * Flips the state, swaps the icon and stores "1" or "0" in the liked column of the row whose
	 * _id is the advice id. The toast and the analytics event happen only when liking, not when
	 * unliking.
	 */
	public void like(View view) {
		liked = !liked;
		ImageView image = (ImageView) view;
		image.setImageResource(liked ? R.drawable.btn_liked_blk : R.drawable.btn_like_blk);
		DB.update(AdviceProvider.uri(), "liked", liked ? "1" : "0", "_id = ? ", new String[]{advice.getId()});

		if (liked) {
			toast(res(R.string.added_to_favorites));
			int online = guide.isOffline() ? 0 : 1;
			sendEvent(guide.getISO(), "Favourite Advice", advice.getSavename(), online);
		}
	}

	/**
	 * Builds a one-entry payload with the guide, the category id and name, and an "advices" array
	 * holding only this entry's info. Offline guides get the osmdroid map screen and others get
	 * the Google map screen.
	 */
	public void showMap(View view) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("guide", guideAsJson);
			obj.put(Category.ARRIVAL_ID, arrivalId);
			obj.put(Category.NAME, advice.getCategory());
			obj.put("advices", new JSONArray().put(info));

		if (guide.isOffline()) {
                MapActivity.show(this, obj);
                
            } else {
            	GoogleMapActivity.show(this, obj);
            	
            }
		} catch (JSONException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Inflated without attaching, because the caller adds the view. The map fragment is then
	 * looked up by id in the activity's fragment manager, so inflating advice_googlemap must have
	 * registered it. JSON and parse errors propagate to onCreate's fallback.
	 */
	private FrameLayout getGoogleMapView(LinearLayout header) throws JSONException {
		FrameLayout view = (FrameLayout) getLayoutInflater().inflate(R.layout.advice_googlemap, header, false);
		SupportMapFragment frag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = frag.getMap();

		map.getUiSettings().setZoomControlsEnabled(false);
		
		JSONArray latlon = new JSONArray(info.getString("latlon"));
        double lat = latlon.getDouble(0);
        double lon = latlon.getDouble(1);

		LatLng point = new LatLng(lat, lon);
		map.addMarker(new MarkerOptions()
				.title(info.getString("title"))
				.icon(BitmapDescriptorFactory
						.fromResource(getMarkerAsPerCategory()))
				.position(point));
		// Centres on the single marker at zoom 14.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 14f));

		return view;
	}

	/**
	 * Builds an osmdroid map around the advice's location. Network tiles are turned off for
	 * offline guides, and a single marker is placed with a bubble that carries the serialized
	 * info.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private FrameLayout getMapView(LinearLayout header) throws JSONException {

		LayoutInflater inflater = getLayoutInflater();
		FrameLayout view = (FrameLayout) inflater.inflate(R.layout.advice_map, header, false);

		MapView map = (MapView) view.findViewById(R.id.map);
		map.setMultiTouchControls(true);
		map.setUseDataConnection(!guide.isOffline());
		map.getController().setZoom(15);
		map.setTileSource(TileSourceFactory.MAPNIK);

		JSONArray latlon = new JSONArray(info.getString("latlon"));
        double lat = latlon.getDouble(0);
        double lon = latlon.getDouble(1);
		
		GeoPoint p = new GeoPoint(lat, lon);

		Drawable markerIcon;
		getMarker();

		final ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
		ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, items, map, new BubbleView(map));
		ExtendedOverlayItem poiMarker = new ExtendedOverlayItem(info.getString("title"), info.getString("text"), p, this);
		// getDrawable(int) on the activity needs API 21, so older devices get the generic blue
		// ball from getMarker instead of the category marker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			markerIcon = getDrawable(getMarkerAsPerCategory());
			poiMarker.setMarker(markerIcon);
		} else {
			markerIcon = getMarker();
			poiMarker.setMarker(markerIcon);
		}

		// info is changed in place here, so the string given to the bubble includes these keys and
		// so does any later use of info.
		info.put("moreinfo", false);
		info.put(Category.ARRIVAL_ID, arrivalId);
		poiMarker.setSubDescription(info.toString());

		poiMarkers.addItem(poiMarker);
		map.getOverlays().add(poiMarkers);
		map.getController().setCenter(p);

		// Asks the parent list not to intercept touches, so dragging the map pans it instead of
		// scrolling the list. Returning false lets the map still handle the event.
		map.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});

		return view;
	}

	/**
	 * Loads the generic blue marker and sets its bounds from its intrinsic size, with top at
	 * markerHeight and bottom at 0.
	 */
	private Drawable getMarker() {
		Drawable markerIcon = getResources().getDrawable(R.drawable.map_marker_ball_blue);
		int markerWidth = markerIcon.getIntrinsicWidth();
		int markerHeight = markerIcon.getIntrinsicHeight();
		markerIcon.setBounds(0, markerHeight, markerWidth, 0);
		return markerIcon;
	}

	public void enableMyLocation(MapView mapView) {

		// Adds a GPS-driven location overlay to the given osmdroid map.
		MyLocationNewOverlay mLocationOverlay = new MyLocationNewOverlay(this, new GpsMyLocationProvider(this), mapView);
		mLocationOverlay.enableMyLocation(new GpsMyLocationProvider(this));
		mapView.getOverlays().add(mLocationOverlay);
	}

	/**
	 * Takes the first image URL, drops everything from the first "?" on, and asks for a 300x200
	 * crop. For example "img.jpg?v=2" becomes "img.jpg?width=300&height=200&mode=crop". An empty
	 * URL, or one that is only "?", throws NoSuchElementException from nextToken.
	 */
	private String getImageUrl() throws JSONException {
		String url = new JSONArray(info.getString("arrivalGuideImages"))
				.getString(0);
		StringTokenizer token = new StringTokenizer(url, "?");
		url = token.nextToken();
		url = url + "?width=300&height=200&mode=crop";
		return url;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// skip the list header
		position = position - 1;

		try {
			int online = guide.isOffline() ? 0 : 1;

			
			Meta meta = adapter.getMeta(position);
			// Dispatches on the meta key. Phone rows ask before calling, web and booking rows open
			// the browser, booking rows also send stat code "4", and address rows open the map.
			// Any other key does nothing.
			if (meta.getKey().equals("metaPhone")) {
				call(meta);
			} else if (meta.getKey().equals("metaWww")) {
				sendEvent(guide.getISO(), "Web Link", advice.getSavename(), online);
				BrowserActivity.show(this, advice.getMetaWww(), advice.getTitle());
			} else if (meta.getKey().equals("metaBookUrl")) {
				sendEvent(guide.getISO(), "Book Link", advice.getSavename(), online);

				sendStat(guide, arrivalId, "4", advice.getMetaBookUrl());

				BrowserActivity.show(this, advice.getMetaBookUrl(), advice.getTitle());
			} else if (meta.getKey().equals("metaAddress")) {
				showMap(v);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			toast(e);
		}
	}

	private void call(final Meta meta) {
		// ACTION_CALL starts the call directly, so this dialog is the only confirmation step;
		// cancelling does nothing.
		new AlertDialog.Builder(this).setIcon(R.drawable.btn_phone_blk).setTitle("Call: " + meta.getValue())
				.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + meta.getValue()));
						startActivity(callIntent);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Turns the cursor's current row into JSON, adds the guide and category id under the keys
	 * onCreate reads, and starts the activity with it as the "info" string extra. On any error the
	 * failure is logged and nothing is started.
	 */
	public static void show(Context context, Cursor cursor, String arrivalId,
			JSONObject guideAsJson) {
         
		System.out.println("---------------");
		System.out.println("p - " + arrivalId);
		System.out.println("p - " + guideAsJson);
		System.out.println("---------------");

		try {

			JSONObject obj = DB.cursorToJSONObject(cursor);
			obj.put("guide", guideAsJson);
			obj.put(Category.ARRIVAL_ID, arrivalId);

			Intent i = new Intent(context, AdviceActivity.class);
			i.putExtra("info", obj.toString());
			context.startActivity(i);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Same as the cursor variant but starts from a ready JSONObject, which is changed in place by
	 * the two put calls.
	 */
	public static void show(Context context, JSONObject obj, String arrivalId,
			JSONObject guideAsJson) {

		try {
			obj.put("guide", guideAsJson);
			obj.put(Category.ARRIVAL_ID, arrivalId);

			Intent i = new Intent(context, AdviceActivity.class);
			i.putExtra("info", obj.toString());
			context.startActivity(i);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * ARRIVAL_ID and NAME are JSON keys; the int values are compared with the parsed arrivalId in
	 * both icon switches.
	 */
	private static class Category {
		static final String ARRIVAL_ID = "Category.ARRIVAL_ID";
		static final String NAME = "Category.Name";
		static final int ACCOMODATION_SLEEPING = 173;
		static final int CAFES = 154;
		static final int SHOPPING = 172;
		static final int BARS_AND_NIGHTLIFE = 160;
		static final int ESSENTIAL_INFORMATION = 181;
		static final int RESTAURANTS = 145;
		static final int THE_CITY_EVENTS = 9837;
		static final int UNIQUE_SPOTS = 99985;
		static final int DO_AND_SEE = 18063;
	}
}
