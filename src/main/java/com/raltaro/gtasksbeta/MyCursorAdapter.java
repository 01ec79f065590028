package com.raltaro.gtasksbeta;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Binds a task row of taskslist_item_detailed: title, note, completed box, due date and indent.
 */
public abstract class MyCursorAdapter extends ResourceCursorAdapter {

	/**
	 * Left padding per indent level, in dp.
	 */
	private static final int INDENT_DP = 20;

	private final float density;

	/**
	 * from and to name the bound columns and views; the row binds them by name in bindView.
	 * The adapter requeries its cursor on content changes.
	 */
	public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The listener of every row's check box; the box's tag holds the task _id as Integer.
	 */
	protected abstract CompoundButton.OnCheckedChangeListener getListener();

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final boolean completed = cursor.getInt(cursor.getColumnIndex("completed")) != 0;

		final TextView title = (TextView) view.findViewById(R.id.TextView01);
		title.setText(cursor.getString(cursor.getColumnIndex("title")));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getUiTitleSize());
		title.setPaintFlags(completed ? title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
				: title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

		final TextView note = (TextView) view.findViewById(R.id.TextView02);
		final String noteText = cursor.getString(cursor.getColumnIndex("note"));
		note.setText(noteText);
		note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getUiNoteSize());
		note.setVisibility(TextUtils.isEmpty(noteText) ? View.GONE : View.VISIBLE);

		// The listener is taken off first, so setting the state of a recycled row fires nothing.
		final CheckBox check = (CheckBox) view.findViewById(R.id.CheckBox01);
		check.setOnCheckedChangeListener(null);
		check.setChecked(completed);
		check.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
		check.setOnCheckedChangeListener(getListener());

		// due 0 means no due date
		final long due = cursor.getLong(cursor.getColumnIndex("due"));
		final TextView dueDate = (TextView) view.findViewById(R.id.due_date);
		dueDate.setText(due == 0 ? "" : DateUtils.formatDateTime(context, due,
				DateUtils.FORMAT_SHOW_DATE));
		dueDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getUiDateSize());

		// Top level tasks have indent 1 and no extra padding.
		final int indent = Math.max(0, cursor.getInt(cursor.getColumnIndex("indent")) - 1);
		view.setPadding((int) (indent * INDENT_DP * density), view.getPaddingTop(),
				view.getPaddingRight(), view.getPaddingBottom());
	}

}
