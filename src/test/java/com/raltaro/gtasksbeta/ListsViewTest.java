/*
 * Drives the lists screen end to end through the provider and the activities. The test seeds two
 * lists, opens the main screen on one of them, and presses Back twice to reach the lists screen.
 * There it renames a list, adds a list and opens one. The `name` helper fills in and confirms
 * whichever naming dialog is on top. `names` reads the adapter's rows in shown order. Provider
 * rows and the chosen list id in `Prefs` are the state shared between the screens.
 */
package com.raltaro.gtasksbeta;

import static com.raltaro.gtasksbeta.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;

import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lists screen, reached by Back on the main screen's empty field. */
@RunWith(RobolectricTestRunner.class)
public class ListsViewTest {

	/**
	 * Precondition: the latest alert dialog's view is the name EditText; any other view fails the
	 * cast.
	 */
	static void name(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		// The positive button applies the name, and `Ui.button` then idles the looper so the
		// change is written before the next assertion.
		button(DialogInterface.BUTTON_POSITIVE);
	}

	static String names(ListsView lists) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lists.getListAdapter().getCount(); i++) {
			// Each adapter item is the cursor moved to row i, so the `name` column is read row by
			// row, giving for example "[House, Shop, Work]".
			Cursor c = (Cursor) lists.getListAdapter().getItem(i);
			out.add(c.getString(c.getColumnIndex("name")));
		}
		return out.toString();
	}

	@Test
	public void backOpensListsToRenameAddAndOpenOne() {
		long home = list("Home", "h"), work = list("Work", "w");
		ContentValues synced = new ContentValues();
		// An insert through the provider leaves a list dirty, so Home is marked clean here and the
		// later "1" can only come from the rename.
		synced.put("_sync_dirty", 0);
		cr().update(TList.fromId(home), synced, null, null);
		Prefs.setChoosenListLId(home);
		TasksListView main = TasksListViewTest.open();

		TasksListViewTest.field(main).setText("x");
		key(main, KeyEvent.KEYCODE_BACK); // clears the field first
		assertEquals("", TasksListViewTest.field(main).getText().toString());
		// The first Back only empties the field and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		key(main, KeyEvent.KEYCODE_BACK);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(TList.CONTENT_URI, intent.getData());
		// The lists screen is built from the exact intent the main screen started.
		ListsView lists = Robolectric.buildActivity(ListsView.class, intent).setup().get();

		context(lists.getListView(), 0, "Rename list");
		// The rename dialog opens pre-filled with the current name.
		assertEquals("Home", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		name("House");
		assertEquals("House 1", get(TList.fromId(home), "name") + " "
				+ get(TList.fromId(home), "_sync_dirty"));

		menu(lists, "Add list");
		name("Shop");
		assertEquals("[House, Shop, Work]", names(lists));
		// The new list's id is taken as the next id after Work's; a list added by the user starts
		// dirty.
		assertEquals("1", get(TList.fromId(work + 1), "_sync_dirty"));

		// Position 2 is Work in the name-sorted rows [House, Shop, Work].
		click(lists.getListView(), 2);
		assertTrue(lists.isFinishing());
		intent = shadowOf(lists).getNextStartedActivity();
		main = Robolectric.buildActivity(TasksListView.class, intent).setup().get();
		// Opening a row stores it as the chosen list before the main screen reads it.
		assertEquals(work, Prefs.getChoosenListLId());
		assertEquals(Task.CONTENT_URI, main.getIntent().getData());
	}
}
