/*
 * Sets up the state the whole app shares: crash reporting, the local database, the device id, a
 * shared font and the static context. It then registers itself with the Router, so named messages
 * open screens through startActivity. A last-update time is kept as decimal text in a file in the
 * databases directory; startup reads it, or writes the current time when it cannot be read. Static
 * helpers shorten text, convert dip, build fixed booking links, show error toasts and cache an S3
 * manager, and those that read context or FONT need onCreate to have run.
 */
package com.quasanor.arrivalguides;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.util.ActivityStarter;
import com.quasanor.util.DB;
import com.quasanor.util.Router;

import io.fabric.sdk.android.Fabric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class App extends Application implements ActivityStarter {

    private DB db = DB.getInstance();

    public static Typeface FONT;

    public static Context context;

    public static boolean LocalChanged;

    public static final boolean MIGRATE = true;

    private String deviceId;
    public static String BOOK_NOW_URL = "http://www.google.com";
    public static String CITY = "";

    private static ArrivalS3Manager s3;

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        db.init(this);
        context = getApplicationContext();

        TelephonyManager telmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telmgr.getDeviceId();
        FONT = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed-webfont.ttf");

        getVersionCode();
        Router.getInstance().setActivityStarter(this);
        lastupdate = getLastupdate();
    }

    public String getTelephonyDeviceId() {
        return deviceId;
    }

    private long lastupdate;

    /**
     * Reads the whole file into a buffer sized by available() and parses it as a long, so a file
     * holding "42" yields 42. Any exception, such as a missing file or non-numeric text, falls
     * through to the fallback below. A successful read does not assign the field here; onCreate
     * stores the returned value.
     */
    public long getLastupdate() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(getDatabasePath("lastupdate.txt"));
            byte[] b = new byte[in.available()];
            in.read(b);
            String str = new String(b);
            return Long.valueOf(str);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        // No readable stored value: start from now and persist it
        this.lastupdate = System.currentTimeMillis();
        setLastupdate(this.lastupdate);
        return this.lastupdate;
    }

    public void setLastupdate() {
        setLastupdate(System.currentTimeMillis());
    }

    /**
     * Writes the value as decimal text; FileOutputStream truncates the file first, so only the
     * newest value remains. Write failures are printed and otherwise ignored.
     */
    private void setLastupdate(long lastupdate) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getDatabasePath("lastupdate.txt"));
            out.write(("" + lastupdate).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Null text and text shorter than maxLen come back unchanged, but text of exactly maxLen is
     * still shortened. The pattern takes up to maxLen characters followed by a non-word character
     * or the end, and keeps that character. With maxLen 10 and "Hello big world", ten characters
     * end before 'w', so the match backs off to "Hello big " and the result is "Hello big ...".
     * Without a match the text is cut at maxLen.
     */
    public static String limitText(String text, int maxLen) {
        if (text == null || text.length() < maxLen)
            return text;
        Matcher matcher = Pattern.compile(".{1," + maxLen + "}(\\W|$)").matcher(text);
        if (matcher.find())
            return matcher.group() + "...";
        return text.substring(0, maxLen) + "...";
    }

    /**
     * Reads the static context, so it works only after onCreate. On a display with density 2.0, 8
     * dip gives 16 px.
     */
    public static float dip2px(int dip) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    public int getVersionCode() {
        int v = 0;
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            v = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    public String getVersionName() {
        String v = "0";
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            v = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Maps a message name to a screen and returns whether it was started; unknown names return
     * false. The City and Category branches pass info as a JSON string extra named "info". Any
     * exception there, including one from a null info, is logged and toasted, and the result
     * becomes false.
     */
    @Override
    public boolean startActivity(Context context, String message, JSONObject info) {
        boolean ok = true;

        if (message.equals("WorldActivity")) {
            Intent intent = new Intent(context, WorldActivity.class);
            context.startActivity(intent);
        } else if (message.equals("ArrivalGuides")) {
            Intent intent = new Intent(context, ArrivalGuides.class);
            // A caller whose string form contains "Welcome" asks the main screen to show its
            // splash ad. FLAG_ACTIVITY_CLEAR_TOP closes any screens above an existing instance of
            // it.
            if (context.toString().contains("Welcome")) {
                intent.putExtra("showSplashAd", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (message.equals("CityActivity")) {
            try {
                Intent intent = new Intent(context, CityActivity.class);
                intent.putExtra("info", info.toString());
                context.startActivity(intent);
            } catch (Exception e) {
                Crashlytics.logException(e);
                toast(context, e);
                ok = false;
            }
        } else if (message.equals("CategoryActivity")) {
            try {
                Intent intent = new Intent(context, CategoryActivity.class);
                intent.putExtra("info", info.toString());
                context.startActivity(intent);
            } catch (Exception e) {
                Crashlytics.logException(e);
                toast(context, e);
                ok = false;
            }
        } else
            ok = false;
        return ok;
    }

    /**
     * The overloads below that take a city or a name ignore them and return this same link.
     */
    public static String getBookHotelURL() {
        return String.format("http://m.booking.com/?aid=349962&label=android%s", 22);
    }

    public static String getBookHotelURL(String city) {
        return getBookHotelURL();
    }

    public static String getBookHotelURL(String city, String name) {
        return getBookHotelURL();
    }

    public static String getBookFlightURL() {
        // In the format string %% becomes a literal %, so the embedded target address stays
        // percent-encoded.
        return String.format("http://clk.tradedoubler.com/click?p=63263&a=2464225&g=17115096&epi=android%s&url=http%%3A%%2F%%2Fwww.expedia.se%%2Fm%%2Fflights", 22);
    }

    public static String getBookFlightURL(String city) {
        return getBookFlightURL();
    }

    public static void toast(Context context, Exception e) {
        e.printStackTrace();
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses the cached manager while its language matches the device language; otherwise it
     * builds a new one, so a language change takes effect on the next call.
     */
    public static ArrivalS3Manager getS3Manager() {
        System.out.println("--App.java - 1");
        if (s3 == null || !s3.getLanguage().equals(getLang())) {
            System.out.println("--App.java - 2");
            s3 = new ArrivalS3Manager(getLang(), "json");
        }
        System.out.println("--App.java - 3");
        return s3;
    }
}
