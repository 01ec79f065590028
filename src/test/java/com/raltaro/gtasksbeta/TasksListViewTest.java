/*
 * Exercises the jobs of the main screen: quick add, search, sort, switching lists, checking,
 * deleting, moving, sharing, clearing completed and tapping rows. The expiry check installs no
 * adapter, so `open` installs an `AgendaByDayAdapter` itself. Each test then builds its query from
 * `WHERE`, `IN_LIST` and the order strings and pushes the result with `show`. `rows` renders every
 * position and reports task titles, or day headers in brackets. Each test seeds rows through
 * `Ui.list` and `Ui.task` and sets the chosen list in `Prefs` before calling `open`. Actions go
 * through menus, dialogs and clicks that idle the main looper.
 */
package com.raltaro.gtasksbeta;

import static com.raltaro.gtasksbeta.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.list.AgendaByDayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, begun behind the expiry check as getCursor would feed the list. */
@RunWith(RobolectricTestRunner.class)
public class TasksListViewTest {
	/**
	 * Hides soft-deleted tasks and tasks cleared after completion; completed tasks still show.
	 */
	static final String WHERE = " NOT (deleted = 1) AND NOT (clearcompleted = 1)";
	/**
	 * Takes one bound argument, the list id.
	 */
	static final String IN_LIST = " AND lid =  ?";
	/**
	 * Sorts by list, then by position within the list, with the newest task first on equal
	 * positions.
	 */
	static final String USER_ORDER = "lid ASC,position ASC,created DESC";
	/**
	 * 86,400,000 ms; the `1000L` makes the product a long, ready to add to `currentTimeMillis`.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	static TasksListView open(Intent intent) {
		// The adapter gets a null cursor and the sort flag from `Prefs`; rows appear only after
		// `show`.
		TasksListView a = Robolectric.buildActivity(TasksListView.class, intent).setup().get();
		// The adapter createViews installs when not expired; onResume's prepListAdapter fills it.
		a.setListAdapter(new AgendaByDayAdapter(a, null, Prefs.isSortByDueDate()));
		// 100 ms of looper time lets delayed posts from startup run before the test acts.
		idle(100);
		return a;
	}

	static TasksListView open() {
		return open(new Intent(Intent.ACTION_MAIN));
	}

	static Cursor query(TasksListView a, String where, String order, String... args) {
		// With no arguments the query passes null rather than an empty array.
		return a.managedTasksQuery_(Task.CONTENT_URI, TasksListView.PROJECTION, where,
				args.length == 0 ? null : args, order);
	}

	static void show(TasksListView a, Cursor c) {
		((AgendaByDayAdapter) a.getListAdapter()).changeCursor(c);
	}

	static View row(TasksListView a, int position) {
		// Builds a fresh view for the position instead of reading the ListView's children.
		return a.getListAdapter().getView(position, null, a.getListView());
	}

	/** Titles of the shown rows; day headers in brackets. */
	static List<String> rows(TasksListView a) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = a.getListAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = row(a, i);
			// Header rows have no `TextView01`, only a date view, so a null here marks a header.
			TextView t = (TextView) v.findViewById(R.id.TextView01);
			out.add(t != null ? t.getText().toString()
					: "[" + ((TextView) v.findViewById(R.id.date)).getText() + "]");
		}
		return out;
	}

	@Test
	public void showsTasksOfListOrAllListsInEachOrderOfSortDialog() {
		long home = list("Home", null), work = list("Work", null);
		long now = System.currentTimeMillis();
		// Of these Home tasks, c is soft-deleted and d is cleared, so only a, b and e remain
		// visible; e is two days overdue.
		task("title", "b milk", "lid", home, "position", 2);
		task("title", "a bread", "lid", home, "position", 1, "due", now + 10 * DAY);
		task("title", "c gone", "lid", home, "position", 0, "deleted", 1);
		task("title", "d cleared", "lid", home, "position", 3, "completed", 1, "clearcompleted", 1);
		task("title", "e late", "lid", home, "position", 4, "due", now - 2 * DAY);
		task("title", "report", "lid", work, "position", 0);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();

		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));
		// User order is by position: a bread (1), b milk (2), e late (4).
		assertEquals("[a bread, b milk, e late]", rows(a).toString());

		menu(a, "Sort by");
		// The sort dialog's choice is saved in `Prefs` before the list is reloaded.
		pick("Due date");
		assertEquals(Prefs.SORT_BY_DUEDATE, Prefs.getSortBy());
		// Tasks with a due date come first, ordered by due date, followed by tasks without one in
		// user order.
		show(a, new MergeCursor(new Cursor[] {
				query(a, WHERE + IN_LIST + "  AND NOT (due = 0)", "due ASC, " + USER_ORDER, "" + home),
				query(a, WHERE + IN_LIST + "  AND ((due = 0) OR (due IS NULL))", USER_ORDER, "" + home) }));
		// The adapter adds headers: e late falls under Overdue, a bread (ten days out) under
		// Later, and b milk under No due date.
		assertEquals("[[Overdue], e late, [Later], a bread, [No due date], b milk]", rows(a).toString());

		menu(a, "Sort by");
		pick("Title");
		assertEquals(Prefs.SORT_BY_TASK, Prefs.getSortBy());
		// Without `IN_LIST`, rows from every list show, so Work's report appears too.
		show(a, query(a, WHERE, "title ASC "));
		assertEquals("[a bread, b milk, e late, report]", rows(a).toString());
	}

	static EditText field(TasksListView a) {
		return (EditText) a.findViewById(R.id.NewTask);
	}

	/** A finger moved dx pixels sideways over the list. */
	static void swipe(TasksListView a, int dx) {
		View w = a.findViewById(R.id.swipe_wrapper);
		long t = SystemClock.uptimeMillis();
		// A press at x=150, a move to 150+dx with 5 px of vertical drift, and a lift, all within
		// 100 ms; positive dx is a swipe to the right.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150 + dx, 105, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, 105, 0));
		// Runs whatever the gesture posted, such as saving the new chosen list.
		idle(0);
	}

	@Test
	public void quickAddsWithEnterAndAddButton() {
		long home = list("Home", null);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();
		EditText field = field(a);

		field.setText("milk");
		// Both the down and the up of Enter are sent, as a key press delivers them.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		field.setText("bread");
		a.findViewById(R.id.AddBT).performClick();
		// The field is emptied after each quick add.
		assertEquals("", field.getText().toString());
		// The rows are read in title order, so "bread" comes before "milk" whatever order they
		// were added in.
		show(a, query(a, WHERE + IN_LIST, "title ASC ", "" + home));
		assertEquals("[bread, milk]", rows(a).toString());

		// An empty field opens the editor instead.
		a.findViewById(R.id.AddBT).performClick();
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// The editor is asked to insert into the tasks URI.
		assertEquals(Task.CONTENT_URI, insert.getData());
	}

	@Test
	public void searchesTitleAndNoteWithQuote() {
		task("title", "call O'Neil");
		task("title", "ring", "note", "O'Neil's number");
		// "other" holds only "Neil", without the quote, so it must not match.
		task("title", "other", "note", "Neil");
		// An id of 0 is used with no list filter, so tasks of any list are searched.
		Prefs.setChoosenListLId(0);
		TasksListView a = open();

		field(a).setText("O'Neil");
		// getCursor's filter of the typed text
		String f = field(a).getText().toString().replace("'", "''");
		show(a, query(a, WHERE + " AND (title like '%" + f + "%' OR note like '%" + f + "%')",
				"title ASC "));
		assertEquals("[call O'Neil, ring]", rows(a).toString());
	}

	@Test
	public void choosesListBySwipeAndListDialog() {
		TasksListView a = open();
		swipe(a, 200); // no lists at all: nothing to choose
		// With no lists at all, the chosen id stays at -1.
		assertEquals(-1, Prefs.getChoosenListLId());

		// name order A B C; the provider's default order (lsid) is B C A
		long b = list("B", "a"), c = list("C", "b"), first = list("A", "c");
		// Starts on A, the first list by name.
		Prefs.setChoosenListLId(first);
		a = open();
		swipe(a, 200); // right: the previous list, round to the last
		// The previous list from A wraps to C, the last by name, so swiping follows name order
		// rather than lsid order.
		assertEquals(c, Prefs.getChoosenListLId());
		swipe(a, -200); // left: the next one, round to the first
		assertEquals(first, Prefs.getChoosenListLId());

		a.showListDialog();
		// The dialog's items are list cursors, so `pick` matches them by the `name` column.
		pick("B");
		assertEquals(b, Prefs.getChoosenListLId());
	}

	static void check(TasksListView a, int position) {
		((CheckBox) row(a, position).findViewById(R.id.CheckBox01)).performClick();
		idle(0);
	}

	@Test
	public void checkingCompletesSubtasksAndUncheckingReopensParents() {
		long home = list("Home", null);
		// p is the parent, c a child of p, and g a child of c; o stands apart.
		long p = task("title", "p", "lid", home, "position", 0);
		long c = task("title", "c", "lid", home, "position", 1, "pid", p, "indent", 2);
		long g = task("title", "g", "lid", home, "position", 2, "pid", c, "indent", 3);
		long o = task("title", "o", "lid", home, "position", 3);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();

		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));
		// Checking p completes p and all its descendants, but not o.
		check(a, 0);
		assertEquals("1 1 1 0", task(p, "completed") + " " + task(c, "completed") + " "
				+ task(g, "completed") + " " + task(o, "completed"));
		// Completing g through its parent also records its change bits, which read 8.
		assertEquals("8", task(g, "bf"));

		// The rows are queried again because completion changed them; completed rows stay visible.
		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));
		// Unchecking g at position 2 reopens g, its parent c and grandparent p.
		check(a, 2);
		assertEquals("0 0 0", task(p, "completed") + " " + task(c, "completed") + " "
				+ task(g, "completed"));
	}

	@Test
	public void deletesWithConfirmationAndSubtasks() {
		long home = list("Home", null);
		long t = task("title", "a", "lid", home, "position", 0);
		long p = task("title", "b", "lid", home, "position", 1);
		long c = task("title", "c", "lid", home, "position", 2, "pid", p, "indent", 2);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();
		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));

		// Row 0 is task a; the positive button confirms this single delete.
		context(a.getListView(), 0, "Delete");
		button(DialogInterface.BUTTON_POSITIVE);
		// The delete is soft: the row is flagged deleted and gets change bits 16.
		assertEquals("1 16", task(t, "deleted") + " " + task(t, "bf"));

		// After the query runs again, row 0 is b, the parent of c.
		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));
		context(a.getListView(), 0, "Delete");
		button(DialogInterface.BUTTON_NEUTRAL); // always
		// Answering "always" leads on to a second dialog that asks about the subtasks.
		assertEquals("Delete subtasks?", shadowOf(dialog()).getTitle());
		button(DialogInterface.BUTTON_POSITIVE);
		// Accepting deletes the parent together with its child.
		assertEquals("1 1", task(p, "deleted") + " " + task(c, "deleted"));
		// "Always" also turns the delete confirmation off for later deletes.
		assertFalse(Prefs.doConfirmOnTaskDelete());
	}

	@Test
	public void movesTaskToAnotherList() {
		long home = list("Home", "b"), work = list("Work", "a");
		// The task starts nested under a parent id of 9 at indent 2.
		long t = task("title", "milk", "lid", home, "pid", 9, "indent", 2);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();
		show(a, query(a, WHERE + IN_LIST, USER_ORDER, "" + home));

		context(a.getListView(), 0, "Move to list");
		pick("Work");
		// After the move the task sits in Work, keeps Home as `ll_iid`, has change bits 96, indent
		// 1 and no parent.
		assertEquals(work + " " + home + " 96 1 null", task(t, "lid") + " " + task(t, "ll_iid") + " "
				+ task(t, "bf") + " " + task(t, "indent") + " " + task(t, "pid"));
	}

	@Test
	public void sharesTitleOfRowUnderDayHeaders() {
		task("title", "a");
		task("title", "b", "due", System.currentTimeMillis() + 10 * DAY);
		Prefs.setChoosenListLId(0);
		Prefs.setSortBy(Prefs.SORT_BY_DUEDATE);
		TasksListView a = open();
		// Due DESC puts b first and a, which has no due date, after it.
		show(a, query(a, WHERE, "due DESC"));
		assertEquals("[[Later], b, [No due date], a]", rows(a).toString());

		// Headers take positions 0 and 2, so position 3 is task a.
		context(a.getListView(), 3, "Share");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent that carries the row's title as its text.
		assertEquals("a", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void clearsCompletedInOneListThenAllLists() {
		long home = list("Home", null), work = list("Work", null);
		// h and w are completed, in Home and in Work; o is open.
		long h = task("title", "h", "lid", home, "completed", 1);
		long w = task("title", "w", "lid", work, "completed", 1);
		long o = task("title", "o", "lid", home);
		Prefs.setChoosenListLId(home);
		TasksListView a = open();

		// With Home chosen, only Home's completed tasks are cleared, and Home itself is flagged as
		// cleared.
		menu(a, "Clear completed");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 0 0", task(h, "clearcompleted") + " " + task(w, "clearcompleted") + " "
				+ task(o, "clearcompleted"));
		assertEquals("1 0", get(TList.fromId(home), "clearcompleted") + " "
				+ get(TList.fromId(work), "clearcompleted"));

		// An id of 0 makes the next clear cover every list, which reaches Work's w.
		Prefs.setChoosenListLId(0);
		menu(a, "Clear completed");
		button(DialogInterface.BUTTON_NEUTRAL); // always
		assertEquals("1 0", task(w, "clearcompleted") + " " + task(o, "clearcompleted"));
		// "Always" turns the clear confirmation off.
		assertFalse(Prefs.doConfirmOnClearCompleted());
	}

	@Test
	public void tapEditsTaskOrReturnsItToPicker() {
		long t = task("title", "milk");
		Prefs.setChoosenListLId(0);
		TasksListView a = open();
		show(a, query(a, WHERE, USER_ORDER));
		// In the normal main mode a tap opens the editor on that task's URI.
		click(a.getListView(), 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(Task.fromId(t), edit.getData());

		// When opened to pick, a tap returns the task URI as an OK result and finishes the screen.
		a = open(new Intent(Intent.ACTION_PICK, Task.CONTENT_URI));
		show(a, query(a, WHERE, USER_ORDER));
		click(a.getListView(), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Task.fromId(t), shadowOf(a).getResultIntent().getData());
		assertTrue(a.isFinishing());
	}
}
