package com.quasanor.util;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One cursor over all rows of the given cursors (which share their columns), ordered by the text
 * of one column. Rows keep the order of the cursors when that text is equal.
 */
public class SortCursor extends AbstractCursor {
	private Cursor[] cursors;
	private String column;
	private List<Row> rows;
	private Cursor current;

	private static class Row {
		Cursor cursor;
		int position;
		String key;
	}

	public SortCursor(Cursor[] cursors, String column) {
		this.cursors = cursors;
		this.column = column;
		sort();
	}

	private void sort() {
		rows = new ArrayList<Row>();
		for (Cursor c : cursors) {
			int index = c.getColumnIndex(column);
			for (int i = 0; c.moveToPosition(i); i++) {
				Row row = new Row();
				row.cursor = c;
				row.position = i;
				row.key = c.getString(index);
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				if (a.key == null) {
					return b.key == null ? 0 : -1;
				}
				if (b.key == null) {
					return 1;
				}
				return a.key.compareTo(b.key);
			}
		});
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		Row row = rows.get(newPosition);
		current = row.cursor;
		return current.moveToPosition(row.position);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return cursors[0].getColumnNames();
	}

	@Override
	public String getString(int column) {
		return current.getString(column);
	}

	@Override
	public short getShort(int column) {
		return current.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return current.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return current.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return current.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return current.getDouble(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return current.getBlob(column);
	}

	@Override
	public int getType(int column) {
		return current.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return current.isNull(column);
	}

	/**
	 * Observers watch the given cursors, so a change of their data reaches an adapter, which then
	 * calls requery.
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		for (Cursor c : cursors) {
			c.registerContentObserver(observer);
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		for (Cursor c : cursors) {
			c.unregisterContentObserver(observer);
		}
	}

	@Override
	public boolean requery() {
		for (Cursor c : cursors) {
			if (!c.requery()) {
				return false;
			}
		}
		sort();
		// sort() left the inner cursors past their ends, so the next move must set them again
		mPos = -1;
		return super.requery();
	}

	@Override
	public void close() {
		super.close();
		for (Cursor c : cursors) {
			c.close();
		}
	}
}
