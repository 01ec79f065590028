/*
 * Runs one calendar pass, given the helper for the tasks provider and the content resolver. It
 * loads the chosen calendar's events into a map, then walks every task that has a cal_id or a due
 * date. It deletes events of tasks that are no longer open, and creates events for open tasks that
 * lack one in that calendar. It updates an event whose title, note or due has drifted from its
 * task. Each change to cal_id is written back to the task without a change notice.
 */
package com.raltaro.gtasksbeta.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.data.Tasks;
import com.raltaro.gtasksbeta.sync.model.CalModel;

import java.util.Map;

/**
 * Keeps the dated open tasks as all-day events in the chosen calendar, the event id in the
 * task's cal_id. With the wipe option on it removes those events instead.
 */
public class CalSync {
	private static final String TAG = "CalSync";
	private static final boolean debug = false;

	static final String CONTENT_CALENDAR_EVENTS = "content://calendar/events";

	static final long DAY = 24L * 60 * 60 * 1000;

	static final String[] TASKS_PROJECTION = new String[] {
			"_id", "title", "note", "due", "completed", "deleted",
			"clearcompleted", Tasks.Task.CAL_ID };

	public static void sync(AndroHelper2 helper) {
		ContentResolver cr = helper.getContentResolver();
		Uri eventsUri = Uri.parse(CONTENT_CALENDAR_EVENTS);

		// In wipe mode, every event a task points to is deleted and its cal_id cleared, and then
		// the pass stops without making any events.
		if (Prefs.isCalendarSyncWipeEnabled()) {
			Cursor c = helper.getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
					new String[] { "_id", Tasks.Task.CAL_ID },
					Tasks.Task.CAL_ID + " IS NOT NULL", null, null);
			try {
				while (c.moveToNext()) {
					cr.delete(ContentUris.withAppendedId(eventsUri, c.getLong(1)), null, null);
					setCalId(helper, c.getLong(0), null);
				}
			} finally {
				c.close();
			}
			return;
		}

		String calendar = Prefs.getChoosenCalendar();
		if (TextUtils.isEmpty(calendar)) {
			return;
		}
		// The preference holds the calendar's _id as text, as Settings fills it from the
		// provider's _id column.
		long calendarId = Long.parseLong(calendar);

		Cursor ec = cr.query(eventsUri, null, "calendar_id = ?",
				new String[] { calendar }, null);
		// The query returns null when the device has no calendar provider.
		if (ec == null) {
			Log.v(TAG, "no calendar provider");
			return;
		}
		Map<Long, CalModel> events;
		try {
			// The map is looked up by the task's cal_id. The cursor is closed right after loading,
			// even if loading throws.
			events = CalModel.loadIt(ec);
		} finally {
			ec.close();
		}

		// tasks that have an event or may need one
		Cursor c = helper.getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
				TASKS_PROJECTION, Tasks.Task.CAL_ID + " IS NOT NULL OR due > ?",
				new String[] { "0" }, null);
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String title = nz(c.getString(1));
				String note = nz(c.getString(2));
				long due = c.getLong(3);
				// Open means dated, not completed, not deleted and not cleared. For example, due >
				// 0 with completed 1 counts as closed, so its event is removed.
				boolean open = due > 0 && c.getInt(4) == 0 && c.getInt(5) == 0
						&& c.getInt(6) == 0;
				// A null cal_id reads as 0, and only cal_id values above 0 are treated as events
				// to delete.
				long calId = c.isNull(7) ? 0 : c.getLong(7);
				CalModel event = events.get(calId);

				if (!open) {
					if (calId > 0) {
						cr.delete(ContentUris.withAppendedId(eventsUri, calId), null, null);
						setCalId(helper, id, null);
					}
				} else if (event == null) {
					// new task, or its event is gone or in another calendar
					if (calId > 0) {
						// The old event may sit in another calendar, so it is deleted before a new
						// one is added in the chosen calendar.
						cr.delete(ContentUris.withAppendedId(eventsUri, calId), null, null);
					}
					Uri added = cr.insert(eventsUri,
							eventValues(calendarId, title, note, due));
					if (added != null) {
						// The new event's id is parsed from the uri the insert returns.
						setCalId(helper, id, ContentUris.parseId(added));
					}
				} else if (!title.equals(nz(event.title))
						|| !note.equals(nz(event.note)) || due != event.dueDate) {
					// Only changed events are written, so an unchanged task costs no update.
					cr.update(ContentUris.withAppendedId(eventsUri, calId),
							eventValues(calendarId, title, note, due), null, null);
				}
			}
		} finally {
			c.close();
		}
		if (debug) {
			Log.v(TAG, "done, events before: " + events.size());
		}
	}

	static ContentValues eventValues(long calendarId, String title, String note, long due) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", title);
		values.put("description", note);
		values.put("dtstart", due);
		// All-day events span one day. A due of D ms gives dtend D + 86,400,000.
		values.put("dtend", due + DAY);
		values.put("allDay", 1);
		return values;
	}

	/**
	 * Writes cal_id (null clears it) without recording a change for the sync.
	 */
	static void setCalId(AndroHelper2 helper, long taskId, Long calId) {
		ContentValues values = new ContentValues();
		if (calId == null) {
			values.putNull(Tasks.Task.CAL_ID);
		} else {
			values.put(Tasks.Task.CAL_ID, calId);
		}
		// IGNORE and modified -1 go with the cal_id write, so this bookkeeping does not look like
		// a user edit.
		values.put(Tasks.Task.IGNORE, true);
		values.put("modified", -1L);
		helper.getTasksProvider().updateInt(Tasks.Task.fromId(taskId), values, null, null);
	}

	static String nz(String s) {
		// Null and empty strings compare equal, so a null note and an empty description do not
		// force an update.
		return s == null ? "" : s;
	}
}
