/*
 * Static helpers shared across the app: a pluggable UI-thread runner, analytics forwarding, MD5
 * hex hashing and reading remote URLs into strings. The runner and the analytics sink are static
 * fields that must be set through their setters before use. runOnUiThread has no guard when no
 * runner is set, while the analytics calls swallow any failure.
 */
package com.quasanor.util;

import com.quasanor.api.analytics.GoogAnalytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Helper {
    public static boolean ENABLE_TESTING = false;
    private static UiRunner uiRunner;
    private static GoogAnalytics ga;

    /**
     * Implemented outside this class to post a Runnable to the UI thread; runOnUiThread forwards
     * to it.
     */
    public interface UiRunner{
        public void run(Runnable r);
    }

    public static void setUiRunner(UiRunner runner){
        uiRunner = runner;
    }

    /**
     * Requires setUiRunner first; with no runner set, this call throws a NullPointerException.
     */
    public static void runOnUiThread(Runnable r){
        uiRunner.run(r);
    }

    public static void setGa(GoogAnalytics googAnalytics){
        Helper.ga = googAnalytics;
    }

    public static void sendAnalytics(String action, String actionType, long actionValue){
        // Any exception, including one from an unset tracker, is dropped, so analytics never
        // interrupts the caller.
        try{
            ga.sendAnalytics("", action, actionType, actionValue);
        }catch (Exception e){}
    }

    public static void sendAnalytics(String category, String action, String actionType, long actionValue){
        try{
            ga.sendAnalytics("", action, actionType, actionValue);
        }catch (Exception e){}
    }

    private Helper() {
        // do nothing;
    }

    public static String md5(String s) throws Exception {
        // Any 32-character input, the length of an MD5 hex digest, is returned as is, so hashing
        // an already hashed value leaves it unchanged.
        if(s.length() == 32) return s;
        byte[] bytesMail = s.getBytes();
        String ret;
        byte[] bytesHash;
        try {
            bytesHash = MessageDigest.getInstance("MD5").digest(bytesMail);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytesHash.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the low two. For
                // example, byte 0x0A gives "10a" and then "0a", so the result is always 32
                // lowercase hex characters.
                sb.append(Integer.toString((bytesHash[i] & 0xFF) + 0x100, 16).substring(1));
            }
            ret = sb.toString();
            bytesMail = null;
            bytesHash = null;
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public static String encode64(byte[] bytesHash){
        return null;

    }

    public static byte[] decode64(String bytesStrHash) throws IOException {
        return null;
    }

    /**
     * Reads the whole response of the url, trying fallbackURL when the first one cannot be opened.
     */
    public static String getJsonStrRemote(String url, String fallbackURL) throws IOException {
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
        } catch (IOException ie) {
            // The fallback is tried only when it is non-null and non-empty; otherwise the first
            // failure is rethrown.
            if (fallbackURL == null) {
                throw ie;
            }
            if (fallbackURL.length() < 1) {
                throw ie;
            }
            try {
                br = new BufferedReader(new InputStreamReader(new URL(fallbackURL).openStream()));
            } catch (IOException io) {
                throw io;
            }
        }
        try {
            String json = "";
            String tmp = "";
            while ((tmp = br.readLine()) != null) {
                // Lines are joined without separators, so lines {"a": and 1} become {"a":1}; JSON
                // survives, but line breaks are lost.
                json += tmp;
            }
            return json;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when reading fails after the stream was opened; the error is printed and
        // null is returned.
        return null;
    }

    public static boolean urlCacheHit(String url) throws IOException, FileNotFoundException {
        URL u = new URL(url);
        URLConnection urlConnection = u.openConnection();
        String cacheHeader = urlConnection.getHeaderField("X-Cache");
        // getHeaderField connects implicitly, and the result is true only if the X-Cache header
        // contains "Hit" with that exact case.
        return cacheHeader != null && cacheHeader.indexOf("Hit") != -1;
    }

    /**
     * @return json string from the url
     */
    public static String getJsonStr(String url, JSONObject params) throws IOException, FileNotFoundException {
        Reader reader = null;
        StringBuffer json = new StringBuffer();
        try {
            reader = new InputStreamReader(new URL(url).openStream());
            int intValueOfChar;
            // Reads in chunks of 4096 chars and appends only the count actually read.
            char[] targetArray = new char[1024 * 4];
            while ((intValueOfChar = reader.read(targetArray)) != -1) {
                json.append(targetArray, 0, intValueOfChar);
            }
        } catch (UnknownHostException e) {
            // An unknown host is reported as a connectivity message; other IO errors propagate
            // unchanged.
            throw new IOException("Not connected to the Internet\nCheck Internet connection and try again");
        } finally {
            if (reader != null) reader.close();
        }
        return json.toString();
    }

}
