/*
 * Migrates six content providers in a fixed order and, at the first one that reports failure,
 * deletes the data of all six. It also copies each file ending in sqlite from the app's database
 * directory to a folder under the public Downloads directory. A minimal helper opens a named
 * database and reads whole tables from it.
 */
package com.quasanor.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.quasanor.arrivalguides.providers.AdviceProvider;
import com.quasanor.arrivalguides.providers.CategoryProvider;
import com.quasanor.arrivalguides.providers.ContinentProvider;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.FeedbackProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;

import java.io.File;
import java.io.IOException;

public class Migration {

	public static SQLite getSQLite(String db_name, Context context) {
		return new SQLite(context, db_name);
	}

	public static void migrate(Context context) {
		System.out.println("Start Migration---------------------------");

		// Providers migrate in this order. A failure at any point also deletes the providers
		// already migrated, since delete runs over the full list.
		AbstractProvider[] providers = { new AdviceProvider(),new CategoryProvider(),new ContinentProvider(),new FeedbackProvider(),new CountryProvider(),new GuideProvider() };
		for (AbstractProvider abstractProvider : providers) {
			boolean didMigrate = abstractProvider.migrate(context);
			// if any of the migrations fails, clean up all providers
			if (!didMigrate) {
				Migration.delete(context);
				return;
			}
		}

		System.out.println("Migration Done-----------------------------");
	}

	public static void delete(Context context) {
		System.out.println("Migration failed cleaning everything-------");

		AbstractProvider[] providers = { new AdviceProvider(),new CategoryProvider(),new ContinentProvider(),new FeedbackProvider(),new CountryProvider(),new GuideProvider() };
		for (AbstractProvider abstractProvider : providers) {
			abstractProvider.delete(context);
		}

		System.out.println("Cleaning done------------------------------");
	}

	public static void backup(Context context,String backup_dir) {
		// Only this path's parent directory is used, so every matching file in the app's database
		// directory is copied.
		File databasePath = context.getDatabasePath("ABC123");
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		
		
		String[] list = new File(databasePath.getParent()).list();
		for (String name : list) {
			// The suffix check has no dot: "guides.sqlite" is copied, while
			// "guides.sqlite-journal" is skipped.
			if(!name.endsWith("sqlite")){
				continue;
			}
			try {
				File outFile = new File(new File(file, backup_dir), name);
				outFile.getParentFile().mkdirs();
				String fromFile = databasePath.getParent() + "/" + name;
				Utils.copyFile(fromFile, outFile.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static class SQLite extends SQLiteOpenHelper {
		public SQLite(Context context, String db_name) {
			// Version 1 with empty onCreate and onUpgrade means no schema is ever built here.
			super(context, db_name, null, 1);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Returns every row and column. The cursor needs the database open, so the caller closes
		 * the cursor before closing this helper.
		 */
		public Cursor getTable(String table) throws Exception {
			SQLiteDatabase writableDatabase = null;
			try {
				writableDatabase = this.getWritableDatabase();
				return writableDatabase.query(table, null, null, null, null, null, null);
			} catch (Exception e) {
				close(writableDatabase);
				throw e;
			}
		}

		/**
		 * If getWritableDatabase failed, s is null, and the resulting NullPointerException is
		 * swallowed here too.
		 */
		private void close(SQLiteDatabase s) {
			try {
				s.close();
			} catch (Exception e2) {
			}

		}

		public static void close(SQLite sqlite) {
			try {
				sqlite.close();
			} catch (Exception e2) {
			}
		}
	}
}
