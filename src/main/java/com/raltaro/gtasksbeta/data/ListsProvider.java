package com.raltaro.gtasksbeta.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.raltaro.gtasksbeta.data.TaskList.TList;

/**
 * Provides access to a database of task lists.
 */
public class ListsProvider extends ContentProvider {

	private static final String TAG = "ListsProvider";
	private static final boolean debug = false;

	private static final String DATABASE_NAME = "lists.db";
	/**
	 * Raising this triggers onUpgrade, which drops and recreates the lists table.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String LISTS_TABLE_NAME = "lists";

	private static final int LISTS = 1;
	private static final int LIST_ID = 2;

	private static final UriMatcher sUriMatcher;

	private DatabaseHelper mOpenHelper;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + LISTS_TABLE_NAME + " ("
					+ TList._ID 			+ " INTEGER PRIMARY KEY,"
					+ TList.NAME 			+ " TEXT,"
					+ TList.LIST_SID 		+ " TEXT,"
					+ TList.SYNC_DATE 		+ " INTEGER NOT NULL DEFAULT 0,"
					+ TList._SYNC_DIRTY 	+ " INTEGER NOT NULL DEFAULT 0,"
					+ TList.CLEAR_COMPLETED + " BOOLEAN NOT NULL DEFAULT 0,"
					+ TList.USER_IID 		+ " INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * An empty sortOrder falls back to TList.DEFAULT_SORT_ORDER.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(LISTS_TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
		case LISTS:
			break;

		case LIST_ID:
			// "list/#" only matches digits, so segment 1 is a numeric row id.
			qb.appendWhere(TList._ID + "=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy = TextUtils.isEmpty(sortOrder) ? TList.DEFAULT_SORT_ORDER : sortOrder;

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return getType_(uri);
	}

	/**
	 * The MIME type of a list uri, or null for any other uri (task uris too).
	 */
	public static String getType_(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case LISTS:
			return TList.CONTENT_TYPE;
		case LIST_ID:
			return TList.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != LISTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values = initialValues != null ? new ContentValues(initialValues)
				: new ContentValues();
		boolean notify = takeNotify(values);

		// A list added by the user is sent by the next sync; the sync passes _sync_dirty 0 itself.
		if (!values.containsKey(TList._SYNC_DIRTY)) {
			values.put(TList._SYNC_DIRTY, 1);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(LISTS_TABLE_NAME, null, values);
		if (rowId > 0) {
			Uri listUri = ContentUris.withAppendedId(TList.CONTENT_URI, rowId);
			if (debug) Log.v(TAG, "insert " + listUri);
			if (notify) {
				getContext().getContentResolver().notifyChange(listUri, null);
			}
			return listUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(LISTS_TABLE_NAME, whereFor(uri, where), whereArgs);
		if (debug) Log.v(TAG, "delete " + uri + " " + where + ": " + count);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Works on a copy of the caller's values. A new name marks the list dirty unless the values
	 * give _sync_dirty themselves.
	 */
	@Override
	public int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs) {
		ContentValues values = new ContentValues(initialValues);
		boolean notify = takeNotify(values);

		if (values.containsKey(TList.NAME) && !values.containsKey(TList._SYNC_DIRTY)) {
			values.put(TList._SYNC_DIRTY, 1);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(LISTS_TABLE_NAME, values, whereFor(uri, where), whereArgs);
		if (debug) Log.v(TAG, "update " + uri + " " + where + ": " + count);
		if (count > 0 && notify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Removes IGNORE from the values; true means no notification.
	 */
	private static boolean takeNotify(ContentValues values) {
		boolean notify = true;
		if (values.containsKey(TList.IGNORE)) {
			notify = !values.getAsBoolean(TList.IGNORE);
			values.remove(TList.IGNORE);
		}
		return notify;
	}

	/**
	 * An item uri adds its _id to the where.
	 */
	private static String whereFor(Uri uri, String where) {
		switch (sUriMatcher.match(uri)) {
		case LISTS:
			return where;

		case LIST_ID:
			return TList._ID + "=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	static {
		// Authority com.raltaro.gtasksbeta.list: "list" is the whole table, "list/#" a single row.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(TList.AUTHORITY, TList.LIST, LISTS);
		sUriMatcher.addURI(TList.AUTHORITY, TList.LIST + "/#", LIST_ID);
	}

}
