/*
 * Runs the app's whole sync path against a local TasksServer and checks lists, tasks, error
 * reports and alarm planning. setUp clears static state, gives the account a token the server
 * accepts, and wraps helper.syncWork so each finished sync thread releases syncDone. sync() and
 * awaitSync() start a manual sync and block on that semaphore while idling the main looper. seed()
 * builds a server tree and runs the first sync. tasks(), listLId() and sid() map titles and server
 * names to local rows and server ids for the assertions.
 */
package com.raltaro.gtasksbeta.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.raltaro.gtasksbeta.CustomLogin;
import com.raltaro.gtasksbeta.HelpClass;
import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.ViewHelper.PlanType;
import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;

import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TasksServer;

/**
 * Sync against the tasks-server replacement (standin.TasksServer on 127.0.0.1:80), run the way the
 * program runs it: ViewHelper.planSync / the SyncAlarm start AndroHelper2.doSync's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Milliseconds in a minute, used for alarm delays.
	 */
	static final long MINUTE = 60 * 1000L;
	static final String TOKEN = "token-1";

	Context ctx;
	TasksServer server;
	AndroHelper2 helper;
	Account account = new Account("user@gmail.com", "com.google");
	/**
	 * Starts with zero permits; each finished sync run adds one, so one successful tryAcquire
	 * matches one run.
	 */
	final Semaphore syncDone = new Semaphore(0);

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// statics outlive a test
		TasksListView.self = null;
		Prefs.ssListener = null;
		Prefs.cachedChoosenList = -1;
		Prefs.setSyncDate("0");
		shadowOf(AccountManager.get(ctx)).addAccount(account);
		AccountManager.get(ctx).setAuthToken(account, "goanna_mobile", TOKEN);
		helper = ViewHelper.getAndroHelper();
		// tells when the sync thread has run to its end (planning included)
		final Runnable work = helper.syncWork;
		// Releasing in finally means a run that throws still wakes awaitSync instead of leaving it
		// to time out.
		helper.syncWork = new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					syncDone.release();
				}
			}
		};
		server = new TasksServer();
		server.addToken(TOKEN);
		// Tries up to 301 starts, 200 ms apart, roughly a minute, before the BindException is
		// rethrown.
		for (int i = 0;; i++) {
			try {
				server.start();
				break;
			} catch (BindException e) { // port 80 held for a while by another run
				if (i == 300) throw e;
				Thread.sleep(200);
			}
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1500 times, idling the main looper before each 10 ms wait so that results the
	 * sync posts there get handled. It fails after at least 15 s. Once the permit arrives, the
	 * helper must report no sync running, and a last idle runs anything posted at the very end.
	 */
	void awaitSync() throws InterruptedException {
		boolean done = false;
		for (int i = 0; i < 1500 && !done; i++) {
			idle();
			done = syncDone.tryAcquire(10, TimeUnit.MILLISECONDS);
		}
		assertTrue("sync finished", done);
		assertFalse(helper.isSyncing());
		idle();
	}

	void sync() throws InterruptedException {
		Thread.sleep(5); // local changes are sent when older than the sync start
		ViewHelper.planSync(PlanType.MANUAL);
		awaitSync();
	}

	/** Main (default): A > A1 > A1a (done), B, C, D; Work: W; then the first sync. */
	void seed() throws Exception {
		// addTask takes either a list id or a task id as parent, which is how A1 nests under A and
		// A1a under A1.
		String main = server.addList("Main");
		String a = server.addTask(main, new JSONObject().put("name", "A").put("notes", "note A")
				.put("task_date", "20110305"));
		String a1 = server.addTask(a, new JSONObject().put("name", "A1"));
		server.addTask(a1, new JSONObject().put("name", "A1a").put("completed", true));
		for (String name : new String[] { "B", "C", "D" }) {
			server.addTask(main, new JSONObject().put("name", name));
		}
		server.addTask(server.addList("Work"), new JSONObject().put("name", "W"));
		sync();
		assertEquals(0, Prefs.getSyncState());
	}

	/** Local tasks by title. */
	Map<String, ContentValues> tasks() {
		// Keyed by title: if two rows share a title, the one read later replaces the earlier.
		Map<String, ContentValues> rows = new HashMap<String, ContentValues>();
		Cursor c = ctx.getContentResolver().query(Task.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.put(row.getAsString("title"), row);
		}
		c.close();
		return rows;
	}

	long listLId(String lsid) {
		Cursor c = ctx.getContentResolver().query(TList.CONTENT_URI, new String[] { "_id" }, "lsid=?",
				new String[] { lsid }, null);
		// -1 means no local list has that server id, which tests use to prove that a list was not
		// downloaded.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	String sid(String name) {
		return server.find(name).id;
	}

	TasksListView openList() {
		// Starts the activity named by the package's launcher intent, then idles so its posted
		// start-up work has run.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		TasksListView view = Robolectric.buildActivity(TasksListView.class, launch).setup().get();
		idle();
		return view;
	}

	ScheduledAlarm plannedAlarm() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** The one planned sync is of this type, delay ms after a moment in from..to. */
	void assertPlanned(PlanType type, long delay, long from, long to) {
		// Exactly one alarm must be scheduled, and its PendingIntent carries the plan type name in
		// the "plan" extra. Its trigger time must fall in from + delay .. to + delay; for example,
		// from 1000, to 1040 and delay 10000 give 11000..11040.
		assertEquals(1, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().size());
		ScheduledAlarm alarm = plannedAlarm();
		assertEquals(type.name(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("plan"));
		assertTrue(alarm.triggerAtTime >= from + delay && alarm.triggerAtTime <= to + delay);
	}

	@Test
	public void firstSyncDownloadsListsAndNestedTasks() throws Exception {
		seed();
		long main = listLId(sid("Main"));
		long work = listLId(sid("Work"));
		assertEquals("Work", server.get(ViewHelper.getListSid(work)).name);
		assertEquals(main, Prefs.getDefaultListLId());
		assertEquals(sid("Main"), Prefs.getChoosenListSId());

		Map<String, ContentValues> t = tasks();
		// Seven rows: A, A1, A1a, B, C and D from Main, and W from Work.
		assertEquals(7, t.size());
		ContentValues a = t.get("A"), a1 = t.get("A1"), a1a = t.get("A1a");
		assertEquals(sid("A"), a.getAsString("taskid"));
		assertEquals("note A", a.getAsString("note"));
		assertEquals(HelpClass.toTime(20110305), (long) a.getAsLong("due"));
		assertEquals(0L, (long) t.get("B").getAsLong("due"));
		assertEquals(1, (int) a1a.getAsInteger("completed"));
		assertEquals(0, (int) a1.getAsInteger("completed"));
		assertEquals(a.getAsLong("_id"), a1.getAsLong("pid"));
		assertEquals(a1.getAsLong("_id"), a1a.getAsLong("pid"));
		assertEquals(sid("A1"), a1a.getAsString("parent_id"));
		// Indent counts depth, starting at 1 for the list's top level.
		assertEquals(1, (int) a.getAsInteger("indent"));
		assertEquals(2, (int) a1.getAsInteger("indent"));
		assertEquals(3, (int) a1a.getAsInteger("indent"));
		assertEquals(work, (long) t.get("W").getAsLong("lid"));
		// Positions gathered in tree order A, A1, A1a, B, C, D must equal Main's positions sorted
		// ascending, so position follows a depth-first walk of the tree.
		String order = "";
		for (String title : new String[] { "A", "A1", "A1a", "B", "C", "D" }) {
			assertEquals(main, (long) t.get(title).getAsLong("lid"));
			order += "," + t.get(title).getAsInteger("position");
		}
		Cursor c = ctx.getContentResolver().query(Task.CONTENT_URI, new String[] { "position" },
				"lid=" + main, null, "position");
		String sorted = "";
		while (c.moveToNext()) {
			sorted += "," + c.getInt(0);
		}
		c.close();
		assertEquals(sorted, order);
	}

	@Test
	public void localChangesReachServer() throws Exception {
		seed();
		long main = listLId(sid("Main"));
		long work = listLId(sid("Work"));
		Map<String, ContentValues> t = tasks();
		// quick add
		ContentValues v = new ContentValues();
		v.put("title", "New");
		v.put("lid", main);
		ctx.getContentResolver().insert(Task.CONTENT_URI, v);
		// editor: title and due date
		v = new ContentValues();
		v.put("title", "B edited");
		v.put("due", HelpClass.toTime(20120101));
		v.put("bf", 1L | 4L);
		ctx.getContentResolver().update(Task.fromId(t.get("B").getAsLong("_id")), v, null, null);
		// check-off
		v = new ContentValues();
		v.put("completed", true);
		v.put("bf", 8L);
		v.put("ignore", true);
		ctx.getContentResolver().update(Task.fromId(t.get("W").getAsLong("_id")), v, null, null);
		ctx.getContentResolver().delete(Task.fromId(t.get("D").getAsLong("_id")), null, null);
		Prefs.setChoosenListLId(main);
		helper.moveTaskTo(t.get("C").getAsLong("_id"), work);
		// Clearing Main's completed tasks removes only A1a, its one done task; A1 must stay on the
		// server.
		helper.doClearCompleted(main);
		v = new ContentValues();
		v.put("name", "New list");
		ctx.getContentResolver().insert(TList.CONTENT_URI, v);
		v = new ContentValues();
		v.put("name", "Job");
		ctx.getContentResolver().update(TList.fromId(work), v, null, null);
		// Read before the sync, because afterwards D and A1a no longer exist on the server and
		// Work is renamed Job, so sid() could not find them by these names.
		String a1a = sid("A1a"), b = sid("B"), c = sid("C"), d = sid("D"), w = sid("W"), job = sid("Work");

		sync();
		assertEquals(0, Prefs.getSyncState());
		t = tasks();
		TasksServer.Entity added = server.find("New");
		assertEquals(sid("Main"), added.list);
		assertEquals(added.id, t.get("New").getAsString("taskid"));
		assertEquals("B edited", server.get(b).name);
		assertEquals("20120101", server.get(b).date);
		assertTrue(server.get(w).completed);
		assertNull(server.get(d));
		assertEquals(job, server.get(c).list);
		assertEquals(c, server.get(job).kids.get(0));
		assertNull(server.get(a1a));
		assertNull(t.get("A1a"));
		assertNotNull(server.get(sid("A1")));
		assertEquals("Job", server.get(job).name);
		// The new list got a server id, since listLId looks lists up by lsid.
		assertTrue(listLId(sid("New list")) > 0);
		// After a successful sync every row has bf back to 0 and no ll_iid.
		for (ContentValues row : t.values()) {
			assertEquals(row.toString(), 0L, (long) row.getAsLong("bf"));
			assertNull(row.toString(), row.get("ll_iid"));
		}
		// No list may remain dirty, pending a clear-completed, or without a server id.
		Cursor lists = ctx.getContentResolver().query(TList.CONTENT_URI, null,
				"_sync_dirty=1 OR clearcompleted=1 OR lsid IS NULL", null, null);
		assertEquals(0, lists.getCount());
		lists.close();
	}

	@Test
	public void serverChangesReachDevice() throws Exception {
		seed();
		String b = sid("B");
		server.addTask(sid("Main"), new JSONObject().put("name", "S").put("notes", "from the web"));
		server.edit(b, "name", "B web");
		server.edit(sid("D"), "deleted", true);

		sync();
		Map<String, ContentValues> t = tasks();
		assertEquals("from the web", t.get("S").getAsString("note"));
		assertEquals(sid("S"), t.get("S").getAsString("taskid"));
		// S is placed after C, the last remaining top-level task once D is gone.
		assertTrue(t.get("S").getAsInteger("position") > t.get("C").getAsInteger("position"));
		// B keeps its server id under the new title, so the row was updated, not replaced.
		assertEquals(b, t.get("B web").getAsString("taskid"));
		assertNull(t.get("B"));
		assertNull(t.get("D"));
		assertEquals(listLId(sid("Main")), Prefs.getChoosenListLId());
	}

	@Test
	public void customCookieAccountSignsIn() throws Exception {
		server.addList("Cookie list");
		server.addCookie("cookie-7");
		TasksListView view = openList();
		// Menu item 9 opens CustomLogin. The typed account text carries the cookie the server was
		// told to accept.
		shadowOf(view).clickMenuItem(9);
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(CustomLogin.class.getName(), intent.getComponent().getClassName());
		CustomLogin login = Robolectric.buildActivity(CustomLogin.class, intent).setup().get();
		((EditText) login.findViewById(R.id.cl_account)).setText("GTL=cookie-7");
		login.findViewById(R.id.clGo).performClick();
		assertTrue(login.isFinishing());
		assertTrue(Prefs.isCustomAccount());
		// With the Google token invalidated, a successful sync can only come through the custom
		// cookie account.
		AccountManager.get(ctx).invalidateAuthToken("com.google", TOKEN);

		sync();
		assertEquals(0, Prefs.getSyncState());
		assertTrue(listLId(sid("Cookie list")) > 0);
	}

	@Test
	public void wrongTokenFailsTheSync() throws Exception {
		server.addList("Main");
		// The server knows only TOKEN, so this token is refused: the state is -1 and Main is never
		// stored.
		AccountManager.get(ctx).setAuthToken(account, "goanna_mobile", "stale");
		sync();
		assertEquals(-1, Prefs.getSyncState());
		assertEquals(-1, listLId(sid("Main")));
	}

	@Test
	public void failuresBackOff() throws Exception {
		// With the server stopped, the first failure plans a SHORTEST retry 10 s later. The second
		// plans a PROLONGED one after 2 * 7 minutes, that is 14 minutes.
		server.stop();
		long from = System.currentTimeMillis();
		sync();
		assertEquals(-1, Prefs.getSyncState());
		assertPlanned(PlanType.SHORTEST, 10 * 1000L, from, System.currentTimeMillis());
		from = System.currentTimeMillis();
		sync();
		assertPlanned(PlanType.PROLONGED, 2 * 7 * MINUTE, from, System.currentTimeMillis());
	}

	@Test
	public void serverDownToldOnSecondFailure() throws Exception {
		TasksListView view = openList();
		server.stop();
		shadowOf(view).clickMenuItem(4); // Sync now
		awaitSync();
		assertEquals(-1, Prefs.getSyncState());
		// The first failure shows no toast; only the second in a row reports the connectivity
		// problem.
		assertNull(ShadowToast.getLatestToast());
		shadowOf(view).clickMenuItem(4);
		awaitSync();
		assertEquals(ctx.getString(R.string.notif_err_netconnectivity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceFaultToldAsServiceProblem() throws Exception {
		server.addList("Main");
		openList();
		// failNext makes the next request answer 503. Set twice, it makes two syncs in a row fail,
		// and the second reports the service problem. The third sync, with nothing set, succeeds.
		server.failNext = 503;
		sync();
		assertEquals(-1, Prefs.getSyncState());
		server.failNext = 503;
		sync();
		assertEquals(ctx.getString(R.string.notif_err_service_down), ShadowToast.getTextOfLatestToast());
		sync();
		assertEquals(0, Prefs.getSyncState());
	}

	@Test
	public void noNetworkOffersRetry() throws Exception {
		server.addList("Main");
		openList();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network the sync fails, and a dialog with the connectivity message must
		// be showing.
		shadowOf(cm).setActiveNetworkInfo(null);
		sync();
		assertEquals(-1, Prefs.getSyncState());
		AlertDialog retry = null;
		// Picks the showing dialog whose message is the connectivity text; if several match, the
		// last one wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && ctx.getString(R.string.notif_err_netconnectivity)
					.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				retry = (AlertDialog) dialog;
			}
		}
		assertNotNull("retry dialog", retry);

		shadowOf(cm).setActiveNetworkInfo(up);
		// The positive button restarts the sync, so awaitSync waits for that run, and Main is
		// stored afterwards.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitSync();
		assertEquals(0, Prefs.getSyncState());
		assertTrue(listLId(sid("Main")) > 0);
	}

	@Test
	public void changePlansSyncOnlyWithSyncOnChange() throws Exception {
		seed();
		// After a sync, the value "15" plans a REGULAR sync 15 minutes later.
		Prefs.sharedPreferences.edit().putString(Prefs.AUTOSYNC_TIME, "15").commit();
		long from = System.currentTimeMillis();
		sync();
		assertPlanned(PlanType.REGULAR, 15 * MINUTE, from, System.currentTimeMillis());

		ContentValues v = new ContentValues();
		v.put("title", "Later");
		from = System.currentTimeMillis();
		// A local insert replaces that plan with an AFTER_CHANGE sync one minute out.
		ctx.getContentResolver().insert(Task.CONTENT_URI, v);
		assertPlanned(PlanType.AFTER_CHANGE, MINUTE, from, System.currentTimeMillis());
		Thread.sleep(5);
		// Firing the alarm runs the planned sync. The sleep keeps the insert older than the sync
		// start, as in sync().
		shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).fireAlarm(plannedAlarm());
		awaitSync();
		assertEquals(PlanType.AFTER_CHANGE, ViewHelper.current);
		assertEquals(sid("Main"), server.find("Later").list);

		// With sync-on-change off, an insert leaves the regular 15-minute plan. The window still
		// starts at the earlier from.
		Prefs.sharedPreferences.edit().putBoolean(Prefs.SYNC_ONCHANGE, false).commit();
		ctx.getContentResolver().insert(Task.CONTENT_URI, v);
		assertPlanned(PlanType.REGULAR, 15 * MINUTE, from, System.currentTimeMillis());
	}

	@Test
	public void pastTrialOnlyManualSyncRuns() throws Exception {
		// Sets the first start 31 days back.
		Prefs.sharedPreferences.edit().putLong("first_start", System.currentTimeMillis() - 31 * 24 * 60 * MINUTE)
				.commit();
		server.addList("Main");
		// Past that point planSync schedules nothing. A manual sync still runs, autosync reads as
		// disabled, and a local change plans nothing.
		ViewHelper.planSync(PlanType.SHORTEST);
		assertNull(plannedAlarm());
		sync();
		assertTrue(listLId(sid("Main")) > 0);
		assertFalse(Prefs.isAutoSyncEnabled());
		assertNull(plannedAlarm());
		ContentValues v = new ContentValues();
		v.put("title", "Later");
		ctx.getContentResolver().insert(Task.CONTENT_URI, v);
		assertNull(plannedAlarm());
	}

	@Test
	public void syncStateIconFollowsSyncState() throws Exception {
		server.addList("Main");
		TasksListView view = openList();
		TextView field = (TextView) view.findViewById(R.id.NewTask);
		// Syncing true with state 1 must show an icon, the right-hand compound drawable of the
		// new-task field.
		helper.syncing = true; // as while a sync runs
		Prefs.setSyncState(1);
		idle();
		Object working = field.getCompoundDrawables()[2];
		assertNotNull(working);
		helper.syncing = false;

		server.stop();
		sync();
		Object failed = field.getCompoundDrawables()[2];
		assertNotNull(failed);
		// A failed sync shows a different drawable from the one shown while working.
		assertNotSame(working, failed);

		server.start();
		sync();
		// Success removes the icon. Setting -1 again brings back the very same failed drawable
		// object.
		assertNull(field.getCompoundDrawables()[2]);
		Prefs.setSyncState(-1);
		idle();
		assertSame(failed, field.getCompoundDrawables()[2]);
	}
}
