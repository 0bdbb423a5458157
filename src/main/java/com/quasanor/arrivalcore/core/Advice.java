/*
 * Holds one advice record: title, category, text, location, images, a liked flag and a set of meta
 * fields such as address, phone, opening hours and booking details, all as strings. An Advice is
 * built either from a JSONObject in the shape of guide data or from the current row of a cursor
 * over the advice table. Both constructors read the same keys or column names, so stored rows
 * mirror the JSON shape. The static exists check asks the advice table whether any rows are stored
 * for a category savename, an ISO and the app's current language.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.util.DB;

import org.json.JSONException;
import org.json.JSONObject;

public class Advice {

    /**
     * Every field, including images and liked, is kept as a String. Both constructors fill all of
     * them from the same names, so an object and a stored row with the same content give equal
     * fields.
     */
    private String id;
    private String title;
    private String category;
    private String description;
    private String location;
    private String mapPicture;
    private String savename;
    private String images;
    private String liked;
    private String indexCatSavename;
    private String metaAddress;
    private String metaPhone;
    private String metaWww;
    private String metaOpeninghours;
    private String metaMoreinfo;
    private String metaSubway;
    private String metaTickets;
    private String metaGooglePlaceId;
    private String metaBookUrl;
    private String metaBookType;
    private String theLang;
    private String iso;

    /**
     * Each value is read with getString, which throws JSONException when a key is absent. The
     * object must therefore carry all twenty-two keys, the ten meta ones included, even when their
     * values are empty. Note the renames: description comes from "text", location from "latlon"
     * and images from "arrivalGuideImages".
     */
    public Advice(JSONObject object) throws JSONException {
        this.id = object.getString("_id");
        this.title = object.getString("title");
        this.category = object.getString("category");
        this.images = object.getString("arrivalGuideImages");
        this.description = object.getString("text");
        this.location = object.getString("latlon");
        this.savename = object.getString("savename");
        this.mapPicture = object.getString("mapPicture");
        this.liked = object.getString("liked");

        this.metaAddress = object.getString("metaAddress");
        this.metaPhone = object.getString("metaPhone");
        this.metaWww = object.getString("metaWww");
        this.metaOpeninghours = object.getString("metaOpeninghours");
        this.metaMoreinfo = object.getString("metaMoreinfo");
        this.metaSubway = object.getString("metaSubway");
        this.metaTickets = object.getString("metaTickets");
        this.metaGooglePlaceId = object.getString("metaGooglePlaceId");
        this.metaBookUrl = object.getString("metaBookUrl");
        this.metaBookType = object.getString("metaBookType");

        this.indexCatSavename = object.getString("indexCatSavename");
        this.theLang = object.getString("theLang");

        this.iso = object.getString("iso");
    }
    
    /**
     * Reads the cursor's current row through DB.get with the same column names the JSON
     * constructor uses as keys. The column-to-field renames are the same too: "text" feeds
     * description, "latlon" feeds location and "arrivalGuideImages" feeds images.
     */
    public Advice(Cursor cursor) throws JSONException {
        this.id = DB.get(cursor, "_id");
        this.title = DB.get(cursor, "title");
        this.category = DB.get(cursor, "category");
        this.images = DB.get(cursor, "arrivalGuideImages");
        this.description = DB.get(cursor, "text");
        this.savename = DB.get(cursor, "savename");
        this.location = DB.get(cursor, "latlon");    
        this.mapPicture = DB.get(cursor, "mapPicture");
        this.liked = DB.get(cursor, "liked");
        this.metaAddress = DB.get(cursor, "metaAddress");
        this.metaPhone = DB.get(cursor, "metaPhone");
        this.metaWww = DB.get(cursor, "metaWww");
        this.metaOpeninghours = DB.get(cursor, "metaOpeninghours");
        this.metaMoreinfo = DB.get(cursor, "metaMoreinfo");
        this.metaSubway = DB.get(cursor, "metaSubway");
        this.metaTickets = DB.get(cursor, "metaTickets");
        this.metaGooglePlaceId = DB.get(cursor, "metaGooglePlaceId");
        this.metaBookUrl = DB.get(cursor, "metaBookUrl");
        this.metaBookType = DB.get(cursor, "metaBookType");
        this.indexCatSavename = DB.get(cursor, "indexCatSavename");
        this.theLang = DB.get(cursor, "theLang");
        this.iso = DB.get(cursor, "iso");               
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCategory() {
        return this.category;
    }

    /**
     * Returns the arrivalGuideImages value as the stored text, not as a parsed list.
     */
    public String getImages() {
        return this.images;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The location is the latlon value held as one unparsed string.
     */
    public String getLocation() {
        return this.location;
    }

    public String getMapPicture() {
        return this.mapPicture;
    }

    public String getSavename() {
        return this.savename;
    }

    /**
     * The flag is text, not a boolean; City writes "1" for a liked advice and "0" otherwise.
     */
    public String getLiked() {
        return this.liked;
    }

    public String getMetaAddress() {
        return metaAddress;
    }

    public String getMetaPhone() {
        return metaPhone;
    }

    public String getMetaWww() {
        return metaWww;
    }

    public String getMetaOpeninghours() {
        return metaOpeninghours;
    }

    public String getMetaMoreinfo() {
        return metaMoreinfo;
    }

    public String getMetaSubway() {
        return metaSubway;
    }

    public String getMetaTickets() {
        return metaTickets;
    }

    public String getMetaGooglePlaceId() {
        return metaGooglePlaceId;
    }

    public String getMetaBookUrl() {
        return metaBookUrl;
    }

    public String getMetaBookType() {
        return metaBookType;
    }

    public String getIndexCatSavename() {
        return indexCatSavename;
    }

    public String getTheLang() {
        return theLang;
    }

    public String getIso() {
        return iso;
    }

    /**
     * Reports whether at least one advice row matches a category savename (the indexCatSavename
     * column), the current app language and an ISO. Any exception, including one from the query
     * itself, is sent to Crashlytics and turned into false. A false result therefore means either
     * no rows or a failed lookup.
     */
    public static boolean exists(String categoryid, String ISO){
        boolean exists = true;
        Cursor cursor = null;

        try{
            // The language is not a parameter but is read from App at call time, so the same
            // arguments can give a different answer after the app language changes.
            String code = App.getLang();
            String[] selectionArgs = new String[]{categoryid, code, ISO};
            String selection = String.format("%s = ? and %s = ? and %s = ?", "indexCatSavename", "theLang", "iso");

            cursor = DB.getWhere(AdviceProvider.uri(), selection, selectionArgs);

            if (cursor.getCount() == 0){
                exists = false;
            }
        }catch(Exception e){
            Crashlytics.logException(e);
            return false;
        } finally{
            // The finally block runs on the normal path and on the early return in the catch. The
            // cursor is handed to DB.close either way, even when it is still null because the
            // query failed.
            DB.close(cursor);
        }
        return exists;
    }

}
