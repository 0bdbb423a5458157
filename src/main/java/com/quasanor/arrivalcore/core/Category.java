/*
 * Represents a category row, holding its id, title, description, image, savename, arrival id, ISO
 * and language as strings. A Category is built from a JSONObject or from the current row of a
 * cursor over the category table. The static exists check reports whether any category is stored
 * for an ISO in the app's current language. fetchAndSaveThemeCategories gets the theme category
 * map from the app's S3 manager and stores it in the same table under the THEME_CATEGORIES ISO, so
 * exists(THEME_CATEGORIES) can later tell whether that fetch was saved.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.util.DB;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    /**
     * Written into the ISO column of theme categories, so they share the category table with
     * per-guide categories but never match a real ISO in queries.
     */
    public static final String THEME_CATEGORIES = "THEME_CATEGORIES";

    private String id;
    private String title;
    private String description;
    private String image;
    private String savename;
    private String arrivalId;
    private String ISO;
    private String theLang;

    /**
     * getString throws JSONException for any missing key, so all eight keys must be present, ISO
     * and theLang included.
     */
    public Category(JSONObject object) throws JSONException {
        this.id = object.getString("_id");
        this.title = object.getString("title");
        this.description = object.getString("description");
        this.image = object.getString("image");
        this.savename = object.getString("savename");
        this.arrivalId = object.getString("arrivalId");
        this.ISO = object.getString("ISO");
        this.theLang = object.getString("theLang");
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 fails. The
     * cursor must therefore include all eight columns and be positioned on a row.
     */
    public Category(Cursor cursor) throws JSONException {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        this.image = cursor.getString(cursor.getColumnIndex("image"));
        this.savename = cursor.getString(cursor.getColumnIndex("savename"));
        this.arrivalId = cursor.getString(cursor.getColumnIndex("arrivalId"));
        this.ISO = cursor.getString(cursor.getColumnIndex("ISO"));
        this.theLang = cursor.getString(cursor.getColumnIndex("theLang"));

    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getImage() {
        return this.image;
    }

    public String getSavename() {
        return this.savename;
    }

    public String getArrivalId() {
        return this.arrivalId;
    }

    public String getISO() {
        return this.ISO;
    }

    public String getTheLang() {
        return this.theLang;
    }

    /**
     * The exists flag is never changed after it is set. The method returns false when no rows
     * match or when the query throws, logging the exception, and true otherwise.
     */
    public static boolean exists(String iso) {
        boolean exists = true;
        Cursor cursor = null;

        try {
            String code = App.getLang();

            String[] selectionArgs = new String[]{iso, code};
            String selection = "ISO = ? and theLang = ? ";

            cursor = DB.getWhere(CategoryProvider.uri(), selection, selectionArgs);

            if (cursor.getCount() == 0) {
                return false;
            } else {
                System.out.println("Categories cached!");
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        } finally {
            DB.close(cursor);
        }
        return exists;
    }

    public static void fetchAndSaveThemeCategories() {
        try {
            // The map's keys become each category's savename and its values the title. Image,
            // arrivalId and description are written as empty strings.
            Map<String, String> categories = App.getS3Manager().getThemeCategories();

            Set<String> ids = categories.keySet();
            JSONArray response = new JSONArray();
            for (String id : ids) {
                JSONObject obj = new JSONObject();
                obj.put("ISO", THEME_CATEGORIES);
                obj.put("title", categories.get(id));
                obj.put("savename", id);
                obj.put("image", "");
                obj.put("arrivalId", "");
                obj.put("description", "");
                response.put(obj);
            }

            // theLang is not put on each object; the current app language is passed to DB.save
            // with the array instead. Exceptions are only printed, so a caller cannot tell a
            // failed fetch from a successful one.
            DB.save(response, CategoryProvider.uri(), CategoryProvider.COLUMNS, App.getLang());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
