/*
 * Column names and sort orders for task lists; TList adds them to the ListCols contract and builds
 * a row URI from the inherited CONTENT_URI.
 */
package com.raltaro.gtasksbeta.data;

import android.content.ContentUris;
import android.net.Uri;

import com.raltaro.gtasksbeta.data.ext.ListCols;

public final class TaskList {

	private TaskList() {
	}

	public static final class TList implements ListCols {

		/**
		 * Appends the id as the last path segment, e.g. id 7 gives CONTENT_URI/7.
		 */
		public static Uri fromId(long id) {
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "lsid ASC";
		public static final String DEFAULT_AZ_SORT_ORDER = "name ASC";

		public static final String LIST_SID = "lsid";
		public static final String SYNC_DATE = "synced";
		public static final String _SYNC_DIRTY = "_sync_dirty";
		public static final String IGNORE = "ignore";
	}

}
