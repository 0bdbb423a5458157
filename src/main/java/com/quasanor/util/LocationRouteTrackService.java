/*
 * Runs as a started service that checks the device's last known position every five minutes and
 * posts a notification for each bookable place of the stored city that lies within 500 metres. Its
 * state lives in the LocationTrack_Prefs preferences: the city ISO, the track point where the last
 * check ran, and the coordinates of places already notified. A check runs only when there is no
 * track point yet or the device is at least 500 metres from it. The check then moves the track
 * point, notifies nearby places not notified before and appends them to the stored list.
 */
package com.quasanor.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quasanor.arrivalcore.core.Category;
import com.quasanor.arrivalcore.core.City;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalcore.core.SearchCity;
import com.quasanor.arrivalguides.AdviceActivity;
import com.quasanor.arrivalguides.R;
import com.quasanor.arrivalguides.providers.CategoryProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationRouteTrackService extends Service {

    private long UPDATE_INTERVAL;
    private Timer timer;
    /**
     * Refreshed from preferences on each timer tick, so a new CityISO value takes effect at the
     * next check.
     */
    String cityISO = "";
    /**
     * Places notified in the current run, keyed by each place's raw latlon JSON string.
     */
    ArrayList<String> locationArrivalIdList = new ArrayList<>();
    /**
     * Places notified in earlier runs, reloaded from preferences by loadPlaceArray before each
     * run.
     */
    ArrayList<String> availableLocationArrivalIdList = new ArrayList<>();
    LocationListener mlocList;
    LocationManager mlocmag;
    private double lat;
    private double longn;
    private WeakReference<Activity> weakActivity;
    private SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedpreferences = this.getSharedPreferences("LocationTrack_Prefs", MODE_PRIVATE);
        editor = sharedpreferences.edit();
        // Created here so that onStartCommand, which runs after onCreate, has a timer to schedule
        // on.
        timer = new Timer();
    }

    public LocationRouteTrackService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request schedules another repeating task on the same timer; onDestroy
        // cancels them all together.
        UpdateWithNewLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (mlocmag != null) {
            mlocmag.removeUpdates(mlocList);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    private void UpdateWithNewLocation() {
        // Checks the user's position every five minutes
        TimerTask MinuteTask = new TimerTask() {
            @Override
            public void run() {
                // Empty strings mean no track point has been stored yet.
                String trackLatitude = sharedpreferences.getString("TrackLatitude", "");
                String trackLongitude = sharedpreferences.getString("TrackLongitude", "");
                cityISO = sharedpreferences.getString("CityISO", "");
                LocationManager locationManager = (LocationManager) LocationRouteTrackService.this.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider's enabled state is checked, but the fix comes from the
                // passive provider, which returns the location another source last produced, or
                // null.
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGPSEnabled) {
                    Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location == null) {
                        return;
                    }
                    // On the first run, the current fix becomes the track point and nearby places
                    // are notified at once.
                    if (trackLatitude.isEmpty() && trackLongitude.isEmpty()) {
                        editor.putString("TrackLatitude", String.valueOf(location.getLatitude()));
                        editor.putString("TrackLongitude", String.valueOf(location.getLongitude()));
                        editor.commit();
                        GenerateNotification(cityISO);
                    } else {
                        // Refreshes only when the fix is 500 m or more from the track point. For
                        // example, 300 m away returns true and nothing happens, while 800 m
                        // returns false and moves the track point.
                        if (!getPlacesAroundUserLocation(location.getLatitude(), location.getLongitude(), Double.parseDouble(trackLatitude), Double.parseDouble(trackLongitude))) {
                            editor.putString("TrackLatitude", String.valueOf(location.getLatitude()));
                            editor.putString("TrackLongitude", String.valueOf(location.getLongitude()));
                            editor.commit();
                            GenerateNotification(cityISO);
                        }
                    }
                }
            }
        };
        // The first run starts immediately with delay 0, and later runs follow on the Timer's
        // background thread with a fixed delay between them.
        timer.schedule(MinuteTask, 0, 300000);
    }

    /**
     * Looks up the city by ISO and checks each of its bookable places against the current
     * location. An exception for one nearby place skips that place; any other abandons the run.
     */
    private void GenerateNotification(String cityISO) {
        try {
            Cursor cursor = SearchCity.getByISO(cityISO);
            // If no city matches the ISO, nothing is notified and no stored state changes.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                City city = Guide.getCity(cursor);
                Cursor cur = City.getCityBookablePlace(city.getISO());

                    LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    // If this fix is null, the first distance call below throws and the outer
                    // catch abandons the run.
                    Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                JSONArray placeJson = DB.cursorToJSONArray(cur);
                // Reloads the already-notified set before filtering, so places from earlier runs
                // are skipped.
                loadPlaceArray();
                locationArrivalIdList.clear();
                for (int i = 0; i < placeJson.length(); i++) {
                    JSONObject place = placeJson.getJSONObject(i);
                    String titlePlace = place.getString("title");
                    String placeLatLon = place.getString("latlon");
                    // latlon is a JSON array string [lat, lon]; the raw string is also compared
                    // against stored places, so it acts as the place's identity.
                    JSONArray latlon = new JSONArray(placeLatLon);
                    double placeLat = latlon.getDouble(0);
                    double placeLon = latlon.getDouble(1);
                    Boolean isPlaceAroundLocation = getPlacesAroundUserLocation(location.getLatitude(), location.getLongitude(),
                            placeLat, placeLon);
                    // The place is recorded before its notification is built, so that a failure
                    // can remove it again.
                    if (isPlaceAroundLocation && !availableLocationArrivalIdList.contains(placeLatLon)) {
                        locationArrivalIdList.add(placeLatLon);
                        try {
                            // Looks up the category by the place's savename within this city and
                            // language. The first matching row supplies the arrival id passed to
                            // AdviceActivity, and no match throws, which skips the place.
                            String[] args_category = {place.getString("indexCatSavename"), city.getISO(), city.getTheLang()};
                            String where_category = "savename = ?"
                                    + " and ISO = ?"
                                    + " and theLang = ? ";
                            Cursor categoryCursor = DB.getWhere(CategoryProvider.uri(), where_category, args_category);
                            JSONArray categoryJson =
                                    DB.cursorToJSONArray(categoryCursor);
                            DB.close(categoryCursor);
                            JSONObject info = categoryJson.getJSONObject(0);
                            Category category = new Category(info);
                            Cursor guideCursor = Guide.getGuide(city.getISO());
                            place.put("guide", DB.cursorToJSONObject(guideCursor));
                            DB.close(guideCursor);
                            place.put("Category.ARRIVAL_ID", category.getArrivalId());
                            Intent intent = new Intent(this, AdviceActivity.class);
                            intent.putExtra("info", place.toString());
                            // The millisecond time cut to int, plus the place's index, serves as request
                            // code, action suffix and notification id. Distinct actions keep each
                            // PendingIntent separate.
                            int uniqueIdentifier = (int) System.currentTimeMillis() + i;
                            intent.setAction("actionstring" + uniqueIdentifier);
                            // Starting an activity from a service needs NEW_TASK; CLEAR_TASK
                            // replaces whatever task the activity already had.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent contentIntent = PendingIntent.getActivity(this, uniqueIdentifier, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                                    .setContentTitle(getResources().getString(R.string.app_name))
                                    .setContentText(titlePlace + " is near your location.")
                                    .setContentIntent(contentIntent)
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setAutoCancel(true);
                            // From Lollipop onwards, a separate small icon resource is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setSmallIcon(R.drawable.icon_notification1);
                            } else {
                                mBuilder.setSmallIcon(R.drawable.icon_notification);
                            }
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(uniqueIdentifier);
                            mNotificationManager.notify(uniqueIdentifier, mBuilder.build());
                        } catch (Exception e) {
                            // Only this place is skipped. It is not saved as notified, so a later
                            // run tries it again.
                            locationArrivalIdList.remove(placeLatLon);
                            e.printStackTrace();
                        }
                    }
                }

                DB.close(cur);
                // Only places notified in this run are appended, and the stored count becomes the
                // old count plus the new.
                if (locationArrivalIdList.size() > 0) {
                    int size = 0;
                    if (availableLocationArrivalIdList != null && availableLocationArrivalIdList.size() > 0) {
                        size = availableLocationArrivalIdList.size();
                    }
                    editor.putInt("BookablePlaceSize", (locationArrivalIdList.size() + size));
                    // New places are appended after the ones already stored
                    for (int i = 0; i < locationArrivalIdList.size(); i++) {
                        // For example, with 3 places stored and 2 new, keys Bookable_Place_3 and
                        // Bookable_Place_4 are written and BookablePlaceSize becomes 5.
                        editor.remove("Bookable_Place_" + (size + i));
                        editor.putString("Bookable_Place_" + (size + i), locationArrivalIdList.get(i));
                    }
                    editor.commit();
                }
            }
            DB.close(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean getPlacesAroundUserLocation(double x1, double y1, double x2, double y2)
    {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0]. It takes the first point's
        // latitude and longitude, then the second's, so x is latitude and y is longitude here.
        Location.distanceBetween(x1, y1, x2, y2, result);
        // within 500 metres
        return result[0] < 500;
    }

    public void loadPlaceArray() {
        availableLocationArrivalIdList.clear();
        // Rebuilds the list from the keys Bookable_Place_0 up to BookablePlaceSize minus one; a
        // missing key adds null.
        int size = sharedpreferences.getInt("BookablePlaceSize", 0);
        for (int i = 0; i < size; i++) {
            availableLocationArrivalIdList.add(sharedpreferences.getString("Bookable_Place_" + i, null));

        }
    }
}
