package com.raltaro.gtasksbeta.list;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.raltaro.gtasksbeta.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Wraps the tasks adapter and, when headers are on, puts a day header above each group of rows
 * with the same due bucket (overdue, today, tomorrow, this week, later, no due date).
 */
public class AgendaByDayAdapter extends BaseAdapter {

	private static final String TAG = "AgendaByDayAdapter";
	private static final boolean debug = false;

	private static final int TYPE_TASK = 0;
	private static final int TYPE_HEADER = 1;

	/**
	 * Header texts by bucket, in due order.
	 */
	private static final int[] BUCKETS = { R.string.overdue, R.string.due_today,
			R.string.due_tomorrow, R.string.due_this_week, R.string.due_later, R.string.no_due_date };
	private static final int NO_DUE_DATE = 5;

	private final LayoutInflater mInflater;
	private ResourceCursorAdapter mAgendaAdapter;
	private boolean mCreateHeaders;

	/**
	 * One entry per row: a cursor position, or ~bucket (negative) for a header.
	 */
	private final ArrayList<Integer> mRows = new ArrayList<Integer>();

	/**
	 * Rebuilds the rows when the wrapped adapter's cursor changes or requeries.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public AgendaByDayAdapter(Context context, ResourceCursorAdapter agendaAdapter,
			boolean createHeaders) {
		mInflater = LayoutInflater.from(context);
		mCreateHeaders = createHeaders;
		setAgendaAdapter(agendaAdapter);
	}

	public void setAgendaAdapter(ResourceCursorAdapter agendaAdapter) {
		if (mAgendaAdapter != null) {
			mAgendaAdapter.unregisterDataSetObserver(mObserver);
		}
		mAgendaAdapter = agendaAdapter;
		if (mAgendaAdapter != null) {
			mAgendaAdapter.registerDataSetObserver(mObserver);
		}
		buildRows();
	}

	/**
	 * Hands the cursor to the tasks adapter, which closes the old one; its change notice rebuilds
	 * the rows.
	 */
	public void changeCursor(Cursor cursor) {
		if (mAgendaAdapter != null) {
			mAgendaAdapter.changeCursor(cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public void setCreateHeaders(boolean createHeaders) {
		if (mCreateHeaders != createHeaders) {
			mCreateHeaders = createHeaders;
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		buildRows();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		buildRows();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Reads the due column of every row. The cursor comes in due order with undated rows last, so
	 * each bucket gets one header, emitted only when it has rows.
	 */
	private void buildRows() {
		mRows.clear();
		final Cursor cursor = mAgendaAdapter == null ? null : mAgendaAdapter.getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		final int count = cursor.getCount();
		final int dueIdx = cursor.getColumnIndex("due");
		if (!mCreateHeaders || dueIdx < 0) {
			for (int i = 0; i < count; i++) {
				mRows.add(i);
			}
			return;
		}

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// bucket limits: today's, tomorrow's, the day after's midnight, and a week from today
		final long[] limits = new long[4];
		limits[0] = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		limits[1] = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		limits[2] = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 5);
		limits[3] = cal.getTimeInMillis();

		int lastBucket = -1;
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			final long due = cursor.getLong(dueIdx);
			int bucket;
			if (due == 0) {
				bucket = NO_DUE_DATE;
			} else {
				bucket = 0;
				while (bucket < limits.length && due >= limits[bucket]) {
					bucket++;
				}
			}
			if (bucket != lastBucket) {
				mRows.add(~bucket);
				lastBucket = bucket;
			}
			mRows.add(i);
		}
		if (debug) Log.v(TAG, "buildRows " + count + " tasks, " + mRows.size() + " rows");
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	private boolean isHeader(int position) {
		return mRows.get(position) < 0;
	}

	/**
	 * The tasks cursor moved to the row's task, or null for a header.
	 */
	@Override
	public Object getItem(int position) {
		return isHeader(position) ? null : mAgendaAdapter.getItem(mRows.get(position));
	}

	/**
	 * The task's _id, or -1 for a header.
	 */
	@Override
	public long getItemId(int position) {
		return isHeader(position) ? -1 : mAgendaAdapter.getItemId(mRows.get(position));
	}

	/**
	 * Headers, when there are any, begin the rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return mRows.isEmpty() || mRows.get(0) >= 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_TASK;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int row = mRows.get(position);
		if (row >= 0) {
			return mAgendaAdapter.getView(row, convertView, parent);
		}
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.agenda_day, parent, false);
		}
		((TextView) view.findViewById(R.id.date)).setText(BUCKETS[~row]);
		return view;
	}

}
