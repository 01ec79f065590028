package com.raltaro.gtasksbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ListView;

import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the screen tests: rows through the providers, menus, dialogs, the main looper. */
public class Ui {
	public static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static long list(String name, String lsid) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("lsid", lsid);
		return ContentUris.parseId(cr().insert(TList.CONTENT_URI, v));
	}

	/** A task from column, value pairs. */
	public static long task(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.putObject((String) kv[i], kv[i + 1]);
		}
		return ContentUris.parseId(cr().insert(Task.CONTENT_URI, v));
	}

	public static String get(Uri uri, String column) {
		Cursor c = cr().query(uri, new String[] { column }, null, null, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	public static String task(long id, String column) {
		return get(Task.fromId(id), column);
	}

	/** Picks an options menu item by its title, as the activity builds the menu. */
	public static boolean menu(Activity a, String title) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				return a.onOptionsItemSelected(item);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog. */
	public static void button(int which) {
		dialog().getButton(which).performClick();
		idle(0);
	}

	public static void item(int which) {
		shadowOf(dialog()).clickOnItem(which);
		idle(0);
	}

	/** Clicks the latest dialog's item shown as text: a menu item, a list name or a plain item. */
	public static void pick(String text) {
		Adapter items = shadowOf(dialog()).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object o = items.getItem(i);
			if (o instanceof Cursor) {
				o = ((Cursor) o).getString(((Cursor) o).getColumnIndex("name"));
			} else if (o instanceof MenuItem) {
				o = ((MenuItem) o).getTitle();
			}
			if (text.equals(String.valueOf(o))) {
				item(i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Long-presses the row at position (its context menu) and picks the item titled so. */
	public static void context(ListView list, int position, String title) {
		idle(100);
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		pick(title);
	}

	/** Taps the row at position. */
	public static void click(ListView list, int position) {
		idle(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle(0);
	}

	public static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(0);
	}
}
