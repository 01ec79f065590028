/*
 * Checks that a sync copies dated, open tasks as events into the calendar the user picks in
 * Settings, and that a wipe removes only those events. setUp registers a CalendarProvider and
 * starts a TasksServer that accepts the account's token. sync() then runs a full manual sync and
 * waits for it to end. The helpers read and write both providers through one ContentResolver and
 * build plain strings, so each check is a single string comparison.
 */
package com.raltaro.gtasksbeta.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.raltaro.gtasksbeta.HelpClass;
import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.Settings;
import com.raltaro.gtasksbeta.SettingsTest;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.data.Tasks.TaskBit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CalendarProvider;
import standin.TasksServer;

@RunWith(RobolectricTestRunner.class)
public class CalSyncTest {
	static final Uri CALENDARS = Uri.parse("content://calendar/calendars");
	static final Uri EVENTS = Uri.parse("content://calendar/events");
	ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	TasksServer server = new TasksServer();

	@Before
	public void setUp() throws Exception {
		// The authority must be "calendar" so that the CALENDARS and EVENTS URIs above resolve to
		// this provider.
		Robolectric.setupContentProvider(CalendarProvider.class, "calendar");
		Account account = new Account("user@gmail.com", "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		// The account gets the token "tok" for this token type, and the server is told to accept
		// the same value, so the sync can sign in.
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "goanna_mobile", "tok");
		server.addToken("tok");
		server.start();
		// statics outlive a test
		Prefs.setSyncDate("0");
		TasksListView.self = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts a manual sync and polls until the helper drops its wake lock, idling the main looper
	 * each round so posted work runs. The wait is capped at 500 rounds of 20 ms, about 10 s, and
	 * the sync state must then read OK.
	 */
	void sync() throws InterruptedException {
		AndroHelper2 helper = ViewHelper.getAndroHelper();
		Thread.sleep(5); // local changes are sent when older than the sync start
		ViewHelper.planSync(ViewHelper.PlanType.MANUAL);
		for (int i = 0; i < 500 && helper.wakeLock != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Prefs.SYNC_STATE_OK, Prefs.getSyncState());
	}

	/**
	 * Takes alternating column names and values; insert(CALENDARS, "name", "work", "displayName",
	 * "Work") puts two columns. It returns the new row's id, parsed from the last segment of the
	 * returned URI.
	 */
	long insert(Uri uri, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return Long.parseLong(cr.insert(uri, values).getLastPathSegment());
	}

	/** Titles of all events. */
	String events() {
		StringBuilder titles = new StringBuilder();
		Cursor c = cr.query(EVENTS, new String[] { "title" }, null, null, "title");
		while (c.moveToNext()) {
			titles.append(c.getString(0)).append(';');
		}
		c.close();
		return titles.toString();
	}

	/** Each task with an event: "task>calendar|title|note|start|allDay" of that event. */
	String linked() {
		StringBuilder links = new StringBuilder();
		Cursor c = cr.query(Task.CONTENT_URI, new String[] { "title", Task.CAL_ID },
				Task.CAL_ID + " IS NOT NULL", null, "title");
		// A task whose stored event id matches no event still shows as "title>;", because only the
		// inner loop appends event fields.
		while (c.moveToNext()) {
			Cursor e = cr.query(Uri.withAppendedPath(EVENTS, c.getString(1)), new String[] {
					"calendar_id", "title", "description", "dtstart", "allDay" }, null, null, null);
			links.append(c.getString(0)).append('>');
			while (e.moveToNext()) {
				links.append(e.getLong(0) + "|" + e.getString(1) + "|" + e.getString(2) + "|"
						+ e.getLong(3) + "|" + e.getInt(4));
			}
			e.close();
			links.append(';');
		}
		c.close();
		return links.toString();
	}

	/**
	 * Reads the event id stored on the first task with exactly this title.
	 */
	long calId(String title) {
		Cursor c = cr.query(Task.CONTENT_URI, new String[] { Task.CAL_ID }, "title = ?",
				new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Sets one column as text plus the given bit in "bf", and asserts that exactly one row
	 * matched, so the titles used here must be unique.
	 */
	void edit(String title, String key, Object value, long bit) {
		ContentValues values = new ContentValues();
		values.put(key, value.toString());
		values.put("bf", bit);
		assertEquals(1, cr.update(Task.CONTENT_URI, values, "title = ?", new String[] { title }));
	}

	@Test
	public void eventsFollowDatedOpenTasksInTheChosenCalendarUntilWiped() throws Exception {
		insert(CALENDARS, "name", "work", "displayName", "Work");
		// Two calendars make the choice in Settings matter. Birthday is the user's own event and
		// must survive every sync and the wipe.
		long personal = insert(CALENDARS, "name", "personal", "displayName", "Personal");
		insert(EVENTS, "calendar_id", "" + personal, "title", "Birthday");
		String main = server.addList("Main");
		server.addTask(main, new JSONObject().put("name", "Dentist").put("notes", "card").put("task_date", "20300105"));
		server.addTask(main, new JSONObject().put("name", "Call").put("task_date", "20300106"));
		server.addTask(main, new JSONObject().put("name", "Pay").put("task_date", "20300107"));
		server.addTask(main, new JSONObject().put("name", "Vote").put("task_date", "20300108"));
		// Read has no date and Old is completed, so neither should get an event.
		server.addTask(main, new JSONObject().put("name", "Read"));
		server.addTask(main, new JSONObject().put("name", "Old").put("task_date", "20300109").put("completed", true));

		// the settings offer the device's calendars
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		SettingsTest.click(settings, "calsync");
		SettingsTest.choose(settings, "choosen_calendar", "Personal");
		assertEquals("" + personal, Prefs.getChoosenCalendar());

		sync();
		String p = personal + "|";
		// Events sort by title. Each linked event sits in Personal, is all-day (1) and carries the
		// task note as its description.
		assertEquals("Birthday;Call;Dentist;Pay;Vote;", events());
		assertEquals("Call>" + p + "Call||" + HelpClass.toTime(20300106) + "|1;"
				+ "Dentist>" + p + "Dentist|card|" + HelpClass.toTime(20300105) + "|1;"
				+ "Pay>" + p + "Pay||" + HelpClass.toTime(20300107) + "|1;"
				+ "Vote>" + p + "Vote||" + HelpClass.toTime(20300108) + "|1;", linked());
		// Kept to prove that a title change updates the same event rather than replacing it.
		long dentist = calId("Dentist");

		edit("Dentist", "title", "Dentist 9am", TaskBit.TITLE);
		// After these edits only Dentist still qualifies. Call is completed, Pay has due 0 and
		// Vote is deleted, so their events must go.
		edit("Call", "completed", 1, TaskBit.COMPLETED);
		edit("Pay", "due", 0, TaskBit.DUEDATE);
		edit("Vote", "deleted", 1, TaskBit.DELETED);
		sync();
		assertEquals("Birthday;Dentist 9am;", events());
		assertEquals("Dentist 9am>" + p + "Dentist 9am|card|" + HelpClass.toTime(20300105) + "|1;",
				linked());
		assertEquals(dentist, calId("Dentist 9am"));

		// wipe: the app's events go, the user's stay
		SettingsTest.click(settings, "calsync_wipe");
		sync();
		assertEquals("Birthday;", events());
		// No task keeps an event id after the wipe.
		assertEquals("", linked());
	}
}
