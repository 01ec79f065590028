/*
 * Exposes one SQLite tasks table through a ContentProvider, matched by two URI shapes: the whole
 * table and a single row by id. The public query, insert, update and delete methods forward to the
 * matching *Int methods, which other code can also call through the static self instance. Writes
 * fill in defaults and stamp modified times. Unless IGNORE is true, writes also notify observers
 * of the URI and ask ViewHelper to plan a sync. Deleting a single row is a soft delete done
 * through updateInt, and single-row updates merge the bitfield with SQL bit operations instead of
 * overwriting it.
 */
package com.raltaro.gtasksbeta.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides access to a database of tasks.
 */
public class TasksProvider extends ContentProvider {

	/**
	 * Set to the provider instance in onCreate and null before that, so code outside the content
	 * resolver can reach the *Int methods.
	 */
	public static TasksProvider self = null;

	private static final String TAG = "TasksProvider";
	private static final boolean debug = false;

	private static final String DATABASE_NAME = "tasks.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the tasks table, so every stored task
	 * is lost and a full sync is requested.
	 */
	private static final int DATABASE_VERSION = 28;
	private static final String TASKS_TABLE_NAME = "tasks";

	/**
	 * Identity column map for SQLiteQueryBuilder, filled in the static block below.
	 */
	private static HashMap<String, String> sTasksProjectionMap;

	/**
	 * Codes returned by sUriMatcher: TASKS for the table URI, TASK_ID for a URI ending in a row
	 * id.
	 */
	private static final int TASKS = 1;
	private static final int TASK_ID = 2;

	private static final UriMatcher sUriMatcher;

    private DatabaseHelper mOpenHelper;
	/**
	 * Row count taken by the full-table query in onCreate.
	 */
	private int tasksCount = 0;
	/**
	 * Bound to the writable database when the provider is created; insertInt writes every new row
	 * through it.
	 */
	public DatabaseUtils.InsertHelper mTasksInserter;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Kept so onUpgrade can hand it to Prefs.
		 */
		protected Context context;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

            // completed, clearcompleted and deleted are stored as 0 or 1; indent defaults to 1 and
            // the bitfield to 0, matching the defaults insertInt fills in.
            String sql = "CREATE TABLE " + TASKS_TABLE_NAME + " ("
                    + Tasks.Task._ID		+ " INTEGER PRIMARY KEY,"
                    + Tasks.Task.TASK_SID 	+ " TEXT,"
                    + "title TEXT COLLATE NOCASE,"
                    + "note TEXT,"
                    + "created INTEGER,"
                    + "modified INTEGER,"
                    + "completed BOOLEAN NOT NULL DEFAULT 0,"
                    + "clearcompleted BOOLEAN NOT NULL DEFAULT 0,"
                    + "deleted BOOLEAN NOT NULL DEFAULT 0,"
                    + "completedd INTEGER,"
                    + Tasks.Task.SYNC_DATE 		+ " INTEGER NOT NULL DEFAULT 0,"
                    + "due INTEGER NOT NULL DEFAULT 0,"
                    + "position INTEGER,"
                    + "indent INTEGER NOT NULL DEFAULT 1,"
                    + "pid INTEGER,"
                    + Tasks.Task.PARENT_SID 	+ " TEXT,"
                    + Tasks.Task.BITFIELD 		+ " INTEGER NOT NULL DEFAULT 0,"
                    + Tasks.Task.CAL_ID 		+ " INTEGER,"
                    + Tasks.Task.CAL_HURL_ID 	+ " INTEGER,"
                    + Tasks.Task.LAST_LIST_IID 	+ " INTEGER,"
                    + "lid INTEGER"
                    + ");";
			db.execSQL(sql);

		}

		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No rows are migrated: the table is dropped and rebuilt empty, then Prefs is prepared
			// with the context before the full-sync flag is set.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TASKS_TABLE_NAME);
			onCreate(db);
			Prefs.prepIt(this.context);
			Prefs.setFullSyncNeed(true);
		}
	}

	@Override
	public boolean onCreate() {
		// The helper must exist before the inserter and the count query, since both open the
		// database through it; getWritableDatabase here creates or upgrades the file during
		// provider startup.
		self = this;
		mOpenHelper = new DatabaseHelper(getContext());
		this.mTasksInserter = new DatabaseUtils.InsertHelper(mOpenHelper.getWritableDatabase(), TASKS_TABLE_NAME);
		// A null projection, selection and sort order count every row with the default ordering.
		Cursor cc = queryInt(Tasks.Task.CONTENT_URI, null, null, null, null);
		this.tasksCount = cc.getCount();
		cc.close();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return (queryInt(uri, projection, selection, selectionArgs, sortOrder));
	}

	public Cursor queryInt(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String orderBy;

		switch (sUriMatcher.match(uri)) {

		case TASKS:
			qb.setTables(TASKS_TABLE_NAME);
			qb.setProjectionMap(sTasksProjectionMap);
			break;

		// Adds _id = path segment 1 to the WHERE, e.g. task/42 gives _id=42, which the builder
		// ANDs with the caller's selection.
		case TASK_ID:
			qb.setTables(TASKS_TABLE_NAME);
			qb.setProjectionMap(sTasksProjectionMap);
			qb.appendWhere(Tasks.Task._ID + "=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null or empty sortOrder falls back to list id, then position, then newest created
		// first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Tasks.Task.USER_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Directory MIME type for the table URI, item type for a single row; any other URI throws.
		String s = "";
		switch (sUriMatcher.match(uri)) {
		case TASKS:
			s = "vnd.android.cursor.dir/vnd.ssi.gtasksbeta.task";
			break;

		case TASK_ID:
			s = "vnd.android.cursor.item/vnd.ssi.gtasksbeta.task";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return (insertInt(uri, initialValues));
	}

	public Uri insertInt(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != TASKS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// IGNORE is a control flag, not a column: it is read and then removed from the caller's
		// own ContentValues before copying; true suppresses the notification and sync planning.
		boolean notify = true;
		ContentValues values;
		if (initialValues != null) {
			if (initialValues.containsKey(Tasks.Task.IGNORE)) {
				notify = !initialValues.getAsBoolean(Tasks.Task.IGNORE);
				initialValues.remove(Tasks.Task.IGNORE);
			}
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Make sure that the fields are all set
		Long now = Long.valueOf(System.currentTimeMillis());

		if (values.containsKey("created") == false) {
			values.put("created", now);
		}
		// A negative modified is dropped rather than stored, so the row gets NULL because the
		// column has no default; a missing key gets the current time instead.
		if (values.containsKey("modified") == false) {
			values.put("modified", now);
		} else {
			if (values.getAsLong("modified") < 0) {
				values.remove("modified");
			}
		}
		// Missing text and flag fields get explicit defaults, so each inserted row has title,
		// note, completion, deletion, bitfield and indent values.
		if (values.containsKey("title") == false) {
			values.put("title", "");
		}
		if (values.containsKey("note") == false) {
			values.put("note", "");
		}
		if (values.containsKey("clearcompleted") == false) {
			values.put("clearcompleted", Boolean.valueOf(false));
		}
		if (values.containsKey("completed") == false) {
			values.put("completed", Boolean.valueOf(false));
		}
		if (values.containsKey("deleted") == false) {
			values.put("deleted", Boolean.valueOf(false));
		}
		if (values.containsKey(Tasks.Task.BITFIELD) == false) {
			values.put(Tasks.Task.BITFIELD, Integer.valueOf(0));
		}
		if (values.containsKey("indent") == false) {
			values.put("indent", Integer.valueOf(1));
		}
		// A missing lid, or one below 1 such as 0, is replaced by the default list id from Prefs.
		if (values.containsKey("lid") == false || values.getAsLong("lid") < 1) {
			values.put("lid", Long.valueOf(Prefs.getDefaultListLId()));
		}
		// InsertHelper returns the new row id, or -1 on failure, which falls through to the
		// SQLException below.
		long rowId = mTasksInserter.insert(values);
		if (rowId > 0) {
			Uri taskUri = ContentUris.withAppendedId(Tasks.Task.CONTENT_URI, rowId);
			if (notify) {
				getContext().getContentResolver().notifyChange(taskUri, null);
				ViewHelper.planSync(ViewHelper.PlanType.AFTER_CHANGE);
			}
			return taskUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return (deleteInt(uri, where, whereArgs));
	}

	public int deleteInt(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TASKS:

			// The table URI deletes rows outright; a null where removes every row.
			count = db.delete(TASKS_TABLE_NAME, where, whereArgs);
			break;

		case TASK_ID:
			// A single-row delete is soft: it sets deleted and ORs in the DELETED bit (16) through
			// updateInt, so the row stays in the table. where and whereArgs narrow the match
			// further.
			ContentValues cv = new ContentValues();
			cv.put("deleted", Boolean.valueOf(true));
			cv.put(Tasks.Task.BITFIELD, Long.valueOf(Tasks.TaskBit.DELETED));
			count = updateInt(uri, cv, where, whereArgs);

			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Fires for every delete, including ones that removed nothing; for a soft delete that
		// changed a row, updateInt has already notified once.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return (updateInt(uri, values, where, whereArgs));
	}

	public int updateInt(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Long bits;
		int count = 0;
		Long now = Long.valueOf(System.currentTimeMillis());

		boolean notify = true;
		// As in insertInt, IGNORE is stripped from the caller's own ContentValues, and it is
		// restored at the end.
		if (values.containsKey(Tasks.Task.IGNORE)) {
			notify = !values.getAsBoolean(Tasks.Task.IGNORE);
			values.remove(Tasks.Task.IGNORE);
		}

		// modified defaults to now; a negative value is removed, so the column keeps its stored
		// value.
		if (values.containsKey("modified") == false) {
			values.put("modified", now);
		} else {
			if (values.getAsLong("modified") < 0) {
				values.remove("modified");
			}
		}

		switch (sUriMatcher.match(uri)) {
		case TASK_ID:
			// Pull out the bitfield; it is applied separately after the update
			String taskId = uri.getPathSegments().get(1);
			// The bitfield is taken out so db.update does not overwrite it, and it is merged with
			// SQL after the row update.
			bits = null;
			if (values.containsKey(Tasks.Task.BITFIELD)) {
				bits = values.getAsLong(Tasks.Task.BITFIELD);
				values.remove(Tasks.Task.BITFIELD);
			}

			// The caller's where is ANDed with the id filter, e.g. task/42 with completed=0 gives
			// _id=42 AND (completed=0).
			count = db.update(TASKS_TABLE_NAME, values,
					Tasks.Task._ID + "=" + taskId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

			if (bits != null) {
				// Values in 0..ALL set bits; negative values are masks that clear bits
				if (bits > -1 && bits <= (Tasks.TaskBit.ALL)) {
					db.execSQL("UPDATE " + TASKS_TABLE_NAME +
							" set " + Tasks.Task.BITFIELD + "=" +
							Tasks.Task.BITFIELD + " | " + bits +
							" WHERE " + Tasks.Task._ID + "=" + taskId);
					values.put(Tasks.Task.BITFIELD, bits);
				} else {
					// Example: bits -247 becomes mask 247 (0xF7), which clears COMPLETED (8) and
					// keeps the other bits; the sign is then restored, so values carries the
					// caller's original negative value.
					bits = bits * -1;
					db.execSQL("UPDATE " + TASKS_TABLE_NAME +
							" set " + Tasks.Task.BITFIELD + "=" +
							Tasks.Task.BITFIELD + " & " + bits +
							" WHERE " + Tasks.Task._ID + "=" + taskId);
					bits = bits * -1;
					values.put(Tasks.Task.BITFIELD, bits);
				}
			}
			break;

		case TASKS:
			// Shifts indent by delta for the ids in the _id value, e.g. INDENT_DELTA 1 with _id
			// (3,5) indents rows 3 and 5. Both delta branches ignore where and whereArgs and leave
			// count at 0, so no notification or sync follows.
			if (values.containsKey(Tasks.Task.INDENT_DELTA)) {
				int delta = values.getAsInteger(Tasks.Task.INDENT_DELTA);
				ArrayList<Object> idArgs = new ArrayList<Object>();
				String idIn = idInClause(values.getAsString("_id"), idArgs);
				db.execSQL("UPDATE " + TASKS_TABLE_NAME + " set indent"
						+ " = " + delta + " + indent WHERE _id in " + idIn, idArgs.toArray());
			} else if (values.containsKey(Tasks.Task.POSITION_DELTA)) {
				// Same pattern as the indent branch, adding delta to position.
				int delta = values.getAsInteger(Tasks.Task.POSITION_DELTA);
				ArrayList<Object> idArgs = new ArrayList<Object>();
				String idIn = idInClause(values.getAsString("_id"), idArgs);
				db.execSQL("UPDATE " + TASKS_TABLE_NAME + " set position"
						+ " = " + delta + " + position WHERE _id in "
						+ idIn, idArgs.toArray());
			} else {
				// Plain table update with the caller's where; a null where updates every row.
				count = db.update(TASKS_TABLE_NAME, values, where, whereArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are told and a sync is planned only when rows changed and IGNORE was not true.
		if (count > 0) {
			if (notify) {
				getContext().getContentResolver().notifyChange(uri, null);
				ViewHelper.planSync(ViewHelper.PlanType.AFTER_CHANGE);
			}
		}

		// Puts IGNORE back so the same ContentValues can be passed on with the flag intact.
		if (notify == false) {
			values.put(Tasks.Task.IGNORE, true);
		}
		return count;
	}

	/**
	 * Turns a comma list of ids, with or without surrounding parentheses, into placeholders and
	 * fills args. For example, " (3, 5,,9) " gives (?,?,?) with args 3, 5, 9, and null or empty
	 * input gives (). A non-numeric id throws NumberFormatException from Long.valueOf.
	 */
	private static String idInClause(String ids, ArrayList<Object> args) {
		String s = ids == null ? "" : ids.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		StringBuilder sb = new StringBuilder("(");
		for (String part : s.split(",")) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append('?');
			args.add(Long.valueOf(p));
		}
		return sb.append(')').toString();
	}

	static {
		// Authority com.raltaro.gtasksbeta.task: "task" is the whole table, "task/#" a single row.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.raltaro.gtasksbeta.task", "task", TASKS);
		sUriMatcher.addURI("com.raltaro.gtasksbeta.task", "task/#", TASK_ID);

		// Each exposed column maps to itself; completedd, present in the table, has no entry.
		sTasksProjectionMap = new HashMap<String, String>();
		sTasksProjectionMap.put(Tasks.Task._ID, Tasks.Task._ID);
		sTasksProjectionMap.put(Tasks.Task.TASK_SID, Tasks.Task.TASK_SID);
		sTasksProjectionMap.put("title", "title");
		sTasksProjectionMap.put("note", "note");
		sTasksProjectionMap.put("created", "created");
		sTasksProjectionMap.put("modified", "modified");
		sTasksProjectionMap.put(Tasks.Task.SYNC_DATE, Tasks.Task.SYNC_DATE);
		sTasksProjectionMap.put("deleted", "deleted");
		sTasksProjectionMap.put("completed", "completed");
		sTasksProjectionMap
				.put("clearcompleted", "clearcompleted");
		sTasksProjectionMap.put("due", "due");
		sTasksProjectionMap.put("lid", "lid");
		sTasksProjectionMap.put("pid", "pid");
		sTasksProjectionMap.put("position", "position");
		sTasksProjectionMap.put("indent", "indent");
		sTasksProjectionMap.put(Tasks.Task.BITFIELD, Tasks.Task.BITFIELD);
		sTasksProjectionMap.put(Tasks.Task.PARENT_SID, Tasks.Task.PARENT_SID);
		sTasksProjectionMap.put(Tasks.Task.CAL_ID, Tasks.Task.CAL_ID);
		sTasksProjectionMap.put(Tasks.Task.CAL_HURL_ID, Tasks.Task.CAL_HURL_ID);
		sTasksProjectionMap.put(Tasks.Task.LAST_LIST_IID, Tasks.Task.LAST_LIST_IID);
	}

}
