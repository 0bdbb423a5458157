/*
 * Connects a LoaderManager cursor query to a SimpleCursorAdapter. The query parameters fixed in
 * the constructor build each CursorLoader, and each finished cursor is swapped into the adapter.
 * Every row is bound by the supplied ViewBinder rather than by column mapping.
 */
package com.quasanor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

public class LoaderAdapter implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private Uri contentUrl;
    private String where;
    private String[] args;
    private String orders;
    private Context context;
    private SimpleCursorAdapter adapter;
    private ViewBinder viewBinder;

    public LoaderAdapter(Context context, int layout, Uri url, String where, String[] args, String orders, ViewBinder viewBinder) {
        this.where = where;
        this.args = args;
        this.context = context;
        this.contentUrl = url;
        this.orders = orders;
        this.viewBinder = viewBinder;
        // Empty from/to arrays disable the built-in column binding, and the adapter starts with no
        // cursor until the loader delivers one.
        this.adapter = new SimpleCursorAdapter(context, layout, null, new String[]{}, new int[]{}, Integer.MIN_VALUE) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // With no binder, rows keep their inflated layout unchanged.
                if (LoaderAdapter.this.viewBinder != null)
                    LoaderAdapter.this.viewBinder.bindView(view, context, cursor);
            }
        };
    }

    public SimpleCursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The Bundle is ignored; the constructor's selection, arguments and sort order are used
        // every time.
        return new CursorLoader(context, contentUrl, null, where, this.args, orders);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads from a cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    public Cursor getCursor() {
        return adapter.getCursor();
    }
}
