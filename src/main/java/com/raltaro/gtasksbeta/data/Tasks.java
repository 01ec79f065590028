package com.raltaro.gtasksbeta.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.raltaro.gtasksbeta.data.ext.TaskCols;

/**
 * Convenience definitions for TasksProvider
 */
public final class Tasks {

	private Tasks() {
	}

	public static final class Task implements TaskCols, BaseColumns {

		/**
		 * Convenience method to return the URI for a particular item
		 * @param id the row id of the item
		 * @return Uri the corresponding item
		 */
		public static Uri fromId(long id) {
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}

		private Task() {
		}

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "lid ASC,position ASC,created DESC";

		/**
		 * The task's Google Id number
		 */
		public static final String TASK_SID = "taskid";

		/**
		 * The bitfield used to determine change status (TaskBit)
		 */
		public static final String BITFIELD = "bf";

		/**
		 * The user sort order for the tasks
		 */
		public static final String USER_SORT_ORDER = "lid ASC,position ASC,created DESC";

		/**
		 * The parent task's Google Id number
		 */
		public static final String PARENT_SID = "parent_id";

		/**
		 * The date that this node was Synced with the server
		 */
		public static final String SYNC_DATE = "synced";
		/**
		 * Not a column. When true, TasksProvider skips change notification and sync planning for
		 * that insert or update.
		 */
		public static final String IGNORE = "ignore";
		/**
		 * Not columns either. On the task directory URI, TasksProvider.updateInt adds this delta
		 * to indent or position of the rows listed under "_id".
		 */
		public static final String INDENT_DELTA = "INDENT_DELTA";
		public static final String POSITION_DELTA = "POSITION_DELTA";

		public static final String CAL_ID = "cal_id";
		public static final String CAL_HURL_ID = "cal_hurl_id";
		public static final String LAST_LIST_IID = "ll_iid";
	}

	/**
	 * One bit per task field changed locally, kept in BITFIELD. ALL is the OR of all eight bits,
	 * 0xFF.
	 */
	public static final class TaskBit {
		public static final long TITLE = 0x00000001;
		public static final long NOTE = 0x00000002;
		public static final long DUEDATE = 0x00000004;
		public static final long COMPLETED = 0x00000008;
		public static final long DELETED = 0x00000010;
		public static final long LIST = 0x00000020;
		public static final long PARENT = 0x00000040;
		public static final long POSITION = 0x00000080;

		public static final long ALL = 0x000000FF;

	}

}
