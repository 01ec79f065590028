// Stand-in for the device calendar provider (authority "calendar"), used by runs and tests.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Calendars and events in an in-memory SQLite database, on the uris "calendars", "calendars/#",
 * "events" and "events/#". Register it with Robolectric.setupContentProvider(CalendarProvider.class,
 * "calendar").
 */
public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "calendar";

	private static final int CALENDARS = 1;
	private static final int CALENDAR_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENT_ID = 4;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Only these four paths match in this stub. Paths the device calendar provider also
		// serves, such as instances or reminders, make table() throw IllegalArgumentException
		// here.
		sUriMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		sUriMatcher.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
		sUriMatcher.addURI(AUTHORITY, "events", EVENTS);
		sUriMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// no name: the database lives in memory
		mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// These tables hold far fewer columns than the device provider's, and event
				// queries join in no calendar columns. A projection or ContentValues that names
				// any other column fails in SQLite.
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY,"
						+ " name TEXT, displayName TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,"
						+ " calendar_id INTEGER, title TEXT, description TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER,"
						+ " _sync_time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case CALENDARS:
		case CALENDAR_ID:
			return "calendars";
		case EVENTS:
		case EVENT_ID:
			return "events";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isItem(Uri uri) {
		int match = sUriMatcher.match(uri);
		return match == CALENDAR_ID || match == EVENT_ID;
	}

	/** Narrows the selection to the row of an item uri. */
	private static String where(Uri uri, String selection) {
		return isItem(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) {
			return selectionArgs;
		}
		String[] idArg = new String[] { uri.getLastPathSegment() };
		return selectionArgs == null ? idArg
				: DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(table(uri), projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isItem(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(table(uri), values,
				where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table(uri),
				where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
