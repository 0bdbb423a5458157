/*
 * Callback contract for filling a row view from a cursor's current row.
 */
package com.quasanor.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

public interface ViewBinder {
	public void bindView(View view, Context context, Cursor c);
}
