/*
 * Declares the advice table's column keys and plugs them into the shared provider base at startup.
 * onCreate builds the provider's authority from the app package and the class name. It passes the
 * table name, COLUMNS and that authority to init, then records the content URI that uri() serves
 * to migrate, delete and outside callers. The URI exists only once Android has created this
 * provider, so uri() returns null before that.
 */
package com.quasanor.arrivalguides.providers;

import android.content.Context;
import android.net.Uri;

import com.quasanor.util.AbstractProvider;
import com.quasanor.util.DB;

public class AdviceProvider extends AbstractProvider {

    public static final String TITLE = "title";
    public static final String CATEGORY = "category";
    public static final String IMAGES = "arrivalGuideImages";
    public static final String DESCRIPTION = "text";
    public static final String LOCATION = "latlon";
    public static final String MAP_PICTURE = "mapPicture";
    public static final String SAVE_NAME = "savename";
    public static final String LIKED = "liked";

    public static final String META_ADDRESS = "metaAddress";
    public static final String META_PHONE = "metaPhone";
    public static final String META_WWW = "metaWww";
    public static final String META_OPENING_HOURS = "metaOpeninghours";
    public static final String META_MORE_INFO = "metaMoreinfo";
    public static final String META_SUBWAY = "metaSubway";
    public static final String META_TICKETS = "metaTickets";
    public static final String META_GOOGLE_PLACE_ID = "metaGooglePlaceId";
    public static final String META_BOOK_TYPE = "metaBookType";
    public static final String META_BOOK_URL = "metaBookUrl";
    public static final String INDEX_CAT_SAVE_NAME = "indexCatSavename";

    public static final String THE_LANG = "theLang";
    public static final String ISO = "iso";
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

    public static final String DATABASE_TABLE = "advices_0";
    private static Uri CONTENT_URI;
    /**
     * Collects the keys declared above; a new key only reaches init and migrate if it is also
     * added to this array.
     */
    public static final String[] COLUMNS = { TITLE, CATEGORY, IMAGES, DESCRIPTION, LOCATION, MAP_PICTURE, SAVE_NAME, LIKED,
                        META_ADDRESS, META_PHONE, META_WWW, META_OPENING_HOURS, META_MORE_INFO, META_SUBWAY, META_TICKETS,
                        META_GOOGLE_PLACE_ID, META_BOOK_TYPE, META_BOOK_URL, INDEX_CAT_SAVE_NAME,
                        THE_LANG, ISO, DATA1, DATA2, DATA3, DATA4, DATA5 };

    @Override
    public boolean onCreate() {
        // For a package named app.pkg this yields app.pkg.providers.AdviceProvider, which has to
        // be the authority declared for this provider for content resolvers to reach the URI built
        // below.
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
        return migrate(context, uri(), COLUMNS, "advices");
    }

    @Override
    public void delete(Context context) {
        DB.delete(uri());
    }

}
