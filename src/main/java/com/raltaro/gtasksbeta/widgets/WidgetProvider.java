/*
 * Builds a home screen widget that lists up to eight open tasks from the task provider. Both
 * onUpdate and UpdateService.onStart loop over widget ids and call updateAppWidget. That method
 * reads the widget's list id, sort order and style from the ConfigureActivity preferences, gets
 * RemoteViews from buildUpdate and pushes them to AppWidgetManager. buildUpdate picks a layout,
 * queries rows through getCursor, fills the TEXT_IDS slots in cursor order and wires a click that
 * opens TasksListView. onDeleted drops a widget's stored settings, and onReceive sends a single-id
 * DELETED broadcast straight to it.
 */
package com.raltaro.gtasksbeta.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.data.TaskList;
import com.raltaro.gtasksbeta.data.Tasks;
import com.raltaro.gtasksbeta.data.TasksProvider;
import com.raltaro.gtasksbeta.view.ConfigureActivity;

import java.util.Arrays;

public class WidgetProvider extends AppWidgetProvider
{
    private static final String TAG = "GTasksWidgetProvider";
    private GoogleAnalyticsTracker tracker;

    /**
     * Called with the ids the system wants refreshed; each id is rebuilt independently through
     * updateAppWidget.
     */
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

        if(debug) {
		    Log.e(TAG, "onUpdate() " + Arrays.toString(appWidgetIds));
        }
        // Analytics errors are caught and printed so a failing tracker cannot stop the widget
        // refresh below.
        try {
            tracker = ViewHelper.getTracker();
            ViewHelper.getTracker().trackPageView("/widget/update");
        }catch(Exception e) {
            e.printStackTrace();
        }

        final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}


    /**
     * Removes the three per-widget preference keys, built as prefix plus widget id, for every
     * deleted id in one commit per id.
     */
    @Override
    public void onDeleted (Context context, int[] appWidgetIds)
    {
        Log.d(TAG, "onDeleted");
        SharedPreferences prefs;
        final int N = appWidgetIds.length;
        for(int i=0;i<N;i++) {
            prefs = context.getSharedPreferences(ConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
            // Clears this widget's list, order and style settings so an id reused later starts
            // from the defaults.
            prefs
                    .edit().remove(ConfigureActivity.PREF_PREFIX_KEY_LIST + appWidgetIds[i])
                    .remove(ConfigureActivity.PREF_PREFIX_KEY_ORDER + appWidgetIds[i])
                    .remove(ConfigureActivity.PREF_PREFIX_KEY_STYLE + appWidgetIds[i])
                    .commit();

        }

    }
    /**
     * A DELETED broadcast carrying one id in EXTRA_APPWIDGET_ID is handled here rather than by the
     * superclass. An invalid id is ignored, and every other action is left to the superclass
     * dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] {appWidgetId});
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Missing preferences fall back to list -1 (all lists), user order and style 1. For example,
     * widget 7 reads the key PREF_PREFIX_KEY_LIST followed by "7"; if that key is absent, tasks
     * from all lists are shown in the widget_initialized layout.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId)
    {
        if(debug) {
            Log.v(TAG, "updateAppWidget");
        }
        SharedPreferences prefs = context.getSharedPreferences(
                ConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
        long selectedListLId = prefs.getLong(
                ConfigureActivity.PREF_PREFIX_KEY_LIST + appWidgetId, -1);

        int selectedOrder = prefs.getInt(
                ConfigureActivity.PREF_PREFIX_KEY_ORDER + appWidgetId, Prefs.SORT_BY_USERORDER);

        int themeType = prefs.getInt(
                ConfigureActivity.PREF_PREFIX_KEY_STYLE + appWidgetId, 1);

        if (debug) {
            System.out
                    .println("[" + appWidgetId + "] " + selectedListLId + " / " + selectedOrder);

        }


        // Any list id above zero is logged as "specific", otherwise as "all". Exceptions are
        // swallowed so tracking never blocks the update.
        try {
            ViewHelper.getTracker().trackPageView( "/widget/conf/list/" +
                    (( selectedListLId > 0) ? "specific" : "all"));
            ViewHelper.getTracker().trackPageView( "/widget/conf/order/" +
                selectedOrder );
        }catch(Exception e) {}

        // Builds the full view set synchronously on the caller's thread, including the database
        // query.
        RemoteViews updateViews = UpdateService.buildUpdate(context,selectedListLId ,selectedOrder,themeType);

        if(debug) {
            Log.v(TAG, "updateAppWidget:setIt");
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Replaces the whole view for this one id; other instances keep their own settings and
        // views.
        manager.updateAppWidget(appWidgetId, updateViews);
        if(debug) {
            Log.v(TAG, "updateAppWidget:done");
        }
	}


    /**
     * Started, not bound, service that refreshes every instance of this widget when started;
     * onBind returns null.
     */
    public static class UpdateService extends Service {



        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        static TasksProvider getTasksProvider() {
            return ViewHelper.getTasksProvider();
        }

        /**
         * Excludes rows whose deleted, clearcompleted or completed column equals 1. A list id
         * above -1 adds a bound "lid = ?" filter; for example, list 12 gives selection args
         * {"12"}. An order value outside the three cases leaves the returned cursor null.
         */
        static Cursor getCursor(Context context,long selectedListLId,int selectedOrder) {
            if(debug) {
                Log.v(TAG, "getCursor");
            }
            final String selectNotDeleted = "NOT (" + "deleted" + " = 1)";
            final String selectNotCleared = "NOT (" + "clearcompleted" + " = 1)";
            final String selectNotCompleted = "NOT (" + "completed" + " = 1)";

            String selectClause = " " + selectNotDeleted + " AND "
                    + selectNotCleared + " AND " + selectNotCompleted;
            String[] selectionArgs = null;
            if (selectedListLId > -1) {
                selectClause += " AND " + "lid" + " =  ?";
                selectionArgs = new String[] {
                        Long.toString(selectedListLId)
                };
            }

            Cursor cursor = null;
            switch (selectedOrder) {
                // Groups tasks by list, then by stored position, with newer tasks first on ties.
                case Prefs.SORT_BY_USERORDER: {
                    String sortOrder = "lid" + " ASC,"
                            + "position" + " ASC," +
                            "created" + " DESC";
                    cursor = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
                            TasksListView.PROJECTION, selectClause,
                            selectionArgs, sortOrder);
                    break;
                }
                case Prefs.SORT_BY_DUEDATE:
                {
                    // Tasks with a due date first, then the undated ones
                    String dueDateSelect = selectClause + "  AND NOT ("
                            + "due" + " = 0)";
                    String dueDateOrder = "due" + " ASC, "
                            + "lid" + " ASC,"
                            + "position" + " ASC," + "created"
                            + " DESC";
                    // The same selectionArgs fit both queries because each clause holds the single
                    // "?" only when a list filter was added.
                    Cursor c1 = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
                            TasksListView.PROJECTION, dueDateSelect,
                            selectionArgs, dueDateOrder);
                    // In SQL, "NOT (due = 0)" is not true when due is NULL, so NULL-dated rows
                    // drop out of the first query and are picked up here.
                    String dateLessSelect = selectClause
                            + "  AND ((" + "due" + " = 0) OR ("
                            + "due" + " IS NULL))";
                    String dateLessOrder = "lid" + " ASC,"
                            + "position" + " ASC," + "created"
                            + " DESC";
                    Cursor c2 = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
                            TasksListView.PROJECTION, dateLessSelect,
                            selectionArgs, dateLessOrder);
                    // MergeCursor yields every row of c1 before any row of c2, and closing it
                    // closes both.
                    cursor = new MergeCursor(new Cursor[] {
                            c1, c2
                    });
                    break;
                }
                case Prefs.SORT_BY_TASK:
                {
                    // Alphabetical by title, then the same list, position and creation tie-breaks
                    // as user order.
                    String sortOrder = "title"
                            + " ASC, " + "lid" + " ASC,"
                            + "position" + " ASC," + "created"
                            + " DESC";
                    cursor = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
                            TasksListView.PROJECTION, selectClause,
                            selectionArgs, sortOrder);
                    break;
                }

            }
            if(debug) {
                Log.v(TAG, "getCursor:done");
            }
            return cursor;

        }

        /**
         * Refreshes every placed instance of WidgetProvider, then stops with this startId so a
         * later start request keeps the service alive.
         */
        @Override
        public void onStart(Intent intent, int startId) {
            Log.i("GTasksWidgetProvider.UpdateService", "onStart()");

            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            ComponentName thisName = new ComponentName(this, WidgetProvider.class);
            int[] appWidgetIds = manager.getAppWidgetIds(thisName);
            final int N = appWidgetIds.length;

            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                updateAppWidget(this, manager, appWidgetId);
            }
            stopSelf(startId);
        }


        /**
         * Style 0 uses widget_initialized2, style 1 uses widget_initialized, and style 2 uses
         * widget_initialized3 with light gray text instead of black. Overdue rows take the
         * task_list_overdue color.
         */
        public static RemoteViews buildUpdate(Context context,long selectedListLId, int selectedOrder,int style) {


            if(debug) {
                Log.i("UpdateService","buildUpdate() ");
            }
            RemoteViews updateViews = null;

            if (debug) {
                Log.v(TAG, "list id:  " + selectedListLId);
            }

            int colorOverDue = context.getResources().getColor(R.color.task_list_overdue);
            int normalTextColor = Color.BLACK;
            switch(style) {
                case 0:
                     updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_initialized2);
                    break;
                case 1:
                     updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_initialized);
                    break;
                case 2:
                    updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_initialized3);
                    normalTextColor = Color.LTGRAY;
                    break;
            }


            Thread.yield();



            Cursor c=getCursor(context,selectedListLId,selectedOrder);

            Thread.yield();

            Intent intent = new Intent(context, TasksListView.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Only a specific list puts that list's URI on the intent; for all lists,
            // TasksListView opens without data.
            if (selectedListLId > -1) {
                intent.setData(ContentUris.withAppendedId(TaskList.TList.CONTENT_URI,
                        selectedListLId));
            }
            // A matching PendingIntent carries the same list URI. FLAG_UPDATE_CURRENT keeps it, so
            // another widget on the same list still opens it.
            final PendingIntent listClick = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the task area, rather than a single row, opens the list.
            updateViews.setOnClickPendingIntent(R.id.taskbody, listClick);

            // Read once so every row is compared against the same instant.
            long currentTimestamp = System.currentTimeMillis();

            // Reads at most one row per slot. Once the cursor is exhausted, the remaining slots
            // are blanked; for example, three tasks fill task_1 to task_3 and clear task_4 to
            // task_8.
            for (int i = 0; i < TEXT_IDS.length; i++) {
                if (c.moveToNext()) {
                    int txtColor= normalTextColor;
                    final String title = c.getString(c
                            .getColumnIndex("title"));

                    // A row with an empty title uses up slot i without setting it, so that slot
                    // keeps the layout's own text and the next row goes to the next slot.
                    if( TextUtils.isEmpty(title) ) {
                        continue;
                    }
                    final long due = c.getLong(c
                            .getColumnIndex("due"));
                    // A due value of 0 means no date, so only positive values earlier than now
                    // count as overdue. For example, due = now − 1000 turns red, while due = 0
                    // keeps the normal color.
                    if ((due < currentTimestamp) && (due>0)) {
                      txtColor =  colorOverDue;
                    }
                    updateViews.setTextViewText(TEXT_IDS[i], title);
                    updateViews.setTextColor(TEXT_IDS[i], txtColor);
                    Thread.yield();
                } else {


                    updateViews.setTextViewText(TEXT_IDS[i], "");
                }
            }

            // Closing here also closes both sub-cursors in the due-date case.
            c.close();

            return updateViews;
        }

    }
    /**
     * Gates the verbose Log and println output across the class.
     */
    private static boolean debug = false;

    /**
     * Row slots are filled in this order; their count of eight caps how many tasks the widget
     * shows.
     */
    public static final int[] TEXT_IDS = {
            R.id.task_1, R.id.task_2, R.id.task_3, R.id.task_4, R.id.task_5,
            R.id.task_6, R.id.task_7, R.id.task_8
    };
}
