/*
 * Talks to the tasks and lists providers through the content resolver, as other apps would. For
 * tasks, the test checks the defaults filled in on insert and the change bits that updates merge
 * into `bf`. It also checks the negative `bf` form that clears bits, and that a delete only flags
 * the row. For lists, inserts and user edits are marked dirty, values stored by the sync can be
 * kept clean, and a delete removes the row. `longOf` reads one column of the first row as a long
 * and fails the test when there is no row.
 */
package com.raltaro.gtasksbeta.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.data.Tasks.TaskBit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tasks and lists providers as other apps use them, through content URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * A single resolver serves every call in the test.
	 */
	ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	long longOf(Uri uri, String column) {
		Cursor c = cr.query(uri, new String[] { column }, null, null, null);
		// A missing row fails here instead of inside `getLong`.
		assertTrue(c.moveToFirst());
		long v = c.getLong(0);
		c.close();
		return v;
	}

	@Test
	public void tasksProviderInsertsUpdatesWithChangeBitsAndSoftDeletes() {
		assertEquals("content://com.raltaro.gtasksbeta.task/task", Task.CONTENT_URI.toString());
		ContentValues values = new ContentValues();
		values.put("title", "Buy milk");
		values.put("lid", 3L);
		Uri task = cr.insert(Task.CONTENT_URI, values);
		// An item URI has the single-row type, while the tasks URI has the collection type.
		assertEquals(Task.CONTENT_ITEM_TYPE, cr.getType(task));
		assertEquals(Task.CONTENT_TYPE, cr.getType(Task.CONTENT_URI));

		Cursor c = cr.query(Task.CONTENT_URI, new String[] { "_id", "title", "note", "indent", "bf" },
				"lid = ?", new String[] { "3" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Buy milk", c.getString(1));
		// A task inserted with no note gets an empty note, indent 1 and no change bits.
		assertEquals("", c.getString(2));
		assertEquals(1, c.getInt(3));
		assertEquals(0, c.getInt(4));
		c.close();

		values = new ContentValues();
		values.put("title", "Buy oat milk");
		values.put("bf", TaskBit.TITLE);
		// The update affects exactly one row and records TITLE in `bf`.
		assertEquals(1, cr.update(task, values, null, null));
		values = new ContentValues();
		values.put("note", "2 litres");
		values.put("bf", TaskBit.NOTE);
		cr.update(task, values, null, null);
		// Bits from separate updates add up: TITLE | NOTE.
		assertEquals(TaskBit.TITLE | TaskBit.NOTE, longOf(task, "bf"));
		// a negative bitfield is the negated mask of the bits to keep
		values = new ContentValues();
		// The mask keeps every bit except TITLE, so (TITLE | NOTE) & mask leaves only NOTE.
		values.put("bf", -(TaskBit.ALL & ~TaskBit.TITLE));
		cr.update(task, values, null, null);
		assertEquals(TaskBit.NOTE, longOf(task, "bf"));

		// The delete reports one row but keeps it, flags it deleted and adds DELETED to the bits
		// already there.
		assertEquals(1, cr.delete(task, null, null));
		assertEquals(1, longOf(task, "deleted"));
		assertEquals(TaskBit.NOTE | TaskBit.DELETED, longOf(task, "bf"));
	}

	@Test
	public void listsProviderMarksUserChangesForSync() {
		assertEquals("content://com.raltaro.gtasksbeta.list/list", TList.CONTENT_URI.toString());
		ContentValues values = new ContentValues();
		values.put("name", "Work");
		Uri list = cr.insert(TList.CONTENT_URI, values);
		assertEquals(TList.CONTENT_ITEM_TYPE, cr.getType(list));
		// `getType_` can be called on a URI directly; it returns null for the tasks URI, which it
		// does not serve.
		assertEquals(TList.CONTENT_TYPE, ListsProvider.getType_(TList.CONTENT_URI));
		assertNull(ListsProvider.getType_(Task.CONTENT_URI));
		// A newly inserted list starts dirty.
		assertEquals(1, longOf(list, "_sync_dirty"));

		// what the sync stores is clean, a rename by the user is dirty again
		values.put("lsid", "srv1");
		values.put("_sync_dirty", 0);
		// Passing `_sync_dirty` as 0 in an update by selection keeps the row clean.
		cr.update(TList.CONTENT_URI, values, "_id = ?", new String[] { list.getLastPathSegment() });
		assertEquals(0, longOf(list, "_sync_dirty"));
		values = new ContentValues();
		values.put("name", "Office");
		// An update through the item URI with only a name marks the list dirty again.
		cr.update(list, values, null, null);
		assertEquals(1, longOf(list, "_sync_dirty"));

		// Unlike tasks, deleting a list by lsid removes the row, so the next query finds nothing.
		assertEquals(1, cr.delete(TList.CONTENT_URI, "lsid = ?", new String[] { "srv1" }));
		Cursor c = cr.query(list, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
