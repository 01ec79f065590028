/*
 * Task-side counterpart to the list constants: column names for a task row, plus a content URI and
 * dir and item MIME types built the same way from BASE and the shared cursor prefix.
 */
package com.raltaro.gtasksbeta.data.ext;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TaskCols extends BaseColumns {
	public static final String BASE = ".ssi.gtasksbeta.task";
	public static final String AUTHORITY = "com.raltaro.gtasksbeta.task";
	public static final String VND_ANDROID_CURSOR = "vnd.android.cursor.";
	public static final String LIID = "lid";
	public static final String PIID = "pid";
	public static final String TITLE = "title";
	public static final String NOTE = "note";
	public static final String DUE_DATE = "due";
	public static final String COMPLETED = "completed";
	/**
	 * The stored name is completedd, a column separate from COMPLETED's completed, so the two must
	 * not be swapped in projections or selections.
	 */
	public static final String COMPLETED_DATE = "completedd";
	public static final String DELETED = "deleted";
	public static final String INDENT = "indent";
	public static final String POSITION = "position";
	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	public static final String CLEAR_COMPLETED = "clearcompleted";
	public static final String TASK = "task";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TaskCols.TASK);
	public static final String CONTENT_TYPE = VND_ANDROID_CURSOR + "dir/vnd" + BASE;
	public static final String CONTENT_ITEM_TYPE = VND_ANDROID_CURSOR + "item/vnd" + BASE;
}
