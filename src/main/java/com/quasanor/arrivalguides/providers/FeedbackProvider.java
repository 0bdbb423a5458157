/*
 * Serves the feedback table, which has one text column plus five generic data columns. onCreate
 * derives the authority, passes it with the table name and columns to init, and stores the URI
 * used by uri(), migrate and delete.
 */
package com.quasanor.arrivalguides.providers;

import android.content.Context;
import android.net.Uri;

import com.quasanor.util.AbstractProvider;
import com.quasanor.util.DB;

public class FeedbackProvider extends AbstractProvider {

    /**
     * The constant's name differs from its key: rows store the description under "text".
     */
    public static final String DESCRIPTION = "text";
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    public static final String DATABASE_TABLE = "feedback_0";
    private static Uri CONTENT_URI;
    public static final String[] COLUMNS = { DESCRIPTION, DATA1, DATA2, DATA3, DATA4, DATA5 };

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
        return migrate(context, uri(), COLUMNS, "feedback");
    }

    @Override
    public void delete(Context context) {
        DB.delete(uri());
    }

}
