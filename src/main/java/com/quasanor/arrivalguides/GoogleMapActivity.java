/*
 * Shows a guide's advices as category-iconed markers on a Google map and lets the user open, book
 * or navigate to each one. onCreate parses the JSON passed in the "info" extra. addMarkers then
 * draws a marker for each advice whose two coordinates are both nonzero, stores its image and
 * booking URL in markerSpot, and centres the camera. Tapping a marker opens a custom dialog built
 * from that Spot, and its read-more link goes through handleMarkerClicked to AdviceActivity. A
 * filtered advice list returned from FilterActivity replaces advices and redraws the markers.
 */
package com.quasanor.arrivalguides;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.beans.Spot;
import com.quasanor.util.GPSTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the map's marker click listener, so onMarkerClick takes over plain
 * marker taps.
 */
public class GoogleMapActivity extends SuperActivity  implements GoogleMap.OnMarkerClickListener {
  private GPSTracker			gps;
  private GoogleMap				map;
  private JSONObject			info;
  private Guide					guide;
  private JSONObject			guideAsJson;
  private JSONArray				advices;
  private boolean				showCategories;
  private String				arrivalId;
   private BitmapDescriptor marker;
   private static final int ANIMATION_DURATION = 50;
   private String categoryTitle="";
   private LatLng trackedPosition;
   

  /**
   * Keyed by the advice title concatenated with LatLng.toString() of its position; addMarkers
   * rebuilds it together with the markers, and onMarkerClick builds the same key from the tapped
   * marker.
   */
  HashMap<String,Spot> markerSpot = new HashMap<String,Spot>();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.activity_googlemap);
    
    try {
      // Every field below comes from this one JSON extra written by show(); if parsing throws
      // midway, the later fields keep their defaults, e.g. showCategories stays false and
      // categoryTitle stays empty.
      info 			= new JSONObject(getIntent().getStringExtra("info"));
      guideAsJson 	= info.optJSONObject("guide");
      guide 		= new Guide(guideAsJson);
      advices 		= info.getJSONArray("advices");
      arrivalId		= info.getString("Category.ARRIVAL_ID");
      showCategories = info.optBoolean("showCategories",false);
      if(info.has("Category.Name"))
        categoryTitle = info.getString("Category.Name");
       
    }
    catch (Exception e) {
    	Crashlytics.logException(e);
      e.printStackTrace();
    }
    
    
    View catcomp = findViewById(R.id.catcomp);
    
    // The category button appears only when the caller asked for it; tapping it opens
    // FilterActivity, whose result comes back through onActivityResult.
    catcomp.setVisibility(showCategories ? View.VISIBLE : View.GONE);
    catcomp.setOnClickListener(new View.OnClickListener() {
    public void onClick(View view) {
    	showCategories();
      }
    });
    
    // A category name, when one was passed, is shown in the header in place of the guide title.
    if(categoryTitle.isEmpty())
    	getTextView(R.id.title).setText(guide.getTitle());
    else
    	getTextView(R.id.title).setText(categoryTitle);
    
    
    gps = new GPSTracker(this); 
    marker = getMarker();
    map = initMap();
    // The blue-dot layer is on but its button starts hidden; refreshMyLocationButton turns the
    // button on only near the guide's city.
    map.setMyLocationEnabled(true);
    map.getUiSettings().setMyLocationButtonEnabled(false);
    addMarkers();
    
    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
      public void onInfoWindowClick(Marker marker) {
        try {
          handleMarkerClicked(marker);
        } catch (JSONException e) {
        	Crashlytics.logException(e);
          e.printStackTrace();
        }
      }
    });
    
   map.setOnMarkerClickListener(this);
  }
  /**
   * Advices are matched to markers by title and position. If nothing matches, nothing opens.
   */
  protected void handleMarkerClicked(Marker marker) throws JSONException {
	  // Coordinates are compared with exact double equality against the same "latlon" string
	  // addMarkers parsed, and the first advice matching both title and position is opened.
	  for(int i=0; i<advices.length(); i++) {
		  JSONObject advice = advices.getJSONObject(i);
		  String title = advice.getString("title");
		  JSONArray latlon = new JSONArray(advice.optString("latlon", "[0,0]"));
		  if(marker.getTitle().equals(title) && marker.getPosition().latitude == latlon.getDouble(0)
				  && marker.getPosition().longitude == latlon.getDouble(1)) {
			  showPos(advice);
			  break;
		  }
		}
  }

  private void showPos(JSONObject advice) {
    try {
       
      // For advices that got a marker, addMarkers has already filled this key from the activity's
      // arrivalId when it was missing.
      String arrivalId = advice.getString("Category.ARRIVAL_ID");
      AdviceActivity.show(this,advice, arrivalId, guideAsJson);
    } catch (JSONException e) {
    	Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  private void addMarkers() {
    // Clearing both the map and the spot table first means a second call after a filter change
    // leaves no stale markers or lookups.
    map.clear();
    markerSpot.clear();

    try {
      // Groups marker positions by whole-degree cell, truncating each coordinate with an int cast,
      // e.g. 59.33,18.06 and 59.35,18.07 both go under key "59_18".
      JSONObject obj = new JSONObject();

        for(int i=0; i<advices.length(); i++) {

          JSONObject advice = advices.getJSONObject(i);

          // "latlon" is a JSON array string, latitude first. A missing one counts as 0,0.
          JSONArray latlon = new JSONArray(advice.optString("latlon", "[0,0]"));
          double lat = latlon.getDouble(0);
          double lon = latlon.getDouble(1);

          // An advice is skipped when either coordinate is exactly zero, so it gets no marker, no
          // spot and no part in the camera centre.
          if(lat != 0 && lon != 0) {
            LatLng point = new LatLng(lat, lon);

            //if missing we will add it here
            if(!advice.has("Category.ARRIVAL_ID"))
              advice.put("Category.ARRIVAL_ID",arrivalId);

            // The icon comes from the advice's category id; a non-numeric id throws in
            // getMarkerAsPerCategory, and since the catch is outside the loop, no later advice
            // gets a marker.
            map.addMarker(new MarkerOptions()
                    .title(advice.getString("title"))
                    .icon(BitmapDescriptorFactory.fromResource((getMarkerAsPerCategory(advice.getString("Category.ARRIVAL_ID")))))
                    .position(point));

            // These keys are written into the advice held by the advices array, so showPos passes
            // them on to AdviceActivity.
            advice.put("guide",   guideAsJson);
            advice.put("moreinfo", true);

            if(lat != 0) {
              String key = ((int)lat+"_"+(int)lon);
              JSONArray arr = obj.optJSONArray(key);
              if(arr == null)
                arr = new JSONArray();

              arr.put(point);
              obj.put(key, arr);
            }


            // Only the first image URL is kept; with an empty list the dialog image is not loaded.
            String imageUrl = "";
            JSONArray images = new JSONArray(advice.optString("arrivalGuideImages", "[]"));

            if(images.length() > 0) {
              imageUrl = images.get(0).toString();
            }

            // Keyed by title and position, as the tapped marker gives them back, so two advices
            // with one title keep their own spots.
            markerSpot.put(advice.getString("title") + point, new Spot(imageUrl, advice.optString("metaBookUrl") ,lat, lon));
            
          }
        }

        // Takes the cell with the most points, and a later cell replaces the current one only when
        // it is strictly larger. If no advice had a position, obj.names() returns null, which
        // throws here and is caught, so the camera stays where it was.
        JSONArray points = new JSONArray();
        JSONArray names = obj.names();
        for(int i=0; i<names.length(); i++) {
          JSONArray temp = obj.getJSONArray(names.getString(i));
          if(temp.length() > points.length())
            points = temp;
        }

        // find middle point
        int counter = 0;
        double centerLat = 0;
        double centerLon = 0;
        // The centre is the plain average of the winning cell's points, e.g. (59.33,18.06) and
        // (59.35,18.07) give (59.34,18.065), and the camera zooms to level 11 there, so points in
        // other cells don't pull it away.
        for(int i=0; i<points.length(); i++) {
          LatLng point = (LatLng)points.get(i);
          counter++;
          centerLat += point.latitude;
          centerLon += point.longitude;
        }

        if(counter > 0) {
          LatLng center = new LatLng((centerLat / counter),(centerLon / counter));
          map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 11));
        }
      }
      catch (Exception e) {
    	  Crashlytics.logException(e);
        e.printStackTrace();
      }
    }

    public void refreshMyLocationButton() {
      try {

     // With no location fix yet, the exception from the distance check below is caught and the
     // button setting is left unchanged.
     Location myloc = map.getMyLocation();

        // guide.getLocation() holds a JSON array string with latitude first, like an advice's
        // "latlon".
        JSONArray loc = new JSONArray(guide.getLocation());
        final JSONArray finalLoc = loc;
        Location cityCenter = new Location("") {
          {
            setLatitude(finalLoc.getDouble(0));
            setLongitude(finalLoc.getDouble(1));
          }
        };

        // distanceTo returns metres, so the button is shown only within 50 km of the guide's
        // location.
        map.getUiSettings().setMyLocationButtonEnabled(myloc.distanceTo(cityCenter) < 50000);
      }
      catch (Exception e) {
    	  Crashlytics.logException(e);
        e.printStackTrace();
      }
    }

    private GoogleMap initMap() {

      // Returns the fragment's map and also stores it in the map field; onMarkerClick calls this
      // again to get the map's projection.
      SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

      // Loading map
      return map = fragment.getMap();
    }

   /**
    * Each listed category id has its own pin drawable, and any other number gets the events pin. A
    * non-numeric id throws NumberFormatException from parseInt.
    */
   private int getMarkerAsPerCategory(String arrival_category_id) {
      switch (Integer.parseInt(arrival_category_id)) {
      case 173:
        return R.drawable.map_accomodation_sleeping;
      case 154:
        return R.drawable.map_cafes;
      case 181:
        return R.drawable.map_essentialinformation;
      case 99985:
        return R.drawable.map_uniquespots;
      case 172:
        return R.drawable.map_shopping;
      case 18063:
        return R.drawable.map_doandsee;
      case 145:
        return R.drawable.map_restaurants;
      case 160:
        return R.drawable.map_barsandnightlife;
      default:
    	  return R.drawable.map_the_city_events;
      }
    }

    private BitmapDescriptor getMarker() {
        return BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ball_blue);

    }
    
    protected void showCategories() {
    	FilterActivity.show(this, guideAsJson);
    }

  @Override
  protected void onActivityResult(int reqCode, int resCode, Intent resp) {
   // A cancelled filter keeps the current advices and markers; any other result must carry the new
   // list as a JSON string under "advices".
   if(resCode == RESULT_CANCELED) return;

    try   {
      advices = new JSONArray(resp.getStringExtra("advices"));
      addMarkers();
    }
    catch (JSONException e) {
    	Crashlytics.logException(e);
      e.printStackTrace();
    }
  }


  /**
   * The whole object travels as a string extra; onCreate reads "guide", "advices" and
   * "Category.ARRIVAL_ID", plus the optional "showCategories" and "Category.Name".
   */
  public static void show(Context context, JSONObject obj) {
    Intent i = new Intent(context, GoogleMapActivity.class);
    i.putExtra("info", obj.toString());
    context.startActivity(i);
  }
  @Override
  public boolean onMarkerClick(final Marker marker) {

      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      LayoutInflater factory = LayoutInflater.from(this);
      final View view = factory.inflate(R.layout.custom_pin_title_contents, null);
      dialog.setContentView(view);

        // Removing/adding Book Tickets button depending on whether it actually links to anything
        final Spot spot = markerSpot.get(marker.getTitle() + marker.getPosition());
        // optString gives an empty string when "metaBookUrl" is absent, and an empty URL hides the
        // book button.
        final String ticket_book_url = spot.getTicketUrl();
        if (!ticket_book_url.isEmpty()) {
          
            View booknow =  view.findViewById(R.id.book_tickets);
            booknow.setVisibility(View.VISIBLE);
            booknow.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v){
                BrowserActivity.show(GoogleMapActivity.this, ticket_book_url, res(R.string.book_now), true, true);
                // Logs the booking tap as an analytics event labelled with the marker title.
                sendEvent(marker.getTitle(), "Book Link", "Book Hotel", 1L);
              }
          });
        } else {
          view.findViewById(R.id.book_tickets).setVisibility(View.GONE);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.item_marker_title);
        textViewTitle.setText(marker.getTitle());

        String strImageUrl =  spot.getImageUrl();

        ImageView item_image = (ImageView) view.findViewById(R.id.item_image);

        
		if (!strImageUrl.isEmpty())
		{
			load(item_image,strImageUrl);
	
		}
        View start_navigation =  view.findViewById(R.id.start_navigation);
        
        start_navigation.setOnClickListener(new View.OnClickListener() {
  						@Override
  			  public void onClick(View v) {
            // Navigation starts only when the spot has both coordinates nonzero, the same test
            // addMarkers applies.
            if(spot.getLat()!=0 && spot.getLon()!=0)
              startNavigation(spot.getLat(), spot.getLon());
  			  }
  		});
      
         
        TextView textViewReadMore = (TextView) view.findViewById(R.id.item_text_read_more);
       
        textViewReadMore.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                	  try {
                	    // Read more reuses the title-and-position match to open the advice;
                	    // onClick cannot throw a checked JSONException, so it is rethrown
                	    // unchecked.
                	    handleMarkerClicked(marker);
                	  } catch (JSONException e) {
                	    throw new RuntimeException(e);
                	  }
                          
                  }
              });
    	 
         ImageButton _btn_cancel = (ImageButton)view.findViewById(R.id.btn_cancel);
         _btn_cancel.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v){
      		   	  if(dialog.isShowing()){
      		   		  dialog.dismiss();
      		   	  	}
                 }
         });

        final GoogleMap map     = initMap();
        final Projection projection = map.getProjection();

        trackedPosition = marker.getPosition();

        final Point trackedPoint = projection.toScreenLocation(trackedPosition);

        // The dialog is measured before it is shown so its height is known. The camera target
        // moves up the screen by a third of that height, which places the marker lower on screen,
        // below the dialog, in a 50 ms animation.
        dialog.getWindow().getDecorView().measure(0, 0);
        trackedPoint.y -= dialog.getWindow().getDecorView().getMeasuredHeight() / 3;
        map.animateCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(trackedPoint)), ANIMATION_DURATION, null);

        dialog.show();


    // Returning true stops the map's default marker handling, so this dialog takes the place of
    // the standard info window.
    return true;
  }
public void startNavigation(double lat, double lon) {
	    // Nothing happens only when there is no connection and the guide is an offline one.
	    if(isConnected(this) || !guide.isOffline() ){
            LocationManager locationManager = (LocationManager)
            getSystemService(Context.LOCATION_SERVICE);

            if(!locationManager.isProviderEnabled((LocationManager.GPS_PROVIDER)))
            {
                gps.showSettingsAlert();
            }
            else
            {
                    double destinationLatitude = lat;
                    double destinationLongitude = lon;
                if(gps.canGetLocation()){

                    double sourceLatitude = gps.getLatitude();
                    double sourceLongitude = gps.getLongitude();

                    // The tracker's zero latitude is treated as no fix, and the user is asked to
                    // try again.
                    if(sourceLatitude==0)
                    {
                        Toast.makeText(getApplicationContext(), "We are unable to get your location Please try again !", Toast.LENGTH_LONG).show();
                    }
                    else{
                          // The route URL carries source and destination as lat,lon pairs, and the
                          // intent names the Google Maps app's activity class so that app handles
                          // it.
                          Intent intent = new Intent(Intent.ACTION_VIEW,
                          Uri.parse("http://maps.google.com/maps?saddr=" + sourceLatitude + ",+" + sourceLongitude +"&daddr=" + destinationLatitude + ","+destinationLongitude));
                          intent.setClassName("com.google.android.apps.maps",
                                                  "com.google.android.maps.MapsActivity");
                          startActivity(intent);     
                    }     
            }   
                }   
        }
}

@Override
	protected void onDestroy()
	{
		super.onDestroy();
			
		
	}
  

}
