// Stand-in for the ad library's missing com.mad.provider.MadProvider: the ContentProvider behind
// unnamed.MadContract. Stores the rows of its five script tables (_id, version, blob, timestamp,
// updated) in an SQLite file; content://AUTHORITY/<table> is queried, inserted and updated.
package com.mad.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class MadProvider extends ContentProvider {
	public static final String AUTHORITY = "com.obnevo.mad";
	private static final List<String> TABLES = Arrays.asList("ormma", "ormma_bridge", "mraid", "builder", "event_reporter");
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "mad.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : TABLES) {
					db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " version TEXT, blob TEXT, timestamp INTEGER, updated INTEGER)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
		return true;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!TABLES.contains(table)) throw new IllegalArgumentException("Unknown uri " + uri);
		return table;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.mad.madsdk." + table(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, args, null, null,
				sortOrder == null ? "_id" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return helper.getWritableDatabase().update(table(uri), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return helper.getWritableDatabase().delete(table(uri), selection, args);
	}
}
