/*
 * Sets up the category table the same way as the other providers: onCreate derives the authority,
 * passes the table name, COLUMNS and authority to init, and stores the content URI that uri(),
 * migrate and delete read. uri() yields null until this provider's onCreate has run.
 */
package com.quasanor.arrivalguides.providers;

import android.content.Context;
import android.net.Uri;

import com.quasanor.util.AbstractProvider;
import com.quasanor.util.DB;

public class CategoryProvider extends AbstractProvider {

    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String SAVE_NAME = "savename";
    public static final String ARRIVAL_ID = "arrivalId";
    /**
     * This key is upper-case "ISO", while AdviceProvider uses "iso", so code reading both tables
     * must use each class's own constant.
     */
    public static final String ISO = "ISO";
    public static final String THE_LANG = "theLang";
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    public static final String DATABASE_TABLE = "categories_0";
    private static Uri CONTENT_URI;
    public static final String[] COLUMNS = { TITLE, DESCRIPTION, IMAGE, SAVE_NAME,
                            ARRIVAL_ID, ISO, THE_LANG, DATA1, DATA2, DATA3, DATA4, DATA5 };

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
    public boolean migrate(Context context) {
        return migrate(context, uri(), COLUMNS, "categories");
    }

    @Override
    public void delete(Context context) {
        DB.delete(uri());
    }

}
