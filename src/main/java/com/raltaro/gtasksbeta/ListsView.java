/*
 * Shows every task list sorted by name. Tapping a list opens it in TasksListView and closes this
 * screen. The options menu adds a list and each row's context menu renames one. Both go through
 * one name dialog, which writes to the lists provider. The provider then marks the row dirty for
 * the next sync.
 */
package com.raltaro.gtasksbeta;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.raltaro.gtasksbeta.data.TaskList.TList;

/**
 * The lists screen: a tap opens the list in TasksListView; the menus add and rename lists.
 */
public class ListsView extends ListActivity {
	private static final int MENU_INSERT_LIST = 1;
	private static final int MENU_RENAME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// managedQuery ties the cursor to this activity's lifecycle, so the adapter never closes
		// or requeries it by hand.
		Cursor cursor = managedQuery(TList.CONTENT_URI, null, null, null,
				TList.DEFAULT_AZ_SORT_ORDER);
		setListAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, cursor,
				new String[] { TList.NAME }, new int[] { android.R.id.text1 }));
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id from the cursor adapter, so the intent carries the list's uri.
		Intent intent = new Intent(Intent.ACTION_VIEW, TList.fromId(id));
		intent.setClass(this, TasksListView.class);
		startActivity(intent);
		// Finishing takes this screen off the back stack once a list is chosen.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INSERT_LIST, 0, R.string.menu_insert_list);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_INSERT_LIST) {
			// An id of -1 and an empty name make showNameDialog insert a new list.
			showNameDialog(-1, "");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_RENAME) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The adapter's item is its cursor moved to the pressed row, so the current name is
			// read from it to prefill the dialog.
			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			showNameDialog(info.id, c.getString(c.getColumnIndex(TList.NAME)));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks for a list name; listId -1 adds a list, otherwise renames that list.
	 */
	void showNameDialog(final long listId, String name) {
		// The field is final because the OK listener reads it when the button is pressed.
		final EditText nameTf = new EditText(this);
		nameTf.setSingleLine();
		nameTf.setText(name);
		new AlertDialog.Builder(this)
				.setTitle(listId < 0 ? R.string.menu_insert_list : R.string.menu_rename)
				.setView(nameTf)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						values.put(TList.NAME, nameTf.getText().toString());
						// The insert carries no _sync_dirty, so ListsProvider.insert sets it to 1.
						// The rename update carries a name, so ListsProvider.update marks the list
						// dirty as well.
						if (listId < 0) {
							getContentResolver().insert(TList.CONTENT_URI, values);
						} else {
							getContentResolver().update(TList.fromId(listId), values, null, null);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
