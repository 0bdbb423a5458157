/*
 * Holds one process-wide singleton that reaches content providers through a context set by init or
 * setContext, and exposes static helpers over it. Every static query, insert, update and delete
 * goes through that single instance, so a context must be set before any of them runs. The save
 * overloads turn JSON arrays into ContentValues one row at a time, optionally stamping a reference
 * field and a theLang value into each. The cursor helpers turn rows back into JSON objects and
 * arrays.
 */
package com.quasanor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB {
	/**
	 * Created eagerly. Its only state is the context, which init and setContext replace.
	 */
	private static DB instance = new DB();

	private Context context;

	private DB(){}

	public static DB getInstance(){
		return instance;

	}

	public void init(Context contex){
		this.context = contex;
	}

	public Context getContext(){
		return context;
	}

	public ContentResolver getContentResolver(){
		return context.getContentResolver();
	}

	public static Uri insert(Uri url, ContentValues values){
		return instance.getContentResolver().insert(url, values);

	}

	public static Cursor query(Uri uri, String[] projection, String where, String[] whereargs, String orderBy){

		return instance.getContentResolver().query(uri, projection, where, whereargs, orderBy);
	}
	/**
	 * Swallows every exception, including one from a null cursor, so it can be called on a cursor
	 * that was never opened.
	 */
	public static void close(Cursor c){
		try{
			c.close();
		}catch(Exception e){}
	}
	public static Cursor query(Uri uri){
		return query(uri,null,null, null,null);

	}
	/**
	 * Copies only the listed keys, each as a string, and stores a missing key as "" rather than
	 * leaving it out. Example: args {"Name","ISO"} with feed {"Name":"Oslo"} gives Name=Oslo and
	 * ISO="".
	 */
	public static ContentValues jsonToContentValues(JSONObject feed, String[] args) throws JSONException{
		ContentValues values = new ContentValues();
		for(String a:args){
			try{
				values.put(a, feed.getString(a));
			}catch(Exception e){
				values.put(a, "");
			}
		}
		return values;
	}
	/**
	 * Inserts one row per array element. When refField is not null, it is written into each JSON
	 * object before conversion, so it is stored only if args also lists it. The objects in
	 * jsonArray are changed in place.
	 */
	public static void save(JSONArray jsonArray, Uri uri, String[]args, String refField, String refValue) throws JSONException{
		for(int i=0; i<jsonArray.length();i++){
			JSONObject feed = jsonArray.getJSONObject(i);
			if(refField!=null)
				feed.put(refField, refValue);

			ContentValues values = jsonToContentValues(feed,args);

			insert(uri, values);
		}
	}

	/**
	 * Adds a language stamp and no reference field.
	 */
	public static void save(JSONArray jsonArray, Uri uri, String[]args, String theLang) throws JSONException{
		save(jsonArray, uri, args, null, null, theLang);
	}
	/**
	 * Inserts each element's listed keys without a reference field or language.
	 */
	public static void save(JSONArray jsonArray, Uri uri, String[]args) throws JSONException{
		save(jsonArray, uri, args, null, null);
	}
	/**
	 * Always writes theLang into each object in place, but it reaches the row only when args
	 * contains "theLang".
	 */
	public static void save(JSONArray jsonArray, Uri uri, String[]args, String refField, String refValue, String theLang) throws JSONException{
		for(int i=0; i<jsonArray.length();i++){
			JSONObject feed = jsonArray.getJSONObject(i);
			if(refField!=null)
				feed.put(refField, refValue);
			feed.put("theLang", theLang);
			ContentValues values = jsonToContentValues(feed,args);
			insert(uri, values);
		}
	}
	/**
	 * Uses every column of the cursor.
	 */
	public static JSONObject cursorToJSONObject(Cursor cursor) throws JSONException{
		return cursorToJSONObject(cursor, cursor.getColumnNames());
	}
	public static JSONObject cursorToJSONObject(Cursor cursor, String[] columns) throws JSONException{
		JSONObject obj = new JSONObject();
		for(int i=0;i < columns.length;i++){
			obj.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));

		}

		return obj;


	}
	public static JSONArray cursorToJSONArray(Cursor cursor) throws JSONException{
		return cursorToJSONArray(cursor, Integer.MAX_VALUE);
	}
	/**
	 * Starts from the cursor's current position, and a fresh cursor starts before its first row.
	 * The move happens before the limit test, so the cursor ends one row past the last row read.
	 * Example: limit 2 on 5 rows returns rows 1 and 2 and leaves the cursor on row 3.
	 */
	public static JSONArray cursorToJSONArray(Cursor cursor, int limit) throws JSONException{
		JSONArray arr = new JSONArray();
		String[] columns = cursor.getColumnNames();
		while(cursor.moveToNext() && limit > 0){
			arr.put(cursorToJSONObject(cursor, columns));
			limit--;
		}
		return arr;
	}
	public void setContext(Context c) {
		context = c;
	}

	public static int update(Uri uri, ContentValues contentValues) {

		return instance.getContentResolver().update(uri, contentValues, null, null);
	}
	public static int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

		return instance.getContentResolver().update(uri, contentValues, selection, selectionArgs);
	}
	public static int update(Uri uri,String key, String value,String selection, String[] selectionArgs) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		return	update(uri,  values, selection, selectionArgs) ;
	}
	/**
	 * Copies every key of feed as a string. An empty object gives empty values, because names()
	 * returns null for it.
	 */
	public static ContentValues jsonToContentValues(JSONObject feed) throws JSONException{
		ContentValues values = new ContentValues();
		JSONArray keys = feed.names();
		for(int i=0;keys != null && i<keys.length();i++){
			String key = keys.getString(i);
			values.put(key, feed.getString(key));
		}
		return values;
	}
	/**
	 * field is joined into the SQL text while value is bound as an argument, so field must be a
	 * column name.
	 */
	public static Cursor getWhere(Uri uri, String field, String value) {
		String[] whereargs = {value};
		return query(uri, null, field+" = ? " , whereargs, null);
	}
	public static Cursor getWhere(Uri uri, String where, String[] whereargs,String orderBy) {
		return query(uri, null, where, whereargs, orderBy);


	}
	public static Cursor getWhere(Uri uri, String where, String[] whereargs) {
		return query(uri, null, where, whereargs,null);


	}
	/**
	 * Matches both field and theLang, binding value and theLang in that order.
	 */
	public static Cursor getWhere(Uri uri, String field, String value, String theLang) {
		String[] whereargs = {value, theLang};
		return query(uri, null, field+" = ? and theLang = ? " , whereargs, null);
	}
	public static Cursor getWhere(Uri uri) {
		String[] whereargs = {};
		return query(uri, null, null , whereargs, null);
	}
	/**
	 * Deletes rows whose id column equals the decimal string of id.
	 */
	public static int delete(Uri uri, long id){
		String[] whereargs = {"" + id};

		return instance.getContentResolver().delete(uri, "id=?", whereargs);
	}

	/**
	 * Passes no selection and no arguments to the provider.
	 */
	public static int delete(Uri uri){
		return delete(uri,null,null);
	}
	public static int delete(Uri uri,String where, String[] whereargs){

		return instance.getContentResolver().delete(uri, where, whereargs);
	}
	/**
	 * Reads the named column of the cursor's current row as a string.
	 */
	public static String get(Cursor c, String field){
		return c.getString(c.getColumnIndex(field));
	}
	/**
	 * Prints every row for uri to stdout as a JSON array, then closes the cursor.
	 */
	public static void echo(Uri uri) throws JSONException{
		Cursor c = getWhere(uri);
		System.out.println(uri+"\n" + cursorToJSONArray(c));
		c.close();
	}

}
