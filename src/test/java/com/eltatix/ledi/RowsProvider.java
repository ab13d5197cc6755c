package com.eltatix.ledi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the phone's content providers (Robolectric has none): the rows inserted, each column as
 * inserted and any other (such as _id) as the row's number.
 */
public class RowsProvider extends ContentProvider {
	final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Columns are returned in the order asked for; every inserted row becomes one cursor row.
		MatrixCursor c = new MatrixCursor(projection);
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = new Object[projection.length];
			for (int k = 0; k < row.length; k++)
				row[k] = rows.get(i).containsKey(projection[k]) ? rows.get(i).get(projection[k]) : (Object) (i + 1);
			c.addRow(row);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		// Stored as a copy, so later changes to the caller's values do not alter the row.
		rows.add(new ContentValues(v));
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] a) {
		// Rows are never removed or changed; both report 0 rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues v, String s, String[] a) {
		return 0;
	}
}
