/*
 * Takes one home-screen widget through its whole life: configuration in ConfigureActivity, the
 * task rows WidgetProvider draws, the click target, a refresh by WidgetProvider.UpdateService
 * after a task is added, and cleanup on deletion. task() inserts rows with rising positions, so
 * insertion order sets position. shown() reads the texts of the TEXT_IDS slots from the view that
 * ShadowAppWidgetManager holds for a widget. Settings are checked in the
 * ConfigureActivity.PREFS_NAME preferences, under keys that end in the widget id.
 */
package com.raltaro.gtasksbeta.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.view.ConfigureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The widget id used throughout; the second widget uses ID + 1.
	 */
	static final int ID = 7;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by task(): each insert takes the next value, starting at 1.
	 */
	int position;

	long insert(Uri uri, ContentValues values) {
		return ContentUris.parseId(app.getContentResolver().insert(uri, values));
	}

	/**
	 * flag names a column to set true, such as "completed" or "deleted"; null leaves both unset.
	 */
	void task(long lid, String title, long due, String flag) {
		ContentValues values = new ContentValues();
		values.put("lid", lid);
		values.put("title", title);
		values.put("due", due);
		values.put("position", ++position);
		if (flag != null) {
			values.put(flag, true);
		}
		insert(Task.CONTENT_URI, values);
	}

	/**
	 * Selects the item whose text matches. With duplicates the last match wins; with no match the
	 * selection stays as it was.
	 */
	static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
			}
		}
	}

	static String[] shown(View widget) {
		String[] titles = new String[WidgetProvider.TEXT_IDS.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) widget.findViewById(WidgetProvider.TEXT_IDS[i])).getText().toString();
		}
		return titles;
	}

	@Test
	public void configuredWidgetShowsOpenTasksOfItsListFollowsChangesAndForgetsItsSettings() {
		// without a widget id the configuration cancels
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		ConfigureActivity none = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

		ContentValues values = new ContentValues();
		values.put("name", "Work");
		long work = insert(TList.CONTENT_URI, values);
		values.put("name", "Home");
		// The same ContentValues are reused, so Home differs from Work only by its name.
		long home = insert(TList.CONTENT_URI, values);
		long now = System.currentTimeMillis();
		// Elsewhere sits in Work, and Done and Gone are completed or deleted. That leaves nine
		// open Home tasks.
		task(work, "Elsewhere", now, null);
		task(home, "Done", now, "completed");
		task(home, "Gone", now, "deleted");
		task(home, "Undated", 0, null);
		// Days are inserted from 6 down to 1, so position runs opposite to due date, and the
		// widget's order must come from the dates.
		for (int i = 6; i > 0; i--) {
			task(home, "Day " + i, now + i * DAY, null);
		}
		task(home, "Overdue", now - DAY, null);
		task(home, "Undated too", 0, null);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(ID, new ComponentName(app, WidgetProvider.class));
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		ConfigureActivity conf = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
		select((Spinner) conf.findViewById(R.id.list_spinner), "Home");
		select((Spinner) conf.findViewById(R.id.order_spinner), "Due date");
		select((Spinner) conf.findViewById(R.id.style_spinner), "Dark");
		conf.findViewById(R.id.conf_save).performClick();

		assertTrue(conf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(ID, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		SharedPreferences prefs = app.getSharedPreferences(ConfigureActivity.PREFS_NAME, 0);
		// Choosing Due date and Dark is stored as order 1 and style 2.
		assertEquals(home, prefs.getLong("prefix_list_" + ID, -9));
		assertEquals(1, prefs.getInt("prefix_order_" + ID, -9));
		assertEquals(2, prefs.getInt("prefix_style_" + ID, -9));

		// open tasks of the list by due date, undated last, eight at most; the dark style
		View widget = widgets.getViewFor(ID);
		// Eight slots sorted by due date: Overdue, then Day 1..Day 6, then undated tasks by
		// position. So Undated shows, and Undated too, the ninth task, does not.
		assertEquals("[Overdue, Day 1, Day 2, Day 3, Day 4, Day 5, Day 6, Undated]",
				Arrays.toString(shown(widget)));
		// The first slot holds the overdue task and gets the overdue colour; the next one is light
		// grey in the dark style.
		assertEquals(app.getResources().getColor(R.color.task_list_overdue),
				((TextView) widget.findViewById(R.id.task_1)).getCurrentTextColor());
		assertEquals(Color.LTGRAY, ((TextView) widget.findViewById(R.id.task_2)).getCurrentTextColor());

		// a click opens the list
		widget.findViewById(R.id.taskbody).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TasksListView.class.getName(), open.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(TList.CONTENT_URI, home), open.getData());

		// a task added on the list screen reaches the widget, and a second widget on the same list
		widgets.bindAppWidgetId(ID + 1, new ComponentName(app, WidgetProvider.class));
		// The second widget is configured by writing its list key directly, without the activity.
		prefs.edit().putLong("prefix_list_" + (ID + 1), home).commit();
		Prefs.setChoosenListLId(home);
		TasksListView list = Robolectric.buildActivity(TasksListView.class).setup().get();
		((EditText) list.findViewById(R.id.NewTask)).setText("Fresh");
		list.findViewById(R.id.AddBT).performClick();
		Intent update;
		// Skips other started services until it reaches the UpdateService start that the new task
		// caused.
		while (!WidgetProvider.UpdateService.class.getName().equals(
				(update = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
		}
		// Running that service refreshes the widget, and its last slot now shows Fresh.
		Robolectric.buildService(WidgetProvider.UpdateService.class, update).create().startCommand(0, 1);
		assertEquals("Fresh", shown(widgets.getViewFor(ID))[7]);
		// leaves the first widget's click working
		widgets.getViewFor(ID).findViewById(R.id.taskbody).performClick();
		assertEquals(ContentUris.withAppendedId(TList.CONTENT_URI, home),
				shadowOf(app).getNextStartedActivity().getData());

		// removing the widget drops its settings
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
		// Idling delivers the broadcast to WidgetProvider. Afterwards no key for widget 7 remains,
		// while keys ending in "_8" are not matched by this check.
		shadowOf(Looper.getMainLooper()).idle();
		for (String key : prefs.getAll().keySet()) {
			assertTrue(key, !key.endsWith("_" + ID));
		}
	}
}
