/*
 * Drives TaskEditor through the intents it is opened with: ACTION_EDIT on a task URI,
 * ACTION_INSERT on the task table, ACTION_SEND with text, and the intent ShortcutActivity returns.
 * editor() builds the activity and runs it to the resumed state. Each test then acts on its views,
 * back key or menu, and reads the task row back to check the saved columns, the bf value and the
 * result code. Task rows, lists, dialogs, keys and menus are handled by statically imported
 * helpers.
 */
package com.raltaro.gtasksbeta.view;

import static com.raltaro.gtasksbeta.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.data.Tasks.Task;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The editor's jobs: edit, new task, shared text and the home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {

	static ActivityController<TaskEditor> editor(Intent intent) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(TaskEditor.class, intent).setup();
	}

	/** The editor on a task, as a tap on its row in the main screen opens it. */
	static TaskEditor edit(long id) {
		return editor(new Intent(Intent.ACTION_EDIT, Task.fromId(id))).get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The task an inserting editor created. */
	static long created(Activity a) {
		// The result intent carries the new task's URI as its action string, and parseId reads the
		// row id from its last segment.
		return ContentUris.parseId(Uri.parse(shadowOf(a).getResultIntent().getAction()));
	}

	@Test
	public void editsTitleNoteAndDueDateThenRemovesDate() {
		// Both tasks start with a date so that the second one can test removing it.
		long t = task("title", "milk", "note", "2l", "due", System.currentTimeMillis());
		long u = task("title", "bread", "note", "", "due", System.currentTimeMillis());

		TaskEditor e = edit(t);
		type(e, R.id.title, "milk!");
		type(e, R.id.note, "3l");
		e.findViewById(R.id.DateBT).performClick();
		((DatePickerDialog) dialog()).updateDate(2030, 0, 5);
		button(DialogInterface.BUTTON_POSITIVE);
		// Back saves and finishes. With title, note and date changed, bf then reads 7.
		key(e, KeyEvent.KEYCODE_BACK);
		assertTrue(e.isFinishing());
		assertEquals("milk! 3l 7", task(t, "title") + " " + task(t, "note") + " " + task(t, "bf"));
		assertEquals("" + new GregorianCalendar(2030, 0, 5).getTimeInMillis(), task(t, "due"));

		e = edit(u);
		// Removing the date stores due 0 and leaves bf at 4.
		e.findViewById(R.id.RemoveDateBT).performClick();
		key(e, KeyEvent.KEYCODE_BACK);
		assertEquals("bread 0 4", task(u, "title") + " " + task(u, "due") + " " + task(u, "bf"));

		// a rotation keeps the typed text
		ActivityController<TaskEditor> c = editor(new Intent(Intent.ACTION_EDIT, Task.fromId(u)));
		type(c.get(), R.id.title, "rye");
		// The back key goes to the recreated instance, which must still hold "rye".
		c.recreate();
		key(c.get(), KeyEvent.KEYCODE_BACK);
		assertEquals("rye", task(u, "title"));
	}

	@Test
	public void revertKeepsTaskAndDeleteMarksIt() {
		long t = task("title", "milk", "note", "2l");

		TaskEditor e = edit(t);
		type(e, R.id.title, "tea");
		// Revert cancels, and title, note and bf stay as they were, so "tea" never reaches the
		// row.
		menu(e, "Revert");
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		assertEquals("milk 2l 0", task(t, "title") + " " + task(t, "note") + " " + task(t, "bf"));

		e = edit(t);
		// Delete keeps the row but sets deleted to 1 and bf to 16.
		menu(e, "Delete");
		assertTrue(e.isFinishing());
		assertEquals("1 16", task(t, "deleted") + " " + task(t, "bf"));
	}

	@Test
	public void newTaskIsSavedOrRemovedWhenUntouchedOrDiscarded() {
		long home = list("Home", null);
		Prefs.setChoosenListLId(home);

		ActivityController<TaskEditor> c = editor(new Intent(Intent.ACTION_INSERT, Task.CONTENT_URI));
		// The inserting editor creates its row at once, so the id is read before anything is
		// typed.
		long untouched = created(c.get());
		key(c.get(), KeyEvent.KEYCODE_BACK);
		// The lifecycle runs to destroy before the check; the untouched new row ends marked
		// deleted.
		c.pause().stop().destroy();
		assertEquals("1", task(untouched, "deleted"));

		c = editor(new Intent(Intent.ACTION_INSERT, Task.CONTENT_URI));
		long saved = created(c.get());
		type(c.get(), R.id.title, "bread");
		key(c.get(), KeyEvent.KEYCODE_BACK);
		c.pause().stop().destroy();
		// A typed title is saved into the chosen list with deleted 0 and bf 1.
		assertEquals("bread " + home + " 0 1", task(saved, "title") + " " + task(saved, "lid") + " "
				+ task(saved, "deleted") + " " + task(saved, "bf"));

		c = editor(new Intent(Intent.ACTION_INSERT, Task.CONTENT_URI));
		long discarded = created(c.get());
		type(c.get(), R.id.title, "tea");
		// Discard cancels and marks the new row deleted even though a title was typed.
		menu(c.get(), "Discard");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertEquals("1", task(discarded, "deleted"));
	}

	@Test
	public void sharedTextGoesToChosenList() {
		// the default list comes after the other in the provider's default order (lsid)
		long home = list("Home", "z"), work = list("Work", "a");
		Prefs.setDefaulListId(home);

		TaskEditor e = editor(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "call mom")).get();
		Spinner lists = (Spinner) e.findViewById(R.id.list_spinner);
		assertEquals(View.VISIBLE, e.findViewById(R.id.list_holder).getVisibility());
		assertEquals("Home", lists.getSelectedItem());
		// Switches to whichever of the two lists is not selected, which is Work.
		lists.setSelection(lists.getSelectedItemPosition() == 0 ? 1 : 0);
		key(e, KeyEvent.KEYCODE_BACK);
		long t = created(e);
		// The shared text goes into the note, and the task lands in the list that was picked.
		assertEquals("call mom " + work, task(t, "note") + " " + task(t, "lid"));
	}

	@Test
	public void sharedTextWithNoListsIsKept() {
		TaskEditor e = editor(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "call dad")).get();
		// With no list at all, the shared text is still saved when the editor finishes.
		key(e, KeyEvent.KEYCODE_BACK);
		assertTrue(e.isFinishing());
		assertEquals("call dad", task(created(e), "note"));

		// styled text, as some apps share it
		e = editor(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, new SpannableString("call mom"))).get();
		key(e, KeyEvent.KEYCODE_BACK);
		assertEquals("call mom", task(created(e), "note"));
	}

	@Test
	public void shortcutOpensEditorWithListChoice() {
		list("Home", null);
		list("Work", null);
		Activity s = Robolectric.buildActivity(ShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		// The shortcut activity finishes at once with RESULT_OK and puts the shortcut intent in
		// EXTRA_SHORTCUT_INTENT.
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Intent shortcut = shadowOf(s).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		TaskEditor e = editor(shortcut).get();
		assertEquals(View.VISIBLE, e.findViewById(R.id.list_holder).getVisibility());
		// Opened from the shortcut, the editor shows the list chooser with both lists.
		assertEquals(2, ((Spinner) e.findViewById(R.id.list_spinner)).getCount());
	}
}
