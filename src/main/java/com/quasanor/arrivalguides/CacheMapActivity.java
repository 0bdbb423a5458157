/*
 * Plays an animated map tour of a guide's points. onCreate builds a Guide from the JSON "info"
 * extra, sets up the map and starts TourTask when online; otherwise it offers a retry or cancel
 * dialog. TourTask queries the guide's advice rows in the background and collects [LatLng, title]
 * pairs into points. Its onPostExecute sets the progress maximum to their count and starts show(),
 * which moves to the nearest remaining point once a second and adds a marker there. When the
 * points run out, or back is pressed after all were shown, the screen is replaced by CityActivity
 * with info flagged offline.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quasanor.arrivalcore.core.Guide;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.util.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheMapActivity extends SuperActivity {

    private GoogleMap map;
    private BitmapDescriptor marker;
    private JSONObject info;
    private Guide guide;
    private Handler handler = new Handler();
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cachemap);

        try {
            info = new JSONObject(getIntent().getStringExtra("info"));
            guide = new Guide(info);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        progress = (ProgressBar) findViewById(R.id.progress);
        getTextView(R.id.title).setText(guide.getTitle());
        // The icon must be loaded before any marker is added, because addMarker reads this field.
        marker = getMarker();
        map = initMap();
        // Info-window clicks go to handleMarkerClicked, which does nothing in this class.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    handleMarkerClicked(marker);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });

        checkConnectionForTourTask();
    }

    /**
     * While offline, Retry checks again and may show the same dialog again. Cancel closes this
     * screen and returns to the main screen with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void checkConnectionForTourTask() {
        if (isConnected(this)) {
            tourTask = new TourTask();
            tourTask.execute();
        } else {
            showDialogTwoButton(this, getString(R.string.AlertDialogueTitle), getString(R.string.internet_connection_error),getString(R.string.ButtonRetryLabel),getString(R.string.ButtonCancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkConnectionForTourTask();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    startActivity(new Intent(App.context,ArrivalGuides.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        }
    }

    protected void handleMarkerClicked(final Marker marker) throws JSONException {
    }

    protected void showPos(JSONObject obj) {
    }

    private GoogleMap initMap() {
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        map = fm.getMap();
        return map;
    }

    /**
     * Each call adds a new marker with the shared blue icon; earlier markers stay on the map.
     */
    public Marker addMarker(LatLng latLng, String title) {
        MarkerOptions options = new MarkerOptions().title(title);
        options.icon(marker);
        return this.map.addMarker(options.position(latLng));
    }

    public GoogleMap moveTo(LatLng latLng) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        return map;
    }

    public GoogleMap animateToAndAdd(LatLng latLng, String title) {
        map.animateCamera(CameraUpdateFactory
                .newLatLngZoom(latLng, 14));
        // Opens the new marker's info window, so the title of the point just reached is displayed.
        addMarker(latLng, title).showInfoWindow();
        return map;
    }

    private BitmapDescriptor getMarker() {
         return BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ball_blue);
    }

    public static void show(Context context, JSONObject obj) {
        Intent intent = new Intent(context, CacheMapActivity.class);
        intent.putExtra("info", obj.toString());
        context.startActivity(intent);
    }

    /**
     * Runs one tour step. Progress rises before the next point is fetched, and ProgressBar clamps
     * it to its max. With 3 points, calls one to three show them and reach 3 of 3, and the fourth
     * call finds none and leaves. With no points the max is 0, so the first call ends the tour.
     */
    public void show() {
        progress.setProgress(progress.getProgress() + 1);
        JSONArray obj = getNexAdvice();
        // Null means no points remain; the screen is replaced by the city screen, with offline set
        // to "1" in info.
        if (obj == null) {
            finish();
            try {
                info.put("offline", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CityActivity.show(this, info);
        } else {
            LatLng pos = (LatLng) obj.get(0);
            String title = obj.getString(1);
            animateToAndAdd(pos, title);
            // Schedules the next step one second later on the main thread; onBackPressed removes
            // it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 1000);
        }
    }

    /**
     * Position of the last point shown, from which the next nearest point is measured; it is null
     * until the first point is taken.
     */
    private LatLng startpoint;
    /**
     * Each entry is a two-element array [LatLng, title]; TourTask fills the list and getNexAdvice
     * empties it.
     */
    public JSONArray points;
    private TourTask tourTask;

    // Takes the remaining point closest to the last shown one and removes it from the list
    private JSONArray getNexAdvice() throws JSONException {
        JSONArray pos = null;
        if (points == null) return pos;
        int minIndex = -1;
        float res[] = new float[3];
        double radiansMin = Double.MAX_VALUE;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = null;
            try {
                point = points.getJSONArray(i);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (point != null) {
                LatLng latlon1 = (LatLng) point.get(0);
                // With no previous point, the first readable entry is returned without any
                // distance check.
                if (startpoint == null) {
                    startpoint = latlon1;
                    points.remove(i);
                    return point;
                }
                LatLng latlon2 = (LatLng) point.get(0);
                // res[0] receives the distance in meters, and the strict < keeps the lowest index
                // on ties. Each step scans all remaining points, so a tour of n points makes about
                // n²/2 distance checks.
                Location.distanceBetween(startpoint.latitude, startpoint.longitude, latlon2.latitude, latlon2.longitude, res);
                double radyans = res[0];
                if (radyans < radiansMin) {
                    minIndex = i;
                    radiansMin = radyans;
                }
            }
        }
        if (minIndex != -1) {
            pos = points.getJSONArray(minIndex);
            startpoint = (LatLng) pos.get(0);
            points.remove(minIndex);
        }
        return pos;
    }

    @Override
    public void onBackPressed() {
        // Back is refused until every point has been shown. After that, pending steps are removed
        // so show() cannot run after finish, and the screen leaves the same way the tour ends.
        if (progress.getProgress() < progress.getMax()) {
            toast(getString(R.string.please_wait));
        } else {
            handler.removeCallbacksAndMessages(null);
            finish();
            try {
                info.put("offline", "1");
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            CityActivity.show(this, info);
        }
    }

    class TourTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Cursor c = null;
            try {
                points = new JSONArray();
                // This local shadows the field. The first usable row fills it and is added to
                // points like every other row.
                JSONArray startpoint = null;
                String[] selectionArgs = new String[]{guide.getTheLang(), guide.getISO()};
                // The category list is pasted into the SQL text, so it must already be a valid
                // comma-separated list; language and ISO are bound as arguments.
                String selection = String.format("%s in (%s) and %s = ? and %s = ?", "indexCatSavename", guide.getCategorySavenames(), "theLang", "iso");
                c = DB.getWhere(AdviceProvider.uri(), selection, selectionArgs);
                while (c.moveToNext()) {
                    String coords = DB.get(c, "latlon");
                    JSONArray latlon = new JSONArray(coords);
                    double lat = latlon.getDouble(0);
                    double lon = latlon.getDouble(1);
                    // Rows at 0,0 count as having no location and are skipped.
                    if (lat == 0 && lon == 0) {
                        continue;
                    }
                    LatLng pos = new LatLng(lat, lon);
                    String title = DB.get(c, "title");
                    JSONArray array = new JSONArray().put(pos).put(title);
                    if (startpoint == null) {
                        startpoint = array;
                    }
                    points.put(array);
                }
                // "Done" marks success; any other result is an error message that onPostExecute
                // shows.
                return "Done";
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return e.getMessage();
            } finally {
                DB.close(c);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The tour starts even after an error, using whatever points were collected before it.
            if (!"Done".equals(result)) {
                toast(result);
            }
            progress.setMax(points.length());
            show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            tourTask.cancel(true);
            System.out.println("TourTask cancelled!");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A tour whose points were still loading when the screen stopped loads them again.
        if (tourTask != null && progress.getProgress() == 0)
            checkConnectionForTourTask();
    }
}
