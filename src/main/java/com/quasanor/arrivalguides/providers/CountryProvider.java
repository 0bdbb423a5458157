/*
 * Serves the country table, set up like the other providers. It also overrides transform to
 * reshape each JSON record handed to it.
 */
package com.quasanor.arrivalguides.providers;

import android.content.Context;
import android.net.Uri;

import com.quasanor.util.AbstractProvider;
import com.quasanor.util.DB;

import org.json.JSONObject;

public class CountryProvider extends AbstractProvider {

    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    public static final String DATABASE_TABLE = "countries_0";
    private static Uri CONTENT_URI;
    public static final String[] COLUMNS = { "Name", "CountryCode", "image", "NameInEnglish", "theLang", DATA1, DATA2, DATA3, DATA4, DATA5 };

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".providers."
                + getClass().getSimpleName();
        init(DATABASE_TABLE, COLUMNS, authority);
        // Stored statically, so uri() returns null until this onCreate has run.
        CONTENT_URI = Uri.parse("content://" + authority + "/" + DATABASE_TABLE);
        return super.onCreate();
    }

    public static Uri uri() {
        return CONTENT_URI;
    }

    @Override
    public JSONObject transform(JSONObject obj) throws Exception {
        obj.put("NameInEnglish", obj.getString("continent"));
        return obj;
    }

    @Override
    public boolean migrate(Context context) {
        return migrate(context, uri(), COLUMNS, "countries");
    }

    @Override
    public void delete(Context context) {
        DB.delete(uri());
    }

}
