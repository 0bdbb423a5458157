/*
 * Stores the full searchable city list in the guide provider as rows of cityType "SEARCH", and
 * queries those rows by language, name, ISO or country code. fetchAndSave runs only when no SEARCH
 * rows exist yet for the current guide language. Every query filters on that language, read from
 * the S3 manager at call time, so after a language change both the check and the queries see a
 * different set of rows. Returned cursors belong to the caller, who must close them.
 */
package com.quasanor.arrivalcore.core;

import android.database.Cursor;

import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.arrivalguides.App;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.util.DB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

    public class SearchCity {

        public static Cursor getSearchCities(){

            ArrivalS3Manager s3 = App.getS3Manager();
            String[] conditions =  new String[] {"SEARCH",s3.getLangForLanguageGuide()};
            String whereString = "cityType = ? and theLang = ? " ;
            return DB.getWhere(GuideProvider.uri(), whereString, conditions);
        }

        public static Cursor getByName(final String cityName){

            ArrivalS3Manager s3 = App.getS3Manager();
            // Values follow the placeholder order: name, type, language.
            String[] conditions =  new String[] {cityName,"SEARCH",s3.getLangForLanguageGuide()};
            String whereString = "Name = ? and cityType = ? and theLang = ?";
            return DB.getWhere(GuideProvider.uri(), whereString, conditions);
        }

        /**
         * Only the first call for a language fetches anything; later calls return at once, and
         * rows already saved are never refreshed here.
         */
        public static void fetchAndSave() throws Exception {

            if(!hasSearchCities()){

                long start = System.currentTimeMillis();
                ArrivalS3Manager s3 = App.getS3Manager();
                System.out.println("SearchCity 1");
                List<com.quasanor.models.arrival.City> list  = s3.getCityList();
                System.out.println("SearchCity 2");
                JSONArray array = new JSONArray();
                for(com.quasanor.models.arrival.City city:list){

                        System.out.println("SearchCity 13 ");

                        JSONObject object = new JSONObject();
                        object.put("ISO",city.getISO());
                        object.put("Name",city.getName());
                        // Every city needs a non-null parent. Its English name and country code
                        // are what getCitiesByCountryCode and Guide.getCountry later read.
                        object.put("NameInEnglish",city.getParent().getNameInEnglish());
                        object.put("CountryCode",city.getParent().getCountryCode());
                        object.put("theLang",s3.getLangForLanguageGuide());
                        object.put("imgSrc",city.getImage());
                        object.put("cityType","SEARCH");

                        // coordinates
                        JSONArray coords = new JSONArray();
                        coords.put(city.getLatitude());
                        coords.put(city.getLongitude());
                        // Stored as a two-element JSON array, latitude first and then longitude.
                        object.put("latlon", coords);

                        array.put(object);
                }

                long stop = System.currentTimeMillis();
                // Measured before DB.save, so the printed time excludes writing.
                System.out.println(String.format("[LOL] Fetching and caching all cities took %d ms",(stop-start)));

                DB.save(array, GuideProvider.uri(), GuideProvider.COLUMNS);
            }
            }

        /**
         * Any exception, including a null cursor, counts as no stored cities, so fetchAndSave will
         * fetch.
         */
        private static boolean hasSearchCities(){

            boolean exists = false;

            Cursor cursor = null;
            try{

                cursor = getSearchCities();
                exists = cursor.getCount()!=0;

            }catch(Exception e){

                exists = false;

            }finally{

                DB.close(cursor);
            }

            return exists;
        }

        public static Cursor getByISO(final String cityISO){

            ArrivalS3Manager s3 = App.getS3Manager();

            // Values follow the placeholder order: ISO, type, language.
            String[] conditions =  new String[] {cityISO,"SEARCH",s3.getLangForLanguageGuide()};
            String whereString = "ISO = ? and cityType = ? and theLang = ?";
            return DB.getWhere(GuideProvider.uri(), whereString, conditions);
        }

        /**
         * When the fallback is taken, callers receive every search city in the language and cannot
         * tell from the cursor which case applied.
         */
        public static Cursor getCitiesByCountryCode(final String countryCode){

            ArrivalS3Manager s3 = App.getS3Manager();
            String[] conditions =  new String[] {"SEARCH",s3.getLangForLanguageGuide(),countryCode};
            String whereString = "cityType = ? and theLang = ? and CountryCode = ? " ;
            Cursor cursor = DB.getWhere(GuideProvider.uri(), whereString, conditions);
            // fall back to all search cities when the country has none
            if(cursor==null || !(cursor.getCount()>0))
            {
                // The empty first cursor is closed before the variable is reassigned, so it is not
                // left open.
                DB.close(cursor);
                conditions =  new String[] {"SEARCH",s3.getLangForLanguageGuide()};
                whereString = "cityType = ? and theLang = ? " ;
                cursor = DB.getWhere(GuideProvider.uri(), whereString, conditions);
            }

            return cursor;
        }

    }
