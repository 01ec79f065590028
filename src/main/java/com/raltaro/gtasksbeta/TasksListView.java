/*
 * Shows the tasks of one chosen list, or of all lists, in a list activity whose header text field
 * both filters the rows by title or note and quick-adds a typed task, while horizontal swipes step
 * through the lists. On resume, prepListAdapter builds a MyCursorAdapter over getCursor() and
 * installs it inside the AgendaByDayAdapter; later refreshes from typing, the sort and list
 * dialogs, swipes and sync-state changes go through updateListAdapter, which only swaps the
 * cursor. The chosen list id and sort order live in Prefs and are reread on every query.
 * Sync-state changes arrive through Prefs.ssListener and are posted to mHandler, which redraws a
 * spinner or error icon inside the text field. Checking, unchecking and deleting a task also walk
 * its parent or child tasks through the recursive update and updateParents.
 */
package com.raltaro.gtasksbeta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltaro.gtasksbeta.data.ListsProvider;
import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.data.Tasks.TaskBit;
import com.raltaro.gtasksbeta.data.TasksProvider;
import com.raltaro.gtasksbeta.helpers.UpdatesHelper;
import com.raltaro.gtasksbeta.list.AgendaByDayAdapter;
import com.raltaro.gtasksbeta.list.SwipeListItemListener;
import com.raltaro.gtasksbeta.list.SwipeListItemWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class TasksListView extends ListActivity implements SwipeListItemListener
{
  /**
   * Log tag used by onStop and the context-menu error paths.
   */
  private static final String TAG = "TaskList ";
  private static final boolean debug = false;

  private static final String gtasks = "http://andappstore.com/AndroidApplications/apps/gTasks";
  private static final String gtasks_full = "http://andappstore.com/AndroidApplications/apps/gTasks_FULL";
  private static final boolean experimental = true;

  /**
   * All lists sorted by name; swipes move through its rows, with listPos the row of the selected
   * list and listCount the number of rows.
   */
  private Cursor listsCursor;
  // the tasks cursors that getCursor has managed
  private final ArrayList<Cursor> tasksCursors = new ArrayList<Cursor>();
  int listPos = 0;
  private int listCount;

  /**
   * Set in onCreate, so it refers to the most recently created instance.
   */
  public static TasksListView self;
  /**
   * Column order is relied on by position: COLUMN_INDEX_TITLE reads column 1 of rows built from
   * this projection.
   */
  public static final String[] PROJECTION = new String[]
  {
      "_id", // 0
      "title", // 1
      "note",// 2
      "due",// 3
      "completed",// 4
      "indent",// 5
  };

  /**
   * Index of "title" in PROJECTION; it must change if PROJECTION is reordered.
   */
  private static final int COLUMN_INDEX_TITLE = 1;

  private static final int DIALOG_LIST = 1;
  private static final int DIALOG_SORT_BY = 2;

  private View header;
  View footer;
  Uri uri;

  private ImageView backBt;
  private View addTaskBt;
  private EditText newTaskTf;

  GoogleAnalyticsTracker tracker;
  String titleSuffix;

  private Drawable mSyncFailure;
  private Drawable mWorkingSpinner;

  long lastShown = 0L;

  /**
   * Created while the activity is constructed, so every runnable posted here runs on that thread's
   * looper, where view changes can be made.
   */
  public final Handler mHandler = new Handler();

  /**
   * Rereads the stored sync state and redraws the indicator; posted by the sync listener rather
   * than run inline.
   */
  final Runnable mUpdateSyncNotif = new Runnable()
  {
    @Override
    public void run()
    {
      updateSyncState();
    }
  };

  /**
   * Shows the connectivity-error toast and records a page view; being public, it can be posted to
   * mHandler from outside this class.
   */
  public final Runnable mConnProblem = new Runnable()
  {
    @Override
    public void run()
    {
      Toast.makeText(TasksListView.this, R.string.notif_err_netconnectivity, Toast.LENGTH_LONG).show();
      tracker.trackPageView("/sync/err/conn");
    }
  };

  /**
   * Shows the service-down toast and records a page view; public so it can be posted from outside
   * this class.
   */
  public final Runnable mServiceProblem = new Runnable()
  {
    @Override
    public void run()
    {
      Toast.makeText(TasksListView.this, R.string.notif_err_service_down, Toast.LENGTH_LONG).show();
      tracker.trackPageView("/sync/err/service");
    }
  };

  /**
   * Shows a short success toast and records a page view.
   */
  final Runnable mSyncOk = new Runnable()
  {
    @Override
    public void run()
    {
      Toast.makeText(TasksListView.this, R.string.notif_sync_success, Toast.LENGTH_SHORT).show();
      tracker.trackPageView("/sync/ok");
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The tracker is set up first because the click handlers and dialogs created below record page
    // views through it.
    setupTracker();

    // Runs before createViews because it may store a new chosen list id, and prepListsSwipeCursor
    // inside createViews locates that id.
    sortOutIntents();
    createViews();
    self = this;

    // new-version check, off the UI thread
    new Thread(new UpdatesHelper(this)).start();
  }

  /**
   * Reads the chosen list id from Prefs on each call, so changes made elsewhere show up on the
   * next query.
   */
  long getSelectedListLId()
  {
    return Prefs.getChoosenListLId();
  }

  /*************************************************************************************************
   * 
   */

  public void prepListsSwipeCursor()
  {
    // Closes the earlier cursor, no longer managed, before replacing it. listPos stays 0 when the
    // selected list is not among the rows.
    if (listsCursor != null)
    {
      stopManagingCursor(listsCursor);
      listsCursor.close();
    }

    listsCursor = managedQuery(TList.CONTENT_URI, null, null, null, "name ASC");

    listPos = 0;
    listCount = 0;

    if (listsCursor != null)
    {
      listCount = listsCursor.getCount();

      // The fresh cursor starts before the first row, so each moveToNext here visits rows 0, 1,
      // 2... For example, with lists A(_id 5), B(_id 9) and C(_id 2) and id 9 selected, the loop
      // stops with listPos 1.
      for (int i = 0; i < listCount; i++)
      {
        listsCursor.moveToNext();

        if (getSelectedListLId() == listsCursor.getLong(listsCursor.getColumnIndex("_id")))
        {
          listPos = i;
          break;
        }
      }
    }
  }

  /*************************************************************************************************
   * 
   */

  void sortOutIntents()
  {

    // Normalizes the intent data to the task content URI. A list item URI also stores the list id
    // from its path segment at index 1 as the chosen list. A null URI is replaced outright, and
    // any other URI that is not a list item is left as it is.
    final Intent intent = getIntent();

    final Uri data = intent.getData();
    if (data != null && !Task.CONTENT_URI.equals(data))
    {
      if ("vnd.android.cursor.item/vnd.ssi.gtasksbeta.list".equals(ListsProvider.getType_(data)))
      {
        intent.setData(Task.CONTENT_URI);
        // Long.parseLong throws NumberFormatException if that path segment is not numeric.
        Prefs.setChoosenListLId(Long.parseLong(data.getPathSegments().get(1)));
      }
    }
    else
    {
      intent.setData(Task.CONTENT_URI);
    }

  }

  /*************************************************************************************************
   * 
   */

  void setupTracker()
  {
    // Records four page views: version and device, device, sort order, and SDK level. Any
    // exception is printed and then ignored, so startup continues.
    try
    {
      tracker = ViewHelper.getTracker();

      tracker.trackPageView("/version/" + ViewHelper.version + "/" + Build.DEVICE);
      tracker.trackPageView("/device/" + Build.DEVICE);
      tracker.trackPageView("/tasksView/order/" + Prefs.getSortBy());
      tracker.trackPageView("/sdk/" + Build.VERSION.SDK + "/" + Build.DEVICE);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /*************************************************************************************************
   * 
   */
  void setupHeaderView()
  {
    // The no-title feature has to be requested before setContentView, or the platform throws.
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    setContentView(R.layout.sw_taskslist);
    header = getWindow().findViewById(R.id.taskslist_header);
    header.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default_small));

    backBt = (ImageView) header.findViewById(R.id.backBT);

    backBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onBackKey();

        tracker.trackPageView("/backBt");
      }
    });

    addTaskBt = header.findViewById(R.id.AddBT);

    addTaskBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // With an empty field the button opens the full insert screen for the current data URI;
        // with text it adds the typed task at once.
        if (TextUtils.isEmpty(newTaskTf.getText()))
        {
          startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
          tracker.trackPageView("/insert");
        }
        else
        {
          quickAddTask();
          tracker.trackPageView("/quickAddBt");
        }

      }
    });

    // SYNC PROGRESS:
    // Get the spinner and failure images now so they can be swapped later
    final ProgressBar p = new ProgressBar(TasksListView.this, null, android.R.attr.progressBarStyleSmall);
    p.setIndeterminate(true);
    mWorkingSpinner = p.getIndeterminateDrawable();

    mSyncFailure = getResources().getDrawable(android.R.drawable.stat_notify_error);

    newTaskTf = (EditText) header.findViewById(R.id.NewTask);

    // to let draw both sync progr and hint
    // The background is pinned to the drawable of its current state.
    Drawable searchBarBackground = newTaskTf.getBackground();
    Drawable current = searchBarBackground.getCurrent();
    newTaskTf.setBackgroundDrawable(current);

    // Prefs holds this single listener, so each new header setup replaces the previous one; the
    // listener only posts to mHandler, so the redraw happens on that handler's looper.
    Prefs.ssListener = new ViewHelper.SyncStateListener()
    {

      public void onSynchChanged(final int newState)
      {
        mHandler.post(mUpdateSyncNotif);
      }

    };

    // Draws the current state now rather than waiting for the first change.
    updateSyncState();

    newTaskTf.addTextChangedListener(new TextWatcher()
    {

      // Debounce: every edit cancels the pending refresh and schedules a new one 300 ms later. For
      // example, three characters typed 100 ms apart give a single refresh 300 ms after the last
      // one.
      Runnable updater = new Runnable()
      {

        @Override
        public void run()
        {
          updateListAdapter();

        }
      };

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        mHandler.removeCallbacks(updater);
        mHandler.postDelayed(updater, 300);

      }
    });

    newTaskTf.setOnKeyListener(new View.OnKeyListener()
    {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        boolean handled = false;
        // Both key down and key up of Enter are consumed so no newline reaches the field. Only key
        // down with typed text adds the task, so it is added once.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          if (event.getAction() == KeyEvent.ACTION_DOWN && !TextUtils.isEmpty(newTaskTf.getText()))
          {
            quickAddTask();
          }
          handled = true;
        }
        return handled;
      }
    });

  }

  /**
   * Reads the stored state and hands it to setProgressBarState, which may reset a stale WORKING
   * state.
   */
  private void updateSyncState()
  {
    int syncState = Prefs.getSyncState();

    setProgressBarState(syncState);
  }

  /**
   * setupHeaderView must run first, because the field, buttons and icons it sets up are used below
   * and by getCursor. The footer must be found before isNotExpired, which changes its visibility.
   * The adapter starts with a null cursor, and prepListAdapter fills it later from onResume.
   */
  void createViews()
  {
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    setupHeaderView();

    footer = findViewById(R.id.taskslist_footer);
    titleSuffix = ": " + getText(R.string.l_newtask);

    // The wrapper reports swipe directions to onSwiped.
    final SwipeListItemWrapper wrapper = (SwipeListItemWrapper) findViewById(R.id.swipe_wrapper);
    wrapper.setSwipeListItemListener(this);

    // Long presses on rows reach onCreateContextMenu.
    getListView().setOnCreateContextMenuListener(this);

    if (isNotExpired())
    {
      final AgendaByDayAdapter adapter = new AgendaByDayAdapter(TasksListView.this, null,
          Prefs.isSortByDueDate());
      setListAdapter(adapter);
    }

    firstStartNotif();

    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
    {

      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
      {
      }
    });

    prepListsSwipeCursor();
  }

  /* one-time notice about the premium trial */
  private void firstStartNotif()
  {
    if (Prefs.hasShownPremiumNotif())
    {
      return;
    }

    ViewHelper.planSync(ViewHelper.PlanType.SHORTEST);
    Prefs.setShownPremiumNotif(true);

    if (!ViewHelper.isF())
    {
      // The message includes the value of ViewHelper.getTD().
      new AlertDialog.Builder(TasksListView.this)
          .setMessage(
              "This is fully functional free version of gTasks. As a bonus, 30 days trial of the premium features( autosync ) is included"
                  + " ( " + ViewHelper.getTD() + " days since start )."
                  + " After that period, you might continue to use the product for free "
                  + "or to choose to buy the one with premium features.")
          .setNeutralButton(android.R.string.ok, null).show();

      Prefs.setShownPremiumNotif(true);
    }

  }

  /**
   * Makes the footer visible and turns its text into a link that opens a web page in the browser.
   */
  void showP()
  {
    footer.setVisibility(View.VISIBLE);

    final TextView text = (TextView) footer.findViewById(R.id.FooterText);

    text.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(gtasks_full));
        startActivity(intent);
      }
    });
  }

  /**
   * The Update button chooses its target from ViewHelper.market: "m" searches the store for this
   * package, "f" opens one web page, and anything else opens the other. Cancelling the dialog
   * finishes the activity.
   */
  void showE()
  {
    new AlertDialog.Builder(TasksListView.this).setMessage("This version expired. Please update.")
        .setNeutralButton("Update", new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            if ("m".equals(ViewHelper.market))
            {
              intent.setData(Uri.parse("market://search?q=pname:" + R.class.getPackage().getName()));
            }
            else if ("f".equals(ViewHelper.market))
            {
              intent.setData(Uri.parse(gtasks_full));
            }
            else
            {
              intent.setData(Uri.parse(gtasks));
            }

            startActivity(intent);
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            finish();

          }
        }).show();
  }

  /**
   * Compares the current time with a fixed cutoff. Past it, the method shows showE's dialog, plans
   * a sync and returns false. Before it, the method hides the footer, shows it through showP when
   * ViewHelper.isTO__() is true, and returns true. It is called on creation and on every
   * getCursor, so these effects repeat on each refresh.
   */
  boolean isNotExpired()
  {

    if (new Date().getTime() > new GregorianCalendar(2010, 7, 10).getTime().getTime())
    {
      showE();

      ViewHelper.planSync(ViewHelper.PlanType.SHORTEST);

      return false;
    }
    else
    {
      footer.setVisibility(View.GONE);

      if (ViewHelper.isTO__())
      {
        showP();
      }

      return true;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Adapter preparation is delayed 80 ms; the optional start-up sync is delayed 500 ms.
    mHandler.postDelayed(prepListAdapter, 80);

    if (Prefs.syncOnStart())
    {
      mHandler.postDelayed(new Runnable()
      {

        @Override
        public void run()
        {
          ViewHelper.planSync(ViewHelper.PlanType.SHORTEST);
        }
      }, 500);
    }
  }

  /**
   * Rebuilds the tasks adapter on each resume. The URI is reread from the intent, so data stored
   * by onNewIntent takes effect here. Any exception, including a failed cast of the list adapter,
   * is printed and swallowed.
   */
  Runnable prepListAdapter = new Runnable()
  {

    @Override
    public void run()
    {
      try
      {
        uri = getIntent().getData();

        final AgendaByDayAdapter abda = (AgendaByDayAdapter) getListAdapter();
        final ResourceCursorAdapter prepareAdapter = prepareAdapter();
        // The existing AgendaByDayAdapter is kept and only the tasks adapter inside it is
        // replaced, its cursor closed.
        abda.changeCursor(null);
        abda.setAgendaAdapter(prepareAdapter);
        abda.notifyDataSetChanged();
        
        // The lists cursor is reloaded so swipes follow any lists added or renamed while paused.
        prepListsSwipeCursor();
        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };

  void showListsView()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, TList.CONTENT_URI);
    startActivity(intent);
  }

  /**
   * The new data is copied into the activity's original intent, because the rest of the class
   * reads getIntent(); sortOutIntents then normalizes it before the list is rebuilt on resume.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    getIntent().setData(intent.getData());

    sortOutIntents();
  }

  /**
   * Back first clears the filter text, which also refreshes the rows through the TextWatcher; only
   * with an empty field does it open the lists screen.
   */
  void onBackKey()
  {
    if (TextUtils.isEmpty(newTaskTf.getText()))
    {
      showListsView();
    }
    else
    {
      newTaskTf.setText("");
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg)
  {
    // The back key is always consumed, so it never reaches the default handling that would finish
    // the activity.
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        onBackKey();
        return true;
    }

    return super.onKeyDown(keyCode, msg);
  }

  @Override
  protected void onStop()
  {
    Log.v(TAG, "onStop");

    super.onStop();
  }

  /**
   * Calls onCreateDialog directly, so every opening builds a new dialog and runs a new query
   * instead of reusing a dialog managed by the activity.
   */
  void showListDialog()
  {
    final Dialog listDialog = onCreateDialog(DIALOG_LIST);
    listDialog.setOwnerActivity(TasksListView.this);
    listDialog.show();

    tracker.trackPageView("/changeList");
  }

  void showSortByDialog()
  {
    // Like showListDialog, it builds a fresh dialog on each call.
    final Dialog sortByDialog = onCreateDialog(DIALOG_SORT_BY);
    sortByDialog.setOwnerActivity(TasksListView.this);
    sortByDialog.show();

    tracker.trackPageView("/changeSortBy");
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog ret;
    switch (id)
    {
      case DIALOG_LIST:

        // Rows for the dialog, sorted by name; the click handler depends on this order.
        final Cursor cursor = managedQuery(TList.CONTENT_URI, new String[]
        { "_id", "name", "lsid" }, null, null, "name ASC");

        ret = new AlertDialog.Builder(TasksListView.this).setTitle(R.string.title_choose_title)
            .setCursor(cursor, new DialogInterface.OnClickListener()
            {
              // "which" is the position of the clicked row. The new cursor uses the same sort, so
              // moveToFirst followed by move(which) lands on the same row; for example, the third
              // row gives which 2 and row index 2.
              public void onClick(DialogInterface dialog, int which)
              {
                /* New Cursor as to avoid CursorWindow exception; in the shown order */

                final Cursor internalC = managedQuery(TList.CONTENT_URI, new String[]
                { "_id", "name", "lsid" }, null, null, "name ASC");
                internalC.moveToFirst();

                internalC.move(which);
                // The id is read with getInt and stored as a long, so ids beyond the int range
                // would be truncated.
                Prefs.setChoosenListLId(internalC.getInt(internalC.getColumnIndex("_id")));
                internalC.close();

                cursor.close();

                // Refreshes the rows straight away for the newly chosen list.
                updateListAdapter();
              }
            }, "name").create();

        break;

      case DIALOG_SORT_BY:
        ret = new AlertDialog.Builder(TasksListView.this).setIcon(R.drawable.ic_menu_sort_by_size)
            .setTitle(R.string.menu_sortby).setItems(R.array.sortby, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // The index of the chosen item in R.array.sortby is stored as the sort setting,
                // and getCursor switches on that same value.
                Prefs.setSortBy(which);
                updateListAdapter();
              }
            }).create();

        break;

      default:
        ret = super.onCreateDialog(id);
        break;
    }

    return ret;
  }

  /**
   * Inserts a row holding the typed title and the chosen list id through the provider object
   * directly rather than the content resolver. Clearing the field afterwards triggers the
   * TextWatcher, which refreshes the rows 300 ms later.
   */
  protected void quickAddTask()
  {
    final Editable text = newTaskTf.getText();

    ContentValues values = new ContentValues();
    values.put("title", text.toString());
    values.put("lid", Prefs.getChoosenListLId());

    getTasksProvider().insertInt(Task.CONTENT_URI, values);

    newTaskTf.setText("");
    ViewHelper.updateWidget();

    tracker.trackPageView("/quickAdd");

  }

  /**
   * Builds a fresh cursor and hands it to the AgendaByDayAdapter, with day headers enabled only
   * when sorting by due date. Any exception is swallowed, so the previous rows stay on screen.
   */
  void updateListAdapter()
  {
    try
    {
      Cursor cursor = getCursor();

      AgendaByDayAdapter adc = (AgendaByDayAdapter) getListAdapter();
      adc.setCreateHeaders(Prefs.isSortByDueDate());
      adc.changeCursor(cursor);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The window has no title bar, so titles become the field's hint, followed by the new-task
   * suffix; setTitle(int) with a resource id also ends up here.
   */
  @Override
  public void setTitle(CharSequence title)
  {
    newTaskTf.setHint(title + titleSuffix);
  }

  /**
   * Picks the first row in the provider's default order, sets it as the title and stores it as the
   * chosen list; with no lists, nothing changes.
   */
  void chooseAnyList()
  {
    Cursor c = getContentResolver().query(TList.CONTENT_URI, new String[]
    { "_id", "name" }, null, null, null);
    if (c.moveToFirst())
    {
      setTitle(c.getString(c.getColumnIndex("name")));
      Prefs.setChoosenListLId(c.getLong(c.getColumnIndex("_id")));
    }
    c.close();
  }

  /**
   * Returns null when expired or when the sort setting matches no case. A positive id means one
   * list, zero shows all lists, and a negative id picks any list. Deleted and clear-completed rows
   * are always excluded.
   */
  Cursor getCursor()
  {
    if (!isNotExpired())
    {
      return null;
    }

    Cursor cursor = null;

    long selectedListLId = getSelectedListLId();

    int sortOrder = Prefs.getSortBy();

    // Fixed before chooseAnyList can store a new id, so a negative id makes this query cover all
    // lists, and the next refresh uses the stored id.
    boolean customList = selectedListLId > 0;

    if (selectedListLId < 0)
    {
      chooseAnyList();
    }
    else
    {
      if (customList)
      {
        final Cursor c = getContentResolver().query(TList.CONTENT_URI, new String[]
        { "name" }, "_id = ?", new String[]
        { Long.toString(selectedListLId) }, null);

        if (c.moveToFirst())
        {
          setTitle(c.getString(0));
        }
        else
        {
          // The saved list no longer exists, so another list is picked and stored.
          chooseAnyList();
        }
        try
        {
          c.close();
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        setTitle(R.string.title_alllists);
      }
    }

    String whereCls = " NOT (deleted = 1)" + " AND NOT (clearcompleted = 1)";

    String[] selectionArgs = null;

    if (customList)
    {
      whereCls += " AND lid =  ?";
      selectionArgs = new String[]
      { Long.toString(selectedListLId) };
    }

    /* search entry */
    CharSequence filter = newTaskTf.getText();
    // Single quotes are doubled so the text stays inside the SQL literal; for example, it's
    // becomes '%it''s%'. The filter matches the title or the note anywhere in the text.
    if (filter.length() > 0)
    {
      filter = filter.toString().replace("'", "''");

      whereCls += " AND (title like '%" + filter + "%'" + " OR note"
          + " like '%" + filter + "%')";
    }

    switch (sortOrder)
    {
      case Prefs.SORT_BY_USERORDER:
        String orderByClause = "lid ASC,position ASC,created DESC";
        cursor = managedTasksQuery_(uri, PROJECTION, whereCls, selectionArgs, orderByClause);

        break;

      case Prefs.SORT_BY_DUEDATE:

        // A NULL due makes NOT (due = 0) NULL, which SQL treats as false, while the second query
        // takes zero or NULL, so each row appears in exactly one part. Dated tasks come first,
        // earliest due date first, and undated tasks follow in user order.
        String whereFolded = whereCls + "  AND NOT (due = 0)";

        orderByClause = "due ASC, lid ASC,position ASC,created DESC";

        final Cursor queryDated = managedTasksQuery_(uri, PROJECTION, whereFolded, selectionArgs,
            orderByClause);

        whereFolded = whereCls + "  AND ((due = 0)" + " OR (due IS NULL))";
        orderByClause = "lid ASC,position ASC,created DESC";
        Cursor nonDated = managedTasksQuery_(uri, PROJECTION, whereFolded, selectionArgs, orderByClause);

        cursor = new MergeCursor(new Cursor[]
        { queryDated, nonDated });

        // The merged cursor is managed as well, so it is closed together with its parts when the
        // adapter replaces it.
        manageTasksCursor(cursor);

        break;

      case Prefs.SORT_BY_TASK:

        orderByClause = "title ASC ";
        cursor = managedTasksQuery_(uri, PROJECTION, whereCls, selectionArgs, orderByClause);

        break;

      default:
        break;
    }

    return cursor;
  }

  private TasksProvider getTasksProvider()
  {
    return ViewHelper.getTasksProvider();
  }

  /**
   * Managed by the activity but not added to tasksCursors, and passes no selection arguments.
   */
  public Cursor managedQuery_(Uri uri, String[] projection, String selection, String sortOrder)
  {
    Cursor c = getTasksProvider().queryInt(uri, projection, selection, null, sortOrder);
    if (c != null)
    {
      startManagingCursor(c);
    }
    return c;
  }

  /**
   * Same as managedQuery_, with selection arguments, and tracked so later sweeps can drop the
   * cursor once it is closed.
   */
  public Cursor managedTasksQuery_(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder)
  {
    Cursor c = getTasksProvider().queryInt(uri, projection, selection, selectionArgs, sortOrder);
    if (c != null)
    {
      manageTasksCursor(c);
    }
    return c;
  }

  /**
   * Manages a tasks cursor. Those that a refresh has closed since are no longer managed.
   */
  void manageTasksCursor(Cursor c)
  {
    // The sweep runs before each addition, so the list holds only cursors that were still open at
    // the last query, plus the new one.
    for (Iterator<Cursor> i = tasksCursors.iterator(); i.hasNext();)
    {
      Cursor old = i.next();
      if (old.isClosed())
      {
        stopManagingCursor(old);
        i.remove();
      }
    }
    startManagingCursor(c);
    tasksCursors.add(c);
  }

  /**
   * Performs the query to the data adapter, then creates the custom adapter rendering the tasks
   * 
   * @return adapter over the tasks cursor
   */

  public ResourceCursorAdapter prepareAdapter()
  {
    // Binds title, note, completed and due to the two text views, the checkbox and the due-date
    // view of each row.
    Cursor cursor = getCursor();

    ResourceCursorAdapter adapter = new MyCursorAdapter(this, R.layout.taskslist_item_detailed,
        cursor, new String[]
        {
            "title", "note", "completed", "due"
        }, new int[]
        {
            R.id.TextView01, R.id.TextView02, R.id.CheckBox01, R.id.due_date
        })
    {

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
        super.bindView(view, context, cursor);

      }

      // Created lazily once per adapter and shared by all rows; each row's task id comes from the
      // tag on its checkbox.
      CompoundButton.OnCheckedChangeListener listener;

      @Override
      protected CompoundButton.OnCheckedChangeListener getListener()
      {
        if (listener == null)
        {
          listener = new CompoundButton.OnCheckedChangeListener()
          {

            ContentValues values;

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
              // Posted so the database writes run after the check-change callback has returned.
              mHandler.post(new Runnable()
              {

                @Override
                public void run()
                {
                  // The tag is cast to Integer, so it has to hold an Integer task id.
                  int id = (Integer) buttonView.getTag();

                  tracker.trackPageView("/itemChecked");

                  values = new ContentValues();
                  values.put("completed", isChecked);
                  values.put("bf", TaskBit.COMPLETED);
                  values.put("ignore", true);

                  // Applies the change to the task and every task below it.
                  update(id, values);

                  // Unchecking also applies the values to the task's ancestors, so no parent stays
                  // completed above an open child.
                  if (!isChecked)
                  {
                    updateParents(-1, id, values);
                  }

                  ViewHelper.planSync(ViewHelper.PlanType.AFTER_CHANGE);

                  // Notifying the current URI lets observers of it reload.
                  getContentResolver().notifyChange(uri, null);
                  ViewHelper.updateWidget();

                }
              });

            }
          };
        }
        return listener;
      }

    };
    return adapter;
  }

  /**
   * Ids below 1 are ignored; otherwise one task row is updated by its id.
   */
  public void applyUpdate(long childSId, ContentValues values)
  {
    if (childSId < 1)
    {
      return;
    }

    Uri uriTask = Task.fromId(childSId);

    getTasksProvider().updateInt(uriTask, values, null, null);
  }

  /**
   * Pre-order recursion over tasks linked by pid. For example, task 4 with child 7, which has
   * child 9, updates 4, then 7, then 9. Each level holds its children cursor open until the tasks
   * below it are done.
   */
  public void update(long parentTaskSId, ContentValues values)
  {
    if (parentTaskSId < 1)
    {
      return;
    }

    applyUpdate(parentTaskSId, values);

    Cursor chp = queryChilds(parentTaskSId);

    while (chp.moveToNext())
    {
      long childSId = chp.getLong(chp.getColumnIndex("_id"));
      update(childSId, values);
    }
    chp.close();
  }

  /**
   * Walks upward. Starting from (-1, 9), where task 9 has pid 7 and task 7 has pid 4, the calls
   * apply nothing, then update 9, then 7, then 4, and stop when querying a task id returns no row.
   */
  private void updateParents(long prevId, long childSId, ContentValues values)
  {
    applyUpdate(prevId, values);

    Uri parentUri = Task.fromId(childSId);

    Cursor cursor = getTasksProvider().queryInt(parentUri, null, null, null, null);

    if (cursor.moveToFirst())
    {
      long newCh = cursor.getLong(cursor.getColumnIndex("_id"));
      long newParent = cursor.getLong(cursor.getColumnIndex("pid"));

      updateParents(newCh, newParent, values);

    }
    cursor.close();
  }

  /**
   * Direct children only; update recurses to reach deeper levels.
   */
  Cursor queryChilds(long parentTaskSId)
  {
    return getTasksProvider().queryInt(Task.CONTENT_URI, new String[]
    { "_id" }, "pid=" + parentTaskSId, null, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    // Each item gets a numeric and an alphabetic shortcut.
    menu.add(0, MENU_INSERT, 0, R.string.menu_insert).setShortcut('3', 'a').setIcon(
        android.R.drawable.ic_menu_add);

    menu.add(0, MENU_SORT_BY, 0, R.string.menu_sortby).setShortcut('3', 's').setIcon(
        android.R.drawable.ic_menu_sort_by_size);
    menu.add(0, MENU_CLEARCOMPLETED, 0, R.string.menu_clearcompleted).setShortcut('3', 'c').setIcon(
        R.drawable.ic_menu_clear_playlist);
    menu.add(0, MENU_SYNC, 0, R.string.menu_sync).setShortcut('3', 'r').setIcon(R.drawable.ic_menu_refresh);

    menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setShortcut('3', 'l').setIcon(
        android.R.drawable.ic_menu_preferences);
    
    menu.add(0, MENU_CUSTOM, 0, R.string.menu_customlogin)
           .setIcon(android.R.drawable.ic_menu_manage);

    // Adds an entry for every activity that offers a CATEGORY_ALTERNATIVE action on the current
    // data URI.
    Intent intent = new Intent(null, getIntent().getData());
    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
    menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
        TasksListView.class), null, intent, 0, null);

    return true;
  }

  private static final int MENU_INSERT = 2;
  private static final int MENU_CLEARCOMPLETED = 3;
  private static final int MENU_SYNC = 4;
  private static final int MENU_SELECT_LIST = 5;
  private static final int MENU_SORT_BY = 6;
  private static final int MENU_SETTINGS = 8;
  private static final int MENU_CUSTOM = 9;
  private static final int MENU_LICENSE = 12;

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Insert and sync return true at once; the other handled cases break and still pass the item
    // to the superclass.
    switch (item.getItemId())
    {
      case MENU_INSERT:
        // Launch activity to insert a new item
        startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));

        tracker.trackPageView("/insert");

        return true;

      case MENU_SORT_BY:

        showSortByDialog();

        break;

      case MENU_CLEARCOMPLETED:

        clearCompleted();

        break;

      case MENU_SETTINGS:
      {

        final Intent i = new Intent();
        i.setClass(ViewHelper.context, Settings.class);
        startActivity(i);
      }
        break;
      case MENU_CUSTOM:
      {

        final Intent i = new Intent();
        i.setClass(ViewHelper.context, CustomLogin.class);
        startActivity(i);
      }
        break;

      case MENU_SYNC:

        ViewHelper.planSync(ViewHelper.PlanType.MANUAL);

        return true;

      case MENU_SELECT_LIST:

        showListsView();

        break;

      case MENU_LICENSE:

        enterLicense();

        break;

      default:

        break;

    }

    return super.onOptionsItemSelected(item);
  }

  private void enterLicense()
  {
  }

  /**
   * Delete all completed items from the list.
   */
  private void clearCompleted()
  {
    // Captured before the dialog opens, so the clear acts on the list that was chosen when the
    // menu item was picked.
    final long selectedList = Prefs.getChoosenListLId();

    // "Always" turns off future confirmation and then clears, just as "yes" does.
    if (Prefs.doConfirmOnClearCompleted())
    {
      new AlertDialog.Builder(TasksListView.this).setPositiveButton(android.R.string.yes,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              ViewHelper.getAndroHelper().doClearCompleted(selectedList);
            }
          }).setNeutralButton(R.string.always, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Prefs.setConfirmOnClearCompleted(false);
          ViewHelper.getAndroHelper().doClearCompleted(selectedList);

        }
      }).setMessage(" ").setNegativeButton(android.R.string.cancel, null).setTitle(R.string.menu_clearcompleted)
          .show();
    }
    else
    {
      ViewHelper.getAndroHelper().doClearCompleted(selectedList);
    }
  }

  /**
   * Offers every list as a move target in the provider's default order; the clicked position
   * selects the target row, whose id goes to moveTaskTo, and the cursor is then closed.
   */
  private void moveItem(final long id)
  {
    final Cursor cursor = managedQuery(TList.CONTENT_URI, new String[]
    { "_id", "name", "lsid" }, null, null, null);

    new AlertDialog.Builder(TasksListView.this).setIcon(R.drawable.ic_menu_agenda).setTitle(
        R.string.title_choose_title).setCursor(cursor, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        cursor.moveToPosition(which);

        ViewHelper.getAndroHelper().moveTaskTo(id, cursor.getInt(cursor.getColumnIndex("_id")));
        cursor.close();
      }
    }, "name").show();

  }

  /**
   * Any state other than OK shows an icon: the error drawable for ERROR and the spinner otherwise.
   * A WORKING state with no sync running is reset to OK and returns without drawing.
   */
  void setProgressBarState(int syncState)
  {

    boolean visible = syncState != Prefs.SYNC_STATE_OK;
    if (syncState == Prefs.SYNC_STATE_WORKING && !ViewHelper.getAndroHelper().isSyncing())
    {
      Prefs.setSyncState(Prefs.SYNC_STATE_OK);
      return;
    }

    Drawable drawable = mWorkingSpinner;
    if (syncState == Prefs.SYNC_STATE_ERROR)
    {
      drawable = mSyncFailure;
    }

    try
    {
      newTaskTf.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null/* bottom */);

      // With the field as callback, the animated spinner's frames invalidate the field and keep
      // redrawing.
      drawable.setCallback(newTaskTf);
      drawable.setAlpha(visible ? 0xFF : 0x00);
      drawable.setVisible(visible, false);
      drawable.invalidateSelf();
      newTaskTf.invalidate();

      // During the first sync the rows are refreshed once the state leaves WORKING, so newly
      // synced tasks appear.
      if (ViewHelper.getAndroHelper().isFirstSync())
      {
        if (syncState != Prefs.SYNC_STATE_WORKING)
        {
          updateListAdapter();
        }
      }
    }
    catch (Exception e)
    {
    }

    // A hidden icon is removed from the field altogether, not only made transparent.
    if (!visible)
    {
      newTaskTf.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null/* bottom */);
      drawable.invalidateSelf();
      newTaskTf.invalidate();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    AdapterView.AdapterContextMenuInfo info;
    try
    {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "bad menuInfo", e);
      return;
    }

    // List positions include header views. For example, with one header, position 3 becomes
    // adapter item 2, and a tap on the header itself gets no menu.
    int pos = info.position - getListView().getHeaderViewsCount();
    if (pos < 0)
    {
      return;
    }

    Cursor cursor = (Cursor) getListAdapter().getItem(pos);
    if (cursor == null)
    {
      // For some reason the requested item isn't available, do nothing
      return;
    }

    menu.setHeaderTitle(cursor.getString(COLUMN_INDEX_TITLE));

    menu.add(0, MENU_DELETE, 0, R.string.menu_delete);

    menu.add(0, MENU_MOVE, 0, R.string.menu_move_tolist);

    menu.add(0, MENU_SHARE, 0, R.string.menu_share);
  }

  void deleteTask(long id)
  {
    // The task id is appended to the activity's data URI, and that row is deleted through the
    // provider.
    Uri taskUri = ContentUris.withAppendedId(getIntent().getData(), id);
    getTasksProvider().deleteInt(taskUri, null, null);
  }

  private static final int MENU_DELETE = 0x01;
  private static final int MENU_MOVE = 0x0a;
  private static final int MENU_SHARE = 0x07;

  /**
   * A task with children asks first, then sets the deleted flag on it and every descendant through
   * update. A task without children has its row deleted directly.
   */
  void doTryToDeleteTask(final long id)
  {
    // let's check for subtask
    mHandler.post(new Runnable()
    {

      @Override
      public void run()
      {
        Cursor queryChilds = queryChilds(id);

        if (queryChilds != null && queryChilds.moveToFirst())
        {
          new AlertDialog.Builder(TasksListView.this).setTitle("Delete subtasks?").setMessage(
              "Task has child tasks, if you continue, all will be deleted.").setPositiveButton(R.string.menu_delete,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  ContentValues values = new ContentValues();
                  values.put("deleted", true);

                  update(id, values);
                  ViewHelper.updateWidget();
                }
              }).setNegativeButton(android.R.string.cancel, null).show();
        }
        else
        {
          deleteTask(id);
          ViewHelper.updateWidget();
        }
        queryChilds.close();

      }
    });
  }

  /**
   * Confirmation is optional; "always" turns it off for later deletes and then proceeds.
   */
  void tryToDeleteTask(final long id)
  {
    if (Prefs.doConfirmOnTaskDelete())
    {
      new AlertDialog.Builder(TasksListView.this).setPositiveButton(android.R.string.yes,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              doTryToDeleteTask(id);
            }
          }).setNeutralButton(R.string.always, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Prefs.setConfirmOnTaskDelete(false);
          doTryToDeleteTask(id);

        }
      }).setMessage(" ").setNegativeButton(android.R.string.cancel, null).setTitle(R.string.menu_delete).show();
    }
    else
    {
      doTryToDeleteTask(id);
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info;
    try
    {
      info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "bad menuInfo", e);

      return false;
    }

    switch (item.getItemId())
    {

      // Delete and move use the row id from the menu info, while share reads the title from the
      // adapter item at the menu position.
      case MENU_DELETE:
      {
        tryToDeleteTask(info.id);

        return true;
      }
      case MENU_SHARE:
      {
        ListAdapter listAdapter = getListAdapter();

        Cursor selectedItem = (Cursor) listAdapter.getItem(info.position);

        String text = selectedItem.getString(selectedItem.getColumnIndex("title"));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getText(R.string.title_share_through)));

        return true;
      }
      case MENU_MOVE:
      {
        moveItem(info.id);
        return true;
      }

    }

    return false;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Builds the task URI from the activity's data URI and the clicked row id.
    Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

    String action = getIntent().getAction();
    // For pick or get-content requests the URI is returned to the caller; otherwise the task opens
    // for editing.
    if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
    {
      // The caller is waiting for us to return a task selected by
      // the user. They have clicked on one, so return it now.
      setResult(RESULT_OK, new Intent().setData(uri));
      finish();
    }
    else
    {
      // Launch activity to view/edit the currently selected item
      startActivity(new Intent(Intent.ACTION_EDIT, uri));
    }

  }


  @Override
  public void onSwiped(int direction)
  {
    // The direction is negated, so a direction of 1 moves to the previous list in name order.
    setListPosition(listPos + direction * (-1));
  }

  /**
   * Wraps around in both directions. For example, with three lists and listPos 0, newPos -1
   * becomes 2, the last list. An unchanged position or an empty lists cursor does nothing;
   * otherwise the id of the new row is stored and the rows are refreshed.
   */
  void setListPosition(int newPos)
  {

    if (newPos == listPos || listCount == 0)
    {
      return;
    }

    while (newPos >= listCount)
    {
      newPos -= listCount;
    }

    while (newPos < 0)
    {
      newPos += listCount;
    }

    if (listsCursor.moveToPosition(newPos))
    {
      listPos = newPos;

      long _id = listsCursor.getLong(listsCursor.getColumnIndex("_id"));

      Prefs.setChoosenListLId(_id);

      updateListAdapter();
    }
  }

}
