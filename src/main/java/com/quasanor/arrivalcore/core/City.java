/*
 * Extends the arrival City model with local storage through the app's content providers: guide
 * rows in the guide table, categories in the category table and advices in the advice table, all
 * keyed by ISO and language. Lists of cities for a theme or a language are fetched from the S3
 * manager and saved as guide rows tagged with a cityType. updateGuide and fetchAndUpdateGuide
 * fetch one city's full guide data, then write its categories, each category's advices and finally
 * the guide row. The second of them deletes old rows first and keeps liked flags. The exists-style
 * methods and cursor getters read these tables back.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends com.quasanor.models.arrival.City {

    /**
     * Values written to the cityType column of guide rows. A downloaded guide uses GUIDE and a
     * per-language list uses GUIDES_IN_LANG, while theme lists store their category id in the same
     * column instead of one of these constants.
     */
    public static final class Types {
        public static final String CITY = "CITY";
        public static final String GUIDE = "GUIDE";
        public static final String SEARCH = "SEARCH";
        public static final String GUIDES_IN_LANG = "GUIDESINLANG";
    }

    private static final String SLIDE_SHOW = "";
    private String iso;

    /**
     * put returns the same JSONObject, so the caller's object is changed: any slideShow content is
     * replaced by an empty array before the model constructor sees it. The ISO is then copied into
     * iso for the queries below.
     */
    public City(JSONObject object) throws JSONException {
        super(object.put("slideShow", new JSONArray()));
        iso = getISO();
    }

    /**
     * Theme guides are saved with the category id as their cityType and the current app language,
     * which is what themeGuidesExists later matches.
     */
    public static void fetchAndSaveThemeGuides(String categoryId) throws Exception {
        List<com.quasanor.models.arrival.City> cities = App.getS3Manager().getThemeGuides(categoryId);
        fetchAndSaveThemeOrLang(cities, categoryId, App.getLang());
    }

    public static void fetchAndSaveGuidesInLang(String lang) throws Exception {
        List<com.quasanor.models.arrival.City> cities = App.getS3Manager().getLanguageGuides(lang);
        fetchAndSaveThemeOrLang(cities, Types.GUIDES_IN_LANG, lang);
    }

    /**
     * Turns each model city into a guide row with a cropped thumbnail URL, the type and the
     * language, then saves all rows in one DB.save call. Every city must have a parent country,
     * since its country code and English name are read from it.
     */
    private static void fetchAndSaveThemeOrLang(List<com.quasanor.models.arrival.City> cities, String type, String lang) throws Exception {
        // The pixel sizes are rounded up before the int cast; for example, a converted width of
        // 157.5 becomes 158.
        int width = (int) Math.ceil(App.dip2px(60));
        int height = (int) Math.ceil(App.dip2px(50));
        String crop = "?width=" + width + "&height=" + height + "&mode=crop";

        JSONArray response = new JSONArray();
        for (com.quasanor.models.arrival.City city : cities) {
            JSONObject obj = new JSONObject();
            obj.put("ISO", city.getISO());
            obj.put("Name", city.getName());
            // The source image URL is cut at its first "?" before the crop parameters are added.
            // For example "a.jpg?x=1" becomes "a.jpg?width=..&height=..&mode=crop". An empty URL
            // is kept as it is.
            obj.put("imgSrc", city.getImage().isEmpty() ? "" : new StringTokenizer(city.getImage(), "?").nextToken() + crop);
            obj.put("CountryCode", city.getParent().getCountryCode());
            obj.put("NameInEnglish", city.getParent().getNameInEnglish());
            obj.put("cityType", type);
            obj.put("theLang", lang);

            response.put(obj);
        }

        DB.save(response, GuideProvider.uri(), GuideProvider.COLUMNS);
    }

    /**
     * Uses the same cityType-and-language query as exists(type, lang), with the theme's category
     * id as the cityType. A failed query is logged and reported as false.
     */
    public static boolean themeGuidesExists(String categoryId, String lang) {
        boolean exists = true;
        Cursor cursor = null;

        try {
            String[] selectionArgs = new String[]{categoryId, lang};
            String selection = String.format("%s = ? and %s = ? ", "cityType", "theLang");

            cursor = DB.getWhere(GuideProvider.uri(), selection, selectionArgs);

            if (cursor.getCount() == 0) {
                exists = false;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        } finally {
            DB.close(cursor);
        }

        return exists;
    }

    public static boolean guidesInLang(String lang) {
        return City.exists(Types.GUIDES_IN_LANG, lang);
    }

    /**
     * The argument is matched against the cityType column, together with the current app language.
     */
    public static boolean exists(String countryCode) {
        return City.exists(countryCode, App.getLang());
    }

    /**
     * Shared lookup for the other exists checks. It returns true only when at least one guide row
     * has both the given cityType and language; no rows or any exception give false.
     */
    public static boolean exists(String type, String lang) {
        boolean exists = true;
        Cursor cursor = null;

        try {
            String[] selectionArgs = new String[]{type, lang};
            String selection = String.format("%s = ? and %s = ? ", "cityType", "theLang");

            cursor = DB.getWhere(GuideProvider.uri(), selection, selectionArgs);

            if (cursor.getCount() == 0) {
                exists = false;
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        } finally {
            DB.close(cursor);
        }

        return exists;
    }

    public static JSONObject getCity(String iso) throws Exception {
        throw new Exception("City not found: ISO: " + iso);
    }

    public static JSONObject getByISO(String iso, String lang) throws Exception {
        return null;
    }

    public static City getCity(String iso, String lang) throws Exception {
        JSONObject object = City.getCity(iso);
        City city = new City(object);
        city.setTheLang(lang);

        com.quasanor.models.arrival.Country country = new com.quasanor.models.arrival.Country();
        country.setCountryCode(object.getString("CountryCode"));
        country.setNameInEnglish(object.getString("NameInEnglish"));

        city.setParent(country);

        return city;
    }

    /**
     * Category.exists uses the app's current language, not this city's theLang.
     */
    public boolean hasCategories() {
        return Category.exists(iso);
    }

    public boolean hasGuides() {
        return Guide.exists(iso);
    }

    /**
     * Uses the language already set on this city; the returned guide object is discarded.
     */
    public void updateGuide() throws Exception {
        updateGuide(getTheLang());
    }

    /**
     * Fetches the guide data for this city and language, saves its categories under this ISO, then
     * saves each category's advices, and last the guide row. Nothing is deleted first, and every
     * advice is saved with liked set to "0", so earlier liked flags are not carried over. The
     * guide row is saved with an empty offline value.
     */
    public JSONObject updateGuide(String lang) throws Exception {

        long start = System.currentTimeMillis();

        System.out.println(String.format("[%s] Fetching new guide information", getISO()));

        JSONObject object = getData(App.getS3Manager(), lang);

        System.out.println(String.format("[%s] >> Data fetch finished at %d ms", getISO(), (System.currentTimeMillis() - start)));

        JSONArray listCategories = object.getJSONObject("guide").getJSONArray("listCategories");

        // Categories are saved before the loop, and each advice then gets its category's savename
        // in indexCatSavename. That column is what later joins advices back to their categories.
        DB.save(listCategories, CategoryProvider.uri(), CategoryProvider.COLUMNS, "ISO", iso, lang);

        for (int i = 0; i < listCategories.length(); i++) {
            JSONObject category = listCategories.getJSONObject(i);
            JSONArray advices = category.getJSONArray("adviceSavename");
            for (int j = 0; j < advices.length(); j++) {
                JSONObject obj = advices.getJSONObject(j);
                obj.put("mapPicture", "");
                obj.put("liked", "0");
                obj.put("indexCatSavename", category.getString("savename"));
                obj.put("iso", iso);

                // getAdviceImages reads the nested arrivalGuideImages structure from the advice.
                // It must run before the next line replaces that key with the flat URL list.
                JSONArray images = getAdviceImages(obj);

                obj.put("arrivalGuideImages", images);
            }

            DB.save(advices, AdviceProvider.uri(), AdviceProvider.COLUMNS, lang);
        }

        System.out.println(String.format("[%s] >> Saving of categories/pois finished at %d ms", getISO(), (System.currentTimeMillis() - start)));

        // The guide object from the fetched data is reshaped into a guide row: title feeds Name,
        // mISO feeds ISO, and cityType is fixed to GUIDE. The parent country's code and English
        // name are also added, so this city needs a parent.
        JSONObject guide = object.getJSONObject("guide");
        guide.put("imgSrc", guide.getString("imgSrc"));
        guide.put("theLang", lang);
        guide.put("Name", guide.getString("title"));
        guide.put("ISO", guide.getString("mISO"));
        guide.put("cityType", City.Types.GUIDE);
        guide.put("NameInEnglish", getParent().getNameInEnglish());
        guide.put("CountryCode", getParent().getCountryCode());
        guide.put("offline", "");

        DB.save(new JSONArray().put(guide), GuideProvider.uri(), GuideProvider.COLUMNS);

        System.out.println(String.format("[%s] Saving guide finished at %d ms. Done!", getISO(), (System.currentTimeMillis() - start)));

        return guide;
    }

    /**
     * Replaces this city's stored guide for one language. It deletes and re-saves the categories,
     * re-saves each category's advices after deleting that category's old rows, and then replaces
     * the GUIDE row, which is marked offline "1". Liked flags of advices that already existed are
     * preserved.
     */
    public JSONObject fetchAndUpdateGuide(String lang) throws Exception {

        long start = System.currentTimeMillis();

        System.out.println(String.format("[%s] Fetching new guide information", getISO()));

        JSONObject object = getData(App.getS3Manager(), lang);

        System.out.println(String.format("[%s] >> Data fetch finished at %d ms", getISO(), (System.currentTimeMillis() - start)));

        JSONArray listCategories = object.getJSONObject("guide").getJSONArray("listCategories");

        String[] argsCat = new String[]{iso, lang};
        String selectionCat = String.format("%s = ? and %s = ? ", "ISO", "theLang");
        DB.delete(CategoryProvider.uri(), selectionCat, argsCat);

        DB.save(listCategories, CategoryProvider.uri(), CategoryProvider.COLUMNS, "ISO", iso, lang);

        // Liked flags are read after the new categories are saved but before any old advices are
        // deleted. The lookup goes through the new category savenames, so only old advices in
        // categories that still exist are found.
        JSONObject liked = getLikedAdvices(lang);

        for (int i = 0; i < listCategories.length(); i++) {
            JSONObject category = listCategories.getJSONObject(i);
            JSONArray advices = category.getJSONArray("adviceSavename");
            for (int j = 0; j < advices.length(); j++) {
                JSONObject obj = advices.getJSONObject(j);
                obj.put("mapPicture", "");
                obj.put("indexCatSavename", category.getString("savename"));
                obj.put("iso", iso);

                // Flags are matched by advice savename; for example, a stored advice "x" with
                // liked "1" keeps "1" when the new data again holds an advice named "x".
                if (liked.has(obj.getString("savename"))) {
                    obj.put("liked", "1");
                } else {
                    obj.put("liked", "0");
                }

                JSONArray images = getAdviceImages(obj);

                obj.put("arrivalGuideImages", images);
            }

            // Old advices are removed per category, matched by category savename, language and
            // ISO, just before that category's new advices are saved.
            String[] args = new String[]{category.getString("savename"), lang, iso};
            String selection = String.format("%s = ? and %s = ? and %s = ?", "indexCatSavename", "theLang", "iso");
            DB.delete(AdviceProvider.uri(), selection, args);

            System.out.println(String.format("[%s] >> Deletion of categories/pois finished at %d ms", getISO(), (System.currentTimeMillis() - start)));

            DB.save(advices, AdviceProvider.uri(), AdviceProvider.COLUMNS, lang);

            System.out.println(String.format("[%s] >> Saving of categories/pois finished at %d ms", getISO(), (System.currentTimeMillis() - start)));
        }

        // Only the GUIDE row for this ISO and language is removed; theme and language list rows
        // for the same city stay.
        String[] args = new String[]{iso, lang, City.Types.GUIDE};
        String selection = String.format("%s = ? and %s = ? and %s = ?", "ISO", "theLang", "cityType");
        DB.delete(GuideProvider.uri(), selection, args);

        System.out.println(String.format("[%s] >> Deleting guide finished at %d ms", getISO(), (System.currentTimeMillis() - start)));

        JSONObject guide = object.getJSONObject("guide");
        guide.put("imgSrc", guide.getString("imgSrc"));
        guide.put("theLang", lang);
        guide.put("Name", guide.getString("title"));
        guide.put("ISO", guide.getString("mISO"));
        guide.put("cityType", City.Types.GUIDE);
        guide.put("NameInEnglish", getParent().getNameInEnglish());
        guide.put("CountryCode", getParent().getCountryCode());
        guide.put("offline", "1");

        DB.save(new JSONArray().put(guide), GuideProvider.uri(), GuideProvider.COLUMNS, lang);

        System.out.println(String.format("[%s] Saving guide finished at %d ms. Done!", getISO(), (System.currentTimeMillis() - start)));

        return guide;
    }

    /**
     * Collects the savenames of this city's stored advices whose liked value is "1", as keys of a
     * JSONObject. Any error is logged and the entries gathered so far are returned.
     */
    private JSONObject getLikedAdvices(String lang) {
        JSONObject liked = new JSONObject();
        Cursor cursor = null;
        try {
            cursor = getAdvices(lang);
            while (cursor.moveToNext()) {
                String savename = DB.get(cursor, "savename");
                String like = DB.get(cursor, "liked");
                if (like.equals("1")) {
                    liked.put(savename, like);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            DB.close(cursor);
        }

        return liked;
    }

    /**
     * Flattens an advice's arrivalGuideImages into a list of URLs. Each image contributes two
     * entries: a 50 by 50 dp crop URL, then the original URL. For example, "p.jpg?v=2" adds
     * "p.jpg?width=W&height=H&mode=crop" and then "p.jpg?v=2". Thumbnails therefore sit at even
     * indexes and full URLs at odd ones. An exception at any point, such as a missing key, ends
     * the loop, and the images gathered so far are returned.
     */
    private JSONArray getAdviceImages(JSONObject obj) {
        int width = (int) Math.ceil(App.dip2px(50));
        int height = (int) Math.ceil(App.dip2px(50));
        String crop = "?width=" + width + "&height=" + height + "&mode=crop";

        JSONArray images = new JSONArray();

        try {
            JSONArray arrivalGuideImages = obj.getJSONArray("arrivalGuideImages");
            System.out.println(arrivalGuideImages);
            for (int i = 0; i < arrivalGuideImages.length(); i++) {
                JSONArray tempImage = arrivalGuideImages.getJSONObject(i).getJSONArray("image");
                for (int j = 0; j < tempImage.length(); j++) {
                    String url = tempImage.getJSONObject(j).getString("content");
                    // The URL is cut at its first "?" so the crop parameters replace any existing
                    // query string.
                    StringTokenizer token = new StringTokenizer(url, "?");
                    images.put(token.nextToken() + crop);
                    images.put(url);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return images;

    }

    public boolean hasGuide() {
        return hasGuide(getTheLang());
    }

    /**
     * True only when a guide row of type GUIDE exists for this city's ISO and the given language.
     * Errors are logged and give false.
     */
    public boolean hasGuide(String lang) {
        boolean exists = true;
        Cursor cursor = null;

        try {
            String[] selectionArgs = new String[]{this.iso, City.Types.GUIDE, lang};
            String selection = "ISO = ? and cityType = ? and theLang = ? ";

            cursor = DB.getWhere(GuideProvider.uri(), selection, selectionArgs);

            if (cursor.getCount() == 0) {
                exists = false;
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

    /**
     * Rows come back ordered by _id; the caller closes the returned cursor.
     */
    public Cursor getCategories(String lang) {
        String[] projection = null;
        String[] selectionArgs = new String[]{iso, lang};
        String selection = String.format("%s = ? and %s = ?", "ISO", "theLang");
        String sorder = "_id";

        return DB.query(CategoryProvider.uri(), projection, selection, selectionArgs, sorder);
    }

    /**
     * Finds this city's advices in one language through its stored categories, by listing the
     * category savenames in an "in" clause. With categories "a" and "b", the selection is
     * "indexCatSavename in (?, ?, ?) and theLang = ? and iso = ?" with the arguments [nothing, a,
     * b, lang, iso]. The caller closes the returned cursor, as getLikedAdvices does.
     */
    public Cursor getAdvices(String lang) {
        Cursor cursor = null;

        // Category savenames are bound as arguments of the "in" list
        List<String> argList = new ArrayList<>();
        // The first argument keeps the "in" list non-empty when no categories are found, since SQL
        // does not accept "in ()". It matches only a category whose savename is literally that
        // word.
        argList.add("nothing");
        String wherein = "?";

        try {
            cursor = getCategories(lang);
            while (cursor.moveToNext()) {
                String savename = DB.get(cursor, "savename");
                wherein += ", ?";
                argList.add(String.valueOf(savename));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            DB.close(cursor);
        }

        // Language and ISO are added after all savenames, so the argument order follows the
        // placeholders in the selection.
        argList.add(lang);
        argList.add(this.getISO());
        String[] selectionArgs = argList.toArray(new String[0]);
        String selection = String.format("%s in (%s) and %s = ? and %s = ?", "indexCatSavename", wherein, "theLang", "iso");

        return DB.getWhere(AdviceProvider.uri(), selection, selectionArgs);
    }

    /**
     * Converts the cursor's current row to a JSONObject, then replaces the text stored under the
     * SLIDE_SHOW key with a parsed JSONArray. A value that is not valid JSON array text makes this
     * throw JSONException.
     */
    public static JSONObject cursorToJSONObject(Cursor cursor) throws JSONException {
        JSONObject object = DB.cursorToJSONObject(cursor);
        object.put(SLIDE_SHOW, new JSONArray(object.getString(SLIDE_SHOW)));
        return object;
    }

    public static City cursorToCity(Cursor cursor) throws JSONException {
        JSONObject object = City.cursorToJSONObject(cursor);
        return new City(object);
    }

    public static Cursor getCityBookablePlace(String cityISO) {
        App.getS3Manager();

        String[] selectionArgs = new String[]{cityISO};
        // Matches advice rows for the given ISO whose metaBookUrl is non-empty, in every language,
        // since no theLang condition is applied.
        String selection = "iso = ? and metaBookUrl != \"\" ";

        return DB.getWhere(AdviceProvider.uri(), selection, selectionArgs);
    }
}
