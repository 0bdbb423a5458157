package com.quasanor.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Base of the app's content providers: one table of text columns (plus _id) in its own database
 * file, named after the table, served at content://authority/table.
 */
public abstract class AbstractProvider extends ContentProvider {
	private String table;
	private String[] columns;
	private Uri uri;
	private SQLiteOpenHelper helper;

	protected void init(String table, String[] columns, String authority) {
		this.table = table;
		this.columns = columns;
		this.uri = Uri.parse("content://" + authority + "/" + table);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), table + ".sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder("CREATE TABLE \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String column : columns) {
					sql.append(", \"").append(column).append("\" TEXT");
				}
				db.execSQL(sql.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), this.uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + this.uri.getAuthority() + "." + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(this.uri, null);
		return ContentUris.withAppendedId(this.uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(this.uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(this.uri, null);
		return count;
	}

	/**
	 * Turns a row of the old database into a row of this provider; unchanged unless overridden.
	 */
	public JSONObject transform(JSONObject obj) throws Exception {
		return obj;
	}

	/**
	 * Copies every row of table oldTable in the old database oldTable.sqlite into uri. Works
	 * through the content resolver, so it needs no attached instance. True when there is nothing
	 * to copy.
	 */
	protected boolean migrate(Context context, Uri uri, String[] columns, String oldTable) {
		String name = oldTable + ".sqlite";
		if (!context.getDatabasePath(name).exists()) {
			return true;
		}
		Migration.SQLite sqlite = Migration.getSQLite(name, context);
		Cursor c = null;
		try {
			c = sqlite.getTable(oldTable);
			while (c.moveToNext()) {
				JSONObject obj = transform(DB.cursorToJSONObject(c));
				DB.insert(uri, DB.jsonToContentValues(obj, columns));
			}
			System.out.println("Migrated " + oldTable + " -> " + uri);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DB.close(c);
			Migration.SQLite.close(sqlite);
		}
	}

	public abstract boolean migrate(Context context);

	public abstract void delete(Context context);
}
