/*
 * Serves the guide table with the shared setup of authority, init and a static content URI, and
 * also rewrites each incoming JSON record in transform. Several constants name keys unlike
 * themselves: CONTINENT is "NameInEnglish", DESCRIPTION is "text" and IMAGE is "imgSrc". Code
 * should therefore use the constants rather than guess keys.
 */
package com.quasanor.arrivalguides.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quasanor.util.AbstractProvider;
import com.quasanor.util.DB;

import org.json.JSONObject;

public class GuideProvider extends AbstractProvider {

    public static final String NAME = "Name";
    public static final String CONTINENT = "NameInEnglish";
    public static final String DESCRIPTION = "text";
    public static final String FACTS = "facts";
    public static final String IMAGE = "imgSrc";
    public static final String LOCATION = "latlon";
    public static final String SAVE_NAME = "savename";
    public static final String CREATE_TIME ="createTime";
    public static final String LAST_UPDATED = "lastupdated";
    public static final String NO_OF_ADVICES = "nrAdvice";
    public static final String THE_LANG = "theLang";
    public static final String OFFLINE = "offline";
    public static final String OWNER_NAME = "ownerGajdName";
    public static final String PARTNER_NAME = "destinationpartnername";
    public static final String PARTNER_IMAGE = "destinationpartnerimageurl";
    public static final String ADS = "destinationAd";
    public static final String COUNTRY_CODE = "CountryCode";
    public static final String ISO = "ISO";
    public static final String LANGUAGES = "AvailableLanguages";
    public static final String TYPE = "cityType";
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    public static final String DATABASE_TABLE = "guides_0";
    private static Uri CONTENT_URI;
    public static final String[] COLUMNS = { NAME, CREATE_TIME, IMAGE, LOCATION, FACTS,
            LANGUAGES, OWNER_NAME, NO_OF_ADVICES, LAST_UPDATED, DESCRIPTION,
            SAVE_NAME, ISO, THE_LANG, OFFLINE, PARTNER_NAME, PARTNER_IMAGE, ADS,
            COUNTRY_CODE, CONTINENT, TYPE, DATA1, DATA2, DATA3, DATA4, DATA5};

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".providers."
                + getClass().getSimpleName();
        init(DATABASE_TABLE, COLUMNS, authority);
        CONTENT_URI = Uri.parse("content://" + authority + "/" + DATABASE_TABLE);
        return super.onCreate();
    }

    public static Uri uri() {
        return CONTENT_URI;
    }

    @Override
    public JSONObject transform(JSONObject obj) throws Exception {
        System.out.print("Transform: " + obj + " -> ");
        // The source keys mISO and title must exist, because getString throws here, outside the
        // try block, and fails the whole transform. For example, {"mISO":"X1","title":"Oslo"}
        // gains ISO "X1", Name "Oslo" and cityType "GUIDE".
        obj.put("ISO", obj.getString("mISO"));

        obj.put("Name", obj.getString("title"));

        // Every record passing through transform is tagged with the type GUIDE.
        obj.put("cityType", "GUIDE");

        // Starts as null so the finally block can still run if getWhere throws before a cursor is
        // assigned.
        Cursor c = null;
        try {
            // look for CountryCode, CONTINENT using ISO
            c = DB.getWhere(uri(), ISO, obj.getString("mISO"));
            if (c.moveToNext()) {
                obj.put(COUNTRY_CODE, DB.get(c, COUNTRY_CODE));
                obj.put(CONTINENT   , DB.get(c, CONTINENT   ));
            }
        } catch (Exception e) {
            // A failed lookup is only printed, so transform still returns the record with ISO,
            // Name and cityType set.
            e.printStackTrace();
        } finally {
            DB.close(c);
        }

        System.out.println(obj);

        return obj;
    }

    @Override
    public boolean migrate(Context context) {
        return migrate(context, uri(), COLUMNS, "guides");
    }

    @Override
    public void delete(Context context) {
        DB.delete(uri());
    }

}
