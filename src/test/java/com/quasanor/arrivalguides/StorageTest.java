/*
 * Runs FeedbackProvider rows through the DB helpers (save, insert, query, update and delete) and
 * counts change notifications with an observer on the provider URI.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.quasanor.arrivalguides.providers.FeedbackProvider;
import com.quasanor.util.DB;

import org.junit.Test;
import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

public class StorageTest extends AppTest {

	@Test
	public void providerStoresQueriesUpdatesDeletesAndNotifies() throws Exception {
		Uri uri = FeedbackProvider.uri();
		final int[] changes = { 0 };
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		DB.save(new JSONArray("[{text: a, data1: '1'}, {text: b, data9: x}]"), uri, FeedbackProvider.COLUMNS);
		// insert returns the provider URI with a path segment appended.
		assertTrue(DB.insert(uri, DB.jsonToContentValues(new JSONArray("[{text: c}]").getJSONObject(0))).toString().startsWith(uri + "/"));
		Cursor c = DB.getWhere(uri, "text", "b");
		assertEquals(uri, c.getNotificationUri());
		// Row b was saved without data1, so that column reads back as an empty string.
		assertEquals("", DB.cursorToJSONArray(c).getJSONObject(0).getString("data1"));
		c.close();
		assertEquals(1, DB.update(uri, "data1", "2", "text = ?", new String[] { "b" }));
		assertEquals(2, DB.delete(uri, "text != ?", new String[] { "b" }));
		c = DB.getWhere(uri);
		JSONArray rows = DB.cursorToJSONArray(c);
		c.close();
		assertEquals(1, rows.length());
		assertEquals("2", rows.getJSONObject(0).getString("data1"));
		// The save accounts for two of the five notifications; insert, update and delete account
		// for one each.
		assertEquals(5, changes[0]);
	}
}
