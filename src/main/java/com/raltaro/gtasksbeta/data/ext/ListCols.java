/*
 * Column names, the content URI and the MIME types that a task-list content provider and its
 * clients share; extending BaseColumns adds the _ID and _COUNT column names.
 */
package com.raltaro.gtasksbeta.data.ext;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ListCols extends BaseColumns {
	public static final String BASE = ".ssi.gtasksbeta.list";
	/**
	 * The provider's authority; the task authority is named the same way.
	 */
	public static final String AUTHORITY = "com.raltaro.gtasksbeta.list";
	public static final String VND_ANDROID_CURSOR = "vnd.android.cursor.";
	public static final String NAME = "name";
	public static final String USER_IID = "uiid";
	public static final String LIST = "list";
	public static final String CLEAR_COMPLETED = "clearcompleted";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LIST);
	/**
	 * BASE starts with a dot, so this yields vnd.android.cursor.dir/vnd.ssi.gtasksbeta.list; the
	 * item type below differs only in using item instead of dir.
	 */
	public static final String CONTENT_TYPE = VND_ANDROID_CURSOR + "dir/vnd" + BASE;
	public static final String CONTENT_ITEM_TYPE = VND_ANDROID_CURSOR + "item/vnd" + BASE;
}
