/*
 * Checks that the Settings screen reached from the main menu writes the values that `Prefs` reads.
 * `click` finds a preference row by key, taps it the way a user does and runs the main looper.
 * `choose` calls `click` to open a list preference, then taps the dialog entry whose label
 * matches. Both helpers throw `AssertionError` when the key or the entry is not found.
 */
package com.raltaro.gtasksbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the row of the preference with this key, as a user does. */
	public static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Every adapter row is cast to `Preference`, so a screen with any other kind of row
			// would fail here.
			if (key.equals(((android.preference.Preference) rows.getItem(i)).getKey())) {
				// `getView` builds a fresh row view to pass to the click; the list's own children
				// are not needed.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				// Idling makes the click's posted work, such as a toggle or an opened dialog,
				// happen before the helper returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Opens a list preference and picks the entry with this text. */
	public static void choose(PreferenceActivity screen, String key, String entry) {
		click(screen, key);
		// Assumes the list preference has just shown an AlertDialog of choices.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			// Entries are matched by their shown label, not by the stored value; the label "1
			// hour" is read back later as 60.
			if (entry.equals(items[i].toString())) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + key);
	}

	@Test
	public void settingsFromTheMenuChangeWhatPrefsReads() {
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		// The menu item with id 8 is expected to start Settings, as the next assertions check.
		shadowOf(list).clickMenuItem(8);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

		// These are the defaults before any change: confirm on delete is on, secure requests are
		// off, title size is 16 and auto-sync is 7.
		assertTrue(Prefs.doConfirmOnTaskDelete());
		assertFalse(Prefs.getSecureReqs());
		assertEquals(16, Prefs.getUiTitleSize());
		assertEquals(7, Prefs.getAutoSyncTime());

		// Tapping a checkbox preference flips its stored value.
		click(settings, "confirm_delete_task");
		click(settings, "SECURE_REQS_BOOL");
		choose(settings, "ui_title_size", "20");
		choose(settings, "autosync_time", "1 hour");

		assertFalse(Prefs.doConfirmOnTaskDelete());
		assertTrue(Prefs.getSecureReqs());
		assertEquals(20, Prefs.getUiTitleSize());
		// The label "1 hour" is stored as 60, so the auto-sync time is a count of minutes.
		assertEquals(60, Prefs.getAutoSyncTime());
	}
}
