package com.raltaro.gtasksbeta.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltaro.gtasksbeta.HelpClass;
import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.data.TaskList;
import com.raltaro.gtasksbeta.data.Tasks;
import com.raltaro.gtasksbeta.data.TasksProvider;

import java.util.Arrays;
import java.util.Date;

/**
 * An activity for editing a task. This can be used either to edit a task
 * {@link Intent#ACTION_EDIT}, create a new task {@link Intent#ACTION_INSERT},
 * or create a new task from shared text {@link Intent#ACTION_SEND}.
 * 
 */
public class TaskEditor extends Activity {

	private int mYear;
	private int mMonth;
	private int mDay;
	private static final int DATE_DIALOG_ID = 1;

	private static final String TAG = "TasksEditor";

	/**
	 * Standard projection for the interesting columns of a normal note.
	 */
	private static final String[] PROJECTION = new String[] { "_id", // 0
			"note", // 1
			"title", // 2
			"due", // 3
	};

	private String mOriginalNote;
	private String mOriginalTitle;
	private Date mOriginalDate;

	/**
	 * Identifier for the selected note's window state to use when the
	 * application is not running and needs to store it is state.
	 */
	private static final String ORIGINAL_NOTE = "origNote";
	private static final String ORIGINAL_TITLE = "origTitle";
	private static final String ORIGINAL_DATE = "origDate";

	/**
	 * Identifier for this editor's state.
	 */
	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;

	/**
	 * Menu item identifiers.
	 */
	private static final int REVERT_ID = Menu.FIRST;
	private static final int DISCARD_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;
	private static final int SAVE_ID = Menu.FIRST + 3;

	private static final boolean debug = false;

	private boolean showListToInsert;

	ContentProvider provider;

	private long[] mListIds;
	private String[] mListNames;
	private Cursor mCursor;
	private int mState;
	private Uri mUri;
	private EditText mTitleText;
	private EditText mNoteText;

	private ImageView backBt;
	private Spinner mList;
	private Button mDateBT;
	private ImageButton mRemoveDateBT;
	private ImageView mNoteIBT;
	private ImageView mDateIBT;
	private boolean changed = false;

	/**
	 * Epoch 0 stands for no due date throughout this class.
	 */
	private Date mDueDate = new Date(0);
	private GoogleAnalyticsTracker tracker;

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// The old Date constructor takes the year minus 1900 and a zero-based month, which is
			// what DatePicker already reports. For example, 2024, 0, 5 becomes local midnight on 5
			// January 2024.
			setDueDate(new Date(mYear - 1900, mMonth, mDay));
			tracker.trackPageView("/edit/dateSet");
		}
	};

	/**
	 * A custom EditText that draws lines between each line of text that is
	 * displayed.
	 */
	public static class LinedEditText extends EditText {
		private Rect mRect;
		private Paint mPaint;

		// we need this constructor for LayoutInflater
		public LinedEditText(Context context, AttributeSet attrs) {
			super(context, attrs);

			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0x800000FF);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int count = getLineCount();
			Rect r = mRect;
			Paint paint = mPaint;

			for (int i = 0; i < count; i++) {
				int baseline = getLineBounds(i, r);

				// The line is drawn one pixel below each text line's baseline.
				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1,
						paint);
			}

			// Lines are drawn first so the text is painted over them.
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewHelper.getTracker();
		tracker.trackPageView("/edit");
		// Do some setup based on the action being performed.

		final Intent intent = getIntent();
		final String action = intent.getAction();
		CharSequence title = null;
		CharSequence subject = null;
		CharSequence note = null;
		Long due = null;
		showListToInsert = false;

		if (Intent.ACTION_EDIT.equals(action)) {
			// Requested to edit: set that state, and the data being edited.
			mState = STATE_EDIT;
			mUri = intent.getData();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// Requested to insert: set that state, and create a new entry
			tracker.trackPageView("/edit/insert");

			// in the container.
			prepInsert();
			// Inserts started from a shortcut also let the user pick the target list.
			if (getIntent().getBooleanExtra("SHORTCUT", false))
				showListToInsert = true;
		} else if (Intent.ACTION_SEND.equals(action)) {
			tracker.trackPageView("/edit/send");
			// Requested to create a new note.
			prepInsert();
			showListToInsert = true;
		} else {
			// Whoops, unknown action! Bail.
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		if (intent.getExtras() != null) {

			Bundle extras = intent.getExtras();

			Boolean completed = (Boolean) extras.get("COMPLETED");
			title = extras.getCharSequence(Intent.EXTRA_TITLE);
			subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
			note = extras.getCharSequence(Intent.EXTRA_TEXT);
			due = (Long) extras.get("DUE_DATE");
		}

		// Get the note!
		prepViews();
		mCursor = getTasksProvider().queryInt(mUri, PROJECTION, null, null, null);
		startManagingCursor(mCursor);

		loadData();
		// The watcher was attached in prepViews, so the setText calls in loadData already set the
		// flag. It is reset here so that only text or a date that came from the intent extras
		// counts as an unsaved change.
		changed = false;
		if (!TextUtils.isEmpty(title)) {
			mTitleText.setText(title);
			changed = true;
		}
		if (!TextUtils.isEmpty(subject)) {
			// When both a title and a subject are supplied, the subject wins.
			mTitleText.setText(subject);
			changed = true;
		}
		if (!TextUtils.isEmpty(note)) {
			mNoteText.setText(note);
			changed = true;
		}
		if (due != null) {
			setDueDate(new Date(due));
			changed = true;
		}

		// This runs after loadData, so saved originals replace the ones just read from the cursor.
		if (savedInstanceState != null) {
			mOriginalNote = savedInstanceState.getString(ORIGINAL_NOTE);
			mOriginalTitle = savedInstanceState.getString(ORIGINAL_TITLE);
			// A missing key reads as 0, which gives Date(0), meaning no due date.
			mOriginalDate = new Date(savedInstanceState.getLong(ORIGINAL_DATE));
		}

	}

	private void setupListSpinner() {
		final Cursor lists = TaskEditor.this.getContentResolver().query(
				TaskList.TList.CONTENT_URI, null, null, null, "_id ASC");

		final int listCount = lists.getCount();
		mListIds = new long[listCount];
		mListNames = new String[listCount];
		for (int i = 0; i < listCount; i++) {

			// The cursor starts before the first row, so the i-th moveToNext lands on row i. Ids
			// and names keep the same index as the spinner positions.
			lists.moveToNext();
			mListIds[i] = lists.getLong(lists.getColumnIndex("_id"));
			mListNames[i] = lists.getString(lists.getColumnIndex("name"));

		}
		lists.close();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				TaskEditor.this, android.R.layout.simple_spinner_item, mListNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mList.setAdapter(adapter);

		final long defaultListLId = Prefs.getDefaultListLId();
		// Arrays.binarySearch gives a meaningful index only when mListIds is sorted in ascending
		// order. A negative result means the default list was not found, and the spinner then
		// keeps its first entry.
		final int foundLId = Arrays.binarySearch(mListIds, defaultListLId);
		if (foundLId > -1)
			mList.setSelection(foundLId);

	}

	private Long getSpinnerSelectedId(Spinner spinner, long[] ids) {
		Long selectedListId = null;
		// When nothing is selected, this method returns null.
		int selected = spinner.getSelectedItemPosition();

		System.out.println("sele pos " + selected);
		if (selected != AdapterView.INVALID_POSITION)

			selectedListId = ids[selected];
		return selectedListId;
	}

	private TasksProvider getTasksProvider() {

		return ViewHelper.getTasksProvider();
	}

	protected void prepViews() {
		setContentView(R.layout.tasks_editor2);
		View headerWrapper = getWindow().findViewById(R.id.header);
		headerWrapper.setBackgroundDrawable(getResources().getDrawable(
				android.R.drawable.btn_default_small));
		backBt = (ImageView) headerWrapper.findViewById(R.id.backBT);
		backBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackKey();
				tracker.trackPageView("/edit/backBt");

			}
		});

		this.mTitleText = (EditText) this.findViewById(R.id.title);
		this.mNoteText = (EditText) this.findViewById(R.id.note);
		this.mDateBT = (Button) this.findViewById(R.id.DateBT);
		this.mRemoveDateBT = (ImageButton) this.findViewById(R.id.RemoveDateBT);
		this.mDateIBT = (ImageView) this.findViewById(R.id.DateIBT);
		this.mNoteIBT = (ImageView) this.findViewById(R.id.NoteBT);

		mDateBT.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v(TAG, "tada ");

				showDialog(DATE_DIALOG_ID);

			}
		});

		View.OnClickListener onRemoveDateL = new View.OnClickListener() {

			public void onClick(View v) {
				setDueDate(new Date(0));
			}

		};
		// Seeds the picker fields with today before any due date is loaded.
		setDateFields(new Date());

		mRemoveDateBT.setOnClickListener(onRemoveDateL);
		mDateIBT.setOnClickListener(onRemoveDateL);

		mNoteIBT.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		TextWatcher tw = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed = true;

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};

		mTitleText.addTextChangedListener(tw);
		mNoteText.addTextChangedListener(tw);
		// mList is assigned only in this case. doSaveAction reads it only under the same flag.
		if (showListToInsert) {
			mList = (Spinner) TaskEditor.this.findViewById(R.id.list_spinner);
			TaskEditor.this.findViewById(R.id.list_holder).setVisibility(View.VISIBLE);
			setupListSpinner();
		}

	}

	protected void prepInsert() {
		mState = STATE_INSERT;
		// Requested to insert: set that state, and create a new entry
		// in the container.
		final ContentValues data = new ContentValues();
		data.put("lid", Prefs.getChoosenListLId());
		data.put("ignore", true);
		// The row is created before any input, with the chosen list and the ignore flag set. In
		// insert mode mUri therefore points at a real row that can be queried and later updated or
		// deleted.
		mUri = getTasksProvider().insertInt(Tasks.Task.CONTENT_URI, data);
		// If we were unable to create a new note, then just finish
		// this activity. A RESULT_CANCELED will be sent back to the
		// original activity if they requested a result.
		if (mUri == null) {
			Log.e(TAG, "Failed to insert new task into " + getIntent().getData());
			finish();
			return;
		}

		// The new entry was created, so assume all will end well and
		// set the result to be returned.
		setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));

	}

	void onBackKey() {
		System.out.println("ending : change: " + changed);

		// Nothing is written when neither the fields nor the date were touched.
		if (changed)
			doSaveAction();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			onBackKey();
			// The key is consumed so that the default handling cannot finish the activity without
			// saving.
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	private void doSaveAction() {
		// The user is going somewhere, so make sure changes are saved
		// The fields do not need to be populate if the cursor was empty

		if (mCursor != null) {

			String text = mTitleText.getText().toString();
			String note = mNoteText.getText().toString();

			// This stores all the data that needs to be saved
			final ContentValues values = new ContentValues();
			values.put("title", text);
			values.put("note", note);
			values.put("due", mDueDate.getTime());
			if (showListToInsert) {
				Long newListId = getSpinnerSelectedId(mList, mListIds);
				values.put("lid", newListId);
			}
			// Bits mark which fields differ from the originals: title, note, due date
			long mark = 0;
			mark |= TextUtils.equals(text, mOriginalTitle) ? 0 : Tasks.TaskBit.TITLE;

			mark |= TextUtils.equals(note, mOriginalNote) ? 0 : Tasks.TaskBit.NOTE;
			mark |= HelpClass.equals(mDueDate, mOriginalDate) ? 0
					: Tasks.TaskBit.DUEDATE;
			values.put("bf", mark);
			getTasksProvider().updateInt(mUri, values, null, null);
			ViewHelper.updateWidget();
		}
	}

	private void setDueDate(Date dueDate) {
		if (!HelpClass.equals(dueDate, mDueDate)) {
			changed = true;
			System.out.println("Date changed");

		}
		setDateFields(dueDate);
		mDueDate = dueDate;
		updateDisplay(mDueDate.getTime());

	}

	private void setDateFields(Date dueDate) {
		// A time of 0 means no due date. The picker is seeded with today instead of 1 January
		// 1970.
		if (dueDate.getTime() == 0) {
			setDateFields(new Date(System.currentTimeMillis()));
			return;
		}
		// getYear counts from 1900 and getMonth is zero-based, matching the DatePickerDialog
		// arguments.
		mYear = dueDate.getYear() + 1900;
		mMonth = dueDate.getMonth();
		mDay = dueDate.getDate();

	}

	private void updateDisplay(long due) {
		// A value of zero or less shows an empty button and hides the remove control.
		if (due > 0) {
			this.mDateBT.setText(DateUtils.formatDateTime(getBaseContext(), due,
					0));
			this.mRemoveDateBT.setVisibility(View.VISIBLE);
		} else {
			this.mDateBT.setText("");
			this.mRemoveDateBT.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	void loadData() {
		// If we didn't have any trouble retrieving the data, it is now
		// time to get at the stuff.
		if (mCursor != null) {
			// Make sure we are at the one and only row in the cursor.
			mCursor.moveToFirst();

			// Modify our overall title depending on the mode we are running in.

			if (mState == STATE_EDIT) {
				setTitle(R.string.title_edit);
			} else if (mState == STATE_INSERT) {
				setTitle(R.string.title_create);
			}

			// Initialize the text with the note's data.

			// Title and Notes ...
			String title = mCursor.getString(mCursor.getColumnIndex("title"));
			// A null title is shown as empty text.
			mTitleText.setTextKeepState(title == null ? "" : title);
			String note = mCursor.getString(mCursor.getColumnIndex("note"));
			mNoteText.setTextKeepState(note);

			long dueDateLong = mCursor.getLong(mCursor.getColumnIndex("due"));
			Date dueDate = new Date(dueDateLong);
			// A stored due of 0 skips setDueDate, so mDueDate stays at its initial Date(0) and the
			// changed flag is not raised.
			if (dueDateLong > 0) {
				setDueDate(dueDate);
			}

			// The originals are captured only once. They are what the revert and the change bits
			// compare against.
			if (mOriginalTitle == null) {
				mOriginalTitle = title;
				mOriginalNote = note;
				mOriginalDate = dueDate;
			}

		} else {
			setTitle(getText(R.string.error_title));
			mNoteText.setText(getText(R.string.error_message));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveState");
		outState.putString(ORIGINAL_NOTE, mOriginalNote);
		outState.putString(ORIGINAL_TITLE, mOriginalTitle);
		outState.putLong(ORIGINAL_DATE, mOriginalDate.getTime());

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		// A task inserted by this editor and left empty is removed again
		{
			// Only a task created through ACTION_INSERT is removed here when both its title and
			// note are empty. A task created from shared text is kept.
			if ((mCursor != null))
				if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {

					String title = mTitleText.getText().toString();
					String note = mNoteText.getText().toString();
					if (TextUtils.isEmpty(title) && TextUtils.isEmpty(note))

						deleteTask();
				}

		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (mState == STATE_EDIT) {
			// Build the menus that are shown when editing.
			menu.add(0, REVERT_ID, 0, R.string.menu_revert).setShortcut('0', 'r').setIcon(
					android.R.drawable.ic_menu_revert);
			menu.add(0, DELETE_ID, 0, R.string.menu_delete).setShortcut('1', 'd').setIcon(
					android.R.drawable.ic_menu_delete);
		} else {
			// Build the menus that are shown when inserting.
			menu.add(0, DISCARD_ID, 0, R.string.menu_discard).setShortcut('0', 'd').setIcon(
					android.R.drawable.ic_menu_delete);
		}
		menu.add(0, SAVE_ID, 0, R.string.menu_save).setShortcut('0', 's').setIcon(
				android.R.drawable.ic_menu_save);

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well. This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		final Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
				TaskEditor.class), null, intent, 0, null);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
		case REVERT_ID:
			cancelTask();
			break;
		case DISCARD_ID:
			cancelTask();
			break;
		case DELETE_ID:
			deleteTask();
			finish();
			break;
		case SAVE_ID:
			doSaveAction();
			finish();

			break;

		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	private final void cancelTask() {
		Log.d(TAG, "onCancelTask");
		if (mCursor != null) {
			if (mState == STATE_EDIT) {
				// Put the original note text back into the database
				mCursor.close();
				mCursor = null;
				ContentValues values = new ContentValues();
				values.put("note", mOriginalNote);
				values.put("title", mOriginalTitle);
				values.put("due", mOriginalDate.getTime());
				getTasksProvider().updateInt(mUri, values, null, null);
			} else if (mState == STATE_INSERT) {
				// We inserted an empty task, make sure to delete it
				deleteTask();
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	private final void deleteTask() {
		// The null check makes a second call do nothing, so the row is never deleted twice.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
			getTasksProvider().deleteInt(mUri, null, null);
			mNoteText.setText("");
			mTitleText.setText("");
			mDateBT.setText("");
		}
	}
}
