/*
 * Pushes local list and task changes to the server through the GTHelper that androHelper supplies,
 * then writes server ids and sync markers back into the local providers. Each sending method
 * queries local rows, builds one JSON object per row in cursor order, sends them, and maps any
 * per-row results back by position. For task rows, androHelper.syncStartTime is the shared cutoff:
 * only rows whose modified value is below it are sent, marked or deleted, so edits made while a
 * sync runs stay pending for the next one. The boolean methods return true when their query found
 * at least one row.
 */
package com.raltaro.gtasksbeta.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.raltaro.gtasksbeta.HelpClass;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.data.Tasks.TaskBit;
import com.raltaro.gtasksbeta.exceptions.GTHelperException;
import com.raltaro.gtasksbeta.sync.model.TaskModel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendHelper {
	/**
	 * Supplies the content resolver, tasks provider, GTHelper, default list, task cache and
	 * syncStartTime that every method reads.
	 */
	AndroHelper2 androHelper;
	
	public SendHelper(AndroHelper2 androhelper) {
		androHelper = androhelper;
	}
	/**
	 * send new lists and new list updates to the server
	 * 
	 * @throws JSONException
	 * @throws SocketException
	 * @throws GoogleLoginServiceNotFoundException
	 * @throws GTHelperException
	 * @throws AuthenticationException
	 */
	boolean sendListsChanges() throws JSONException, SocketException, GoogleLoginServiceNotFoundException, GTHelperException, GoogleLoginServiceBlockingHelper.AuthenticationException {
		// Each send call sits on the left of ||, so both calls always run; the result is true when
		// either of them found rows.
		boolean change = false;
		// send new lists to the server
		if (sendNewLists() || change)
			change = true;
		else
			change = false;
		
		// send changes in lists (this just handles renaming)
		if (sendListsUpdates() || change)
			change = true;
		else
			change = false;
		
		return change;
	}

	private boolean sendListsUpdates() throws JSONException,
			GoogleLoginServiceNotFoundException, GTHelperException,
			GoogleLoginServiceBlockingHelper.AuthenticationException {
		if (AndroHelper2.debug) Log.v("AndroHelper2", "sendListsUpdates");
		Thread.yield();
		
		boolean change=false;
		
		// Picks renamed lists that already have a server id; lists with a null lsid are handled by
		// sendNewLists instead.
		String sel = "NOT lsid is NULL AND _sync_dirty = 1";
		Cursor c = androHelper.getContentResolver().query(TList.CONTENT_URI, null, sel, null, null);
		if (c==null) change=false;
		else {
			try {
				if (c.moveToFirst()) {

					// One ContentValues is reused for every row, and it only clears the dirty
					// flag.
					ContentValues vals = new ContentValues();
					vals.put("_sync_dirty", 0);

					do
					{
						// only rename for now
						JSONObject jobj = new JSONObject();
						jobj.put("name", c.getString(c.getColumnIndex("name")));
						// This makes one server call per list, and only the name is sent.
						androHelper.getGTHelper().sendUpdate(c.getString(c.getColumnIndex("lsid")), jobj);

						// update
						Uri u = TList.fromId(c.getInt(c.getColumnIndex("_id")));
						// The dirty flag is cleared only after sendUpdate returns, so if it
						// throws, this row and the rows after it stay dirty and the finally block
						// still closes the cursor.
						androHelper.getContentResolver().update(u, vals, null, null);

					} while (c.moveToNext());
					change = true;
				}
			} finally {
				c.close();
			}
		}

		return change;
	}
	
	
	/**
	 * This sends the new lists to the server
	 * 
	 * @throws JSONException
	 * @throws SocketException
	 * @throws GoogleLoginServiceNotFoundException
	 * @throws GTHelperException
	 * @throws AuthenticationException
	 */
	
	boolean sendNewLists() throws JSONException, SocketException, GoogleLoginServiceNotFoundException, GTHelperException, GoogleLoginServiceBlockingHelper.AuthenticationException {
		
		if (AndroHelper2.debug) Log.v("AndroHelper2", "sendNewLists");
		Thread.yield();
		
		boolean change=false;

		String selectionNewList = "lsid is NULL ";
		Cursor c = androHelper.getContentResolver().query(TList.CONTENT_URI, null, selectionNewList, null, null);
		if (c==null) change=false;
		else {
			try {
				if (c.moveToFirst()) {
					// The local ids and the JSON groups are filled in the same order, so result i
					// of the response belongs to listsToBeUpdate.get(i).
					List<Long> listsToBeUpdate = new ArrayList<Long>(c.getCount());
					List<JSONObject> groupsToBeCreated = new LinkedList<JSONObject>();

					// creat a list of all new lists
					do
					{
						listsToBeUpdate.add(c.getLong(c.getColumnIndex("_id")));
						JSONObject group = new JSONObject();
						group.put("name", c.getString(c.getColumnIndex("name")));
						groupsToBeCreated.add(group);
					} while (c.moveToNext());

					// and send them
					JSONObject response = androHelper.getGTHelper().sendCreateGroups_(groupsToBeCreated);
				
					// Without a results array no lsid is stored, yet the method still returns
					// true.
					if (response.has("results")) {
						ContentValues vals = new ContentValues();
						JSONArray jarray = response.getJSONArray("results");
						int n = jarray.length();
						for (int i = 0; i < n; i++) {
							JSONObject resObj = jarray.getJSONObject(i);
							// A result without new_id leaves that list's lsid null, so the same
							// list is selected again on the next call.
							if (resObj.has("new_id")) {
								vals.put("lsid", resObj.getString("new_id"));
								Uri u = TList.fromId(listsToBeUpdate.get(i));
								androHelper.getContentResolver().update(u, vals, null, null);
							}
						}
					}
					change = true;
				}
			} finally {
				c.close();
			}
		}
		return change;
		
	}
	
	/**
	 * sends new tasks to the server
	 * 
	 * @throws GoogleLoginServiceBlockingHelper.AuthenticationException 
	 * @throws JSONException 
	 * @throws GTHelperException 
	 * @throws SocketException 
	 * @throws GoogleLoginServiceNotFoundException 
	 */
	boolean sendNewItems( boolean clearCompleted ) throws JSONException, GTHelperException, SocketException, GoogleLoginServiceBlockingHelper.AuthenticationException, GoogleLoginServiceNotFoundException {
		if (AndroHelper2.debug) Log.v("AndroHelper2", "sendNewItems " + clearCompleted);
		Thread.yield();
		
		boolean change=false;

		long now = androHelper.syncStartTime;
		// Selects tasks that have no server id yet, are not deleted, were modified before the sync
		// started, and carry the requested clearcompleted flag.
		String whereClause = "( modified<" + now + " ) AND NOT ( deleted = 1) AND taskid is NULL AND clearcompleted = " + (clearCompleted?1:0);
		Cursor cur = androHelper.getTasksProvider().queryInt(Task.CONTENT_URI,  AndroHelper2.TASKS_PROJECTION,  whereClause, null, "lid ASC");
		
		if (cur==null) change=false;
		else {
			try {
				if (cur.moveToFirst()) {
					// These three lists are parallel, and index i in each describes the same
					// cursor row.
					List<Long> taskLIdsToSet = new ArrayList<Long>(cur.getCount());
					List<String> listsSIdsToSet = new LinkedList<String>();
					List<JSONObject> tasksToBeCreated = new LinkedList<JSONObject>();
				
				
					do
					{
						taskLIdsToSet.add(cur.getLong(cur.getColumnIndex("_id")));
						JSONObject newTask = new JSONObject();
						newTask.put("name", cur.getString(cur.getColumnIndex("title")));
					
						String notes = cur.getString(cur.getColumnIndex("note"));
						boolean completed = cur.getInt(cur.getColumnIndex("completed")) > 0;
						long dueLong = cur.getLong(cur.getColumnIndex("due"));
						String groupId = HelpClass.getListSId(cur.getLong(cur.getColumnIndex("lid")));
						// A task whose list has no server id yet is sent to the default list.
						if (TextUtils.isEmpty(groupId))
							groupId = androHelper.getDefaultList();

						newTask.put("notes",notes);
						newTask.put("completed",completed);
					
						if (dueLong > 0) { 
							Date due = new Date(dueLong);
							// The date is packed as yyyymmdd in the default time zone; for
							// example, 7 March 2010 gives getYear 110 and getMonth 2, so
							// (2010*100+3)*100+7 = 20100307.
							int value = ((due.getYear() + 1900) * 100 + 1 + due.getMonth()) * 100 + due.getDate();
							newTask.put("task_date", value + "");
						} else {
							// A due value of zero or less is sent as an empty task_date.
							newTask.put("task_date", "");
						}
						listsSIdsToSet.add(groupId);
					
						tasksToBeCreated.add(newTask);
					} while (cur.moveToNext());
				
					// and send them ...
					JSONObject response = androHelper.getGTHelper().sendCreateTasks_(listsSIdsToSet, tasksToBeCreated);
				
					if (response.has("results")) {
						ContentValues vals = new ContentValues();
						// These values are shared by every result row; bf is overwritten inside
						// the loop before each update.
						vals.put("synced", now);
						vals.put("bf", 0);
						vals.put("ignore", true);

						// This guard lets the first update touch the row only if it was not edited
						// after the sync started.
						String whereClause2 = "( modified<" + now + " )";
						JSONArray jarray = response.getJSONArray("results");
						int n = jarray.length();
						for (int i = 0; i < n; i++) {
							JSONObject resObj = jarray.getJSONObject(i);
							if (resObj.has("new_id")) {
								// results are matched to the tasks by position
								vals.put("taskid", resObj.getString("new_id"));
							
								// The new row's bf is set to -256 and modified to -1 when the
								// guarded update matches.
								vals.put("bf", -256L);
								vals.put("modified", -1);
								int changed=androHelper.getTasksProvider().updateInt(ContentUris.withAppendedId(Task.CONTENT_URI, taskLIdsToSet.get(i)), vals, whereClause2, null);
								// modified since the sync started: keep its change bits
								if (changed<=0) {
									// The fallback update drops the guard and bf but still stores
									// taskid, synced and modified; bf is put back at the top of
									// the next iteration.
									vals.remove("bf");
									androHelper.getTasksProvider().updateInt(ContentUris.withAppendedId(Task.CONTENT_URI, taskLIdsToSet.get(i)), vals, null, null);
								}
							}
						}
					
					}
					change = true;
				}
			} finally {
				cur.close();
			}
		}
		return change;
	}
	
	
	/**
	 * sends new item updates to the server
	 * @param clearCompleted match tasks with this clearcompleted flag
	 * @throws SocketException 
	 * @throws JSONException 
	 * @throws GTHelperException 
	 * @throws AuthenticationException 
	 * @throws GoogleLoginServiceNotFoundException 
	 */
	boolean sendUpdatedItems( boolean clearCompleted ) throws JSONException, GTHelperException, SocketException, GoogleLoginServiceNotFoundException, GoogleLoginServiceBlockingHelper.AuthenticationException {
		boolean change=false;
		if (AndroHelper2.debug) Log.v("AndroHelper2", "sendUpdatedItems " + clearCompleted);
		Thread.yield();
		
		long now = androHelper.syncStartTime;
		// Selects tasks that already have a server id and were edited after their last sync, but
		// before this sync started.
		Cursor cur = androHelper.getTasksProvider().queryInt(Task.CONTENT_URI, AndroHelper2.TASKS_PROJECTION, 
		"modified<" + now +
		" AND modified > synced" + 
		" AND " + " NOT taskid is NULL" + 
		" AND clearcompleted = " + (clearCompleted?1:0), 
		null, null);
		
		try {
			if (cur!=null && cur.moveToFirst()) {
				int size = cur.getCount();
				List<String> toSet = new ArrayList<String>(size);
				List<JSONObject> tasks = new ArrayList<JSONObject>(size);
			
				do {
					// bit field of the changed columns
					long changes = cur.getLong(cur.getColumnIndex("bf"));
					JSONObject task = new JSONObject();
					// Only the fields whose change bits are set are added, so the server receives
					// a partial task.
					if ((changes&TaskBit.TITLE)!=0) {
						task.put("name",cur.getString(cur.getColumnIndex("title")));
					}
					if ((changes&TaskBit.NOTE)!=0) {
						task.put("notes",cur.getString(cur.getColumnIndex("note")));
					}
					if ((changes&TaskBit.COMPLETED)!=0) {
						task.put("completed", (cur.getInt(cur.getColumnIndex("completed"))>0) );
					}
				
					// always send delete stuff
					task.put("deleted", (cur.getInt(cur.getColumnIndex("deleted"))>0) );
				
					if ((changes&TaskBit.DUEDATE)!=0) {
						long dueLong = cur.getLong(cur.getColumnIndex("due"));
						if (dueLong>0) {
							Date due = new Date(dueLong);
							int value = ((due.getYear() + 1900) * 100 + 1 + due.getMonth()) * 100 + due.getDate();
							task.put("task_date", value + "");
						} else {
							task.put("task_date", "");
						}
					}
					// toSet and tasks are parallel, pairing each server id with its change object.
					toSet.add(cur.getString(cur.getColumnIndex("taskid")));
					tasks.add(task);
				} while (cur.moveToNext());
			
				// The response is only logged; this method writes nothing back to the local rows.
				JSONObject results = androHelper.getGTHelper().sendUpdateTasks(toSet, tasks);
				if (AndroHelper2.debug) Log.v("AndroHelper2", results+"");
				change = true;
			}
		} finally {
			if (cur!=null) cur.close();
		}
		return change;
	}
	
	/**
	 * update local modification statustimes
	 */
	void updateSyncMetadata() {
		if (AndroHelper2.debug) Log.v("AndroHelper2", "updateSyncMetadata");
		long now = androHelper.syncStartTime;
		String whereClause2 = "( modified<" + now + " )";
		
		Thread.yield();
		ContentValues vals = new ContentValues();
		vals.put("synced", now);
		vals.put("ignore", true);
		vals.put("bf", 0);

		// With synced set to the start time and modified set to -1, the test modified > synced
		// fails, so these rows are not sent again as updates.
		vals.put("modified", -1);
		
		// A single bulk update covers every task modified before the sync started; rows edited
		// later keep their bits and timestamps.
		androHelper.getTasksProvider().updateInt(Task.CONTENT_URI, vals, whereClause2, null);

		if (AndroHelper2.debug) Log.v("AndroHelper2", "updateSyncMetadata:done");
	}
	

	void clearCompleted() throws SocketException, GTHelperException, GoogleLoginServiceNotFoundException, GoogleLoginServiceBlockingHelper.AuthenticationException {
		Log.d("GTasks","cc");
		Thread.yield();
		String whereClause = "clearcompleted = 1";
		
		Cursor listData = androHelper.getContentResolver().query(TList.CONTENT_URI, null, whereClause, null, null);
		
		try {
			// The cursor starts before the first row, so the while loop with moveToNext visits
			// every flagged list.
			if (listData.getCount()>0) {
				ContentValues vals = new ContentValues();
				vals.put("clearcompleted", 0);
			
				while (listData.moveToNext()) {
					String listId = listData.getString(listData.getColumnIndex("lsid"));
					long listIid = listData.getLong(listData.getColumnIndex("_id"));
				
					// The server call comes first, so if it throws, the list keeps clearcompleted
					// = 1 and is handled again on a later run.
					androHelper.getGTHelper().clearCompleted(listId);
					androHelper.getContentResolver().update(ContentUris.withAppendedId(TList.CONTENT_URI, listIid), vals, null, null);
				}
			
				// After the server lists are cleared, the matching local tasks that are not
				// deleted and were modified before the sync started are removed.
				whereClause = "( modified<" + androHelper.syncStartTime + " ) AND NOT ( deleted = 1) AND clearcompleted = 1";
			
				androHelper.getTasksProvider().deleteInt(Task.CONTENT_URI, whereClause, null);
			}
		} finally {
			listData.close();
		}
	}
	
	/**
	 * sends tasks that were moved to another list or parent to the server
	 */
	public boolean sendMovedItems( boolean clearCompleted ) throws GoogleLoginServiceNotFoundException, GTHelperException, GoogleLoginServiceBlockingHelper.AuthenticationException {
		boolean change=false;
		if (AndroHelper2.debug) Log.v("AndroHelper2", "sendMovedItems " + clearCompleted);
		Thread.yield();
		
		long now = androHelper.syncStartTime;
		Cursor cur = androHelper.getTasksProvider().queryInt(Task.CONTENT_URI, null,
		"modified < " + now + " AND NOT taskid is NULL AND NOT ll_iid IS NULL ", null, null);
		int taskSidCol = cur.getColumnIndex("taskid");
		int lastLiidCol = cur.getColumnIndex("ll_iid");
		int parentIidCol = cur.getColumnIndex("pid");
		
		try {
			if (cur!=null && cur.moveToFirst()) {
				// The cache is filled before the loop because each task's current list and
				// previous sibling are read from tasksCache_, keyed by server id.
				androHelper.cacheAllTasks();
				do {
					String taskSid = cur.getString(taskSidCol);
					Long sourceListIid = cur.getLong(lastLiidCol);
					Long parentIid = cur.getLong(parentIidCol);
					TaskModel taskModel = androHelper.tasksCache_.get(taskSid);
					Long destListIid = taskModel.lid;
					String sourceListSid = HelpClass.getListSId(sourceListIid);
					// an empty destination list means the task stays in its list
					String destListSid;
					// When the source and current lists match, destListSid stays empty.
					if (sourceListIid.equals(destListIid))
						destListSid = "";
					else
						destListSid = HelpClass.getListSId(destListIid);
					// top level tasks have the list as parent
					String destParentSid;
					if (parentIid < 1)
						destParentSid = destListSid;
					else
						destParentSid = ViewHelper.iidToSid(parentIid);
					// A task with no previous sibling sends null for prevSiblingSid.
					String prevSiblingSid = taskModel.prevSibling == null ? null : ViewHelper.iidToSid(taskModel.prevSibling.id);
					if (AndroHelper2.debug) Log.v("SendHelper", "sendMovedItems " + taskSid + sourceListSid + " " + destListSid);
					androHelper.getGTHelper().sendMove(taskSid, prevSiblingSid, sourceListSid, destParentSid, destListSid);
				} while (cur.moveToNext());
			
				ContentValues vals = new ContentValues();
				vals.put("ignore", true);
				vals.put("synced", now);
				vals.put("modified", -1);
				// ll_iid is cleared only after all moves have been sent, so if a sendMove throws,
				// every pending move is selected again next time.
				vals.put("ll_iid", (Long) null);
				String whereClause = "modified<" + androHelper.syncStartTime + " AND ll_iid IS NOT NULL ";
				// This single bulk update marks every moved task modified before the sync started,
				// not just the rows the cursor returned.
				androHelper.getTasksProvider().updateInt(Task.CONTENT_URI, vals, whereClause, null);
				change = true;
			}
		} finally {
			if (cur!=null) cur.close();
		}
		return change;
	}
	
}
