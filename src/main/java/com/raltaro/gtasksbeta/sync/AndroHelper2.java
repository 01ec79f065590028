/*
 * Keeps the local task and list tables, reached through a content resolver and the tasks provider,
 * in step with a remote task service reached through Helper. doSync takes a partial wake lock and
 * runs syncWork on a low-priority thread; syncWork runs syncBlock, then picks the next sync plan
 * from the outcome. syncBlock first pushes local changes through SendHelper, then either pings the
 * server or downloads every list and its tasks, merges them into the database, and may run a
 * calendar sync. Fields such as syncStartTime, tasksCache_, untouchedTasks and the id2* maps hold
 * per-run state; syncWork clears the larger ones when a run ends.
 */
package com.raltaro.gtasksbeta.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper.AuthenticationException;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.raltaro.gtasksbeta.HelpClass;
import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.ViewHelper;
import com.raltaro.gtasksbeta.ViewHelper.PlanType;
import com.raltaro.gtasksbeta.data.TaskList;
import com.raltaro.gtasksbeta.data.Tasks;
import com.raltaro.gtasksbeta.data.TasksProvider;
import com.raltaro.gtasksbeta.exceptions.ConnException;
import com.raltaro.gtasksbeta.exceptions.GTHelperException;
import com.raltaro.gtasksbeta.exceptions.SafeNetException;
import com.raltaro.gtasksbeta.helpers.Helper;
import com.raltaro.gtasksbeta.sync.model.TaskModel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroHelper2 {
	static final String[] TASKS_PROJECTION = new String[] {
			"_id", "taskid", "title",
			"note", "synced", "deleted",
			"completed", "lid", "due",
			"bf", "modified" };

	static final String GTC_RESULTS = "results";
	static final String GTC_NEW_ID = "new_id";
	static final String TAG = "AndroHelper2";

	static boolean debug = false;
	/**
	 * Copied once when the class initialises, so changing debug later at runtime leaves debug2 as
	 * it was.
	 */
	static boolean debug2 = debug;
	public String mUserAccount;
	SharedPreferences sharedPreferences;
	PowerManager.WakeLock wakeLock;
	/**
	 * Stamp taken at the start of each syncBlock. List rows whose synced value is older are
	 * dropped, task rows with modified at or after it count as edits made during the run, and
	 * server updates only apply to rows with modified below it.
	 */
	long syncStartTime;
	boolean syncOk;
	String defaultList_;
	int listCount;
	boolean fullSyncNeeded;
	/**
	 * Set when a server value cannot be applied because the local row changed during the run; it
	 * makes the next plan SHORTEST and skips calendar sync.
	 */
	private boolean needsReSync;
	/**
	 * Null means not yet computed; syncWork resets it to null at the start of each run so
	 * isFirstSync queries again.
	 */
	Boolean firstSync;
	/**
	 * Cache from a server list id to the local list _id; downloadList clears it after fetching so
	 * new or renamed lists are looked up again.
	 */
	Map<String, Long> LSID2LLID = new HashMap<String, Long>();
	/**
	 * These three maps are filled by calculatePos for the list pass in progress and read by
	 * fromGtEntry when it builds task rows.
	 */
	Map<String, Integer> id2pos;
	Map<String, Integer> id2indent;
	Map<String, String> id2parent;
	int indent;
	/**
	 * Groups tasks by the difference between their server position and stored position, so
	 * updatePositions issues one provider update per distinct difference instead of one per task.
	 */
	HashMap<Integer, List<TaskModel>> positionDelta = new HashMap<Integer, List<TaskModel>>();
	HashMap<Integer, List<TaskModel>> indentDelta = new HashMap<Integer, List<TaskModel>>();
	int hasDueDate = 0;
	int hasNotDueDate = 0;
	/**
	 * Server task id to the locally stored task. insertTask adds new rows here so later child
	 * tasks can find their parent's local id.
	 */
	Map<String, TaskModel> tasksCache_ = null;
	/**
	 * Local ids of all cached tasks; each task seen in the download is removed, and
	 * removeDeletedTasks deletes whatever is left.
	 */
	HashSet<Long> untouchedTasks = null;
	/**
	 * Holds the previous run's syncOk. After one failure following a good run the error is not
	 * reported and the next plan is SHORTEST; a second failure in a row is reported and backs off
	 * to PROLONGED.
	 */
	private boolean pingOk = true;
	Callable<?> syncBlock = new Callable<Object>() {
		public Object call() throws Exception {
			syncStartTime = System.currentTimeMillis();
			getGTHelper().setSecure(Prefs.getSecureReqs());
			needsReSync = false;

			boolean anyUpdates = false;
			checkUserAccountChange();
			fullSyncNeeded = Prefs.isFullSyncNeed();
			// Set to true before any work so that if the run throws, the next run still does a
			// full download; it is rewritten from the helper's change flag near the end.
			Prefs.setFullSyncNeed(true);
			boolean listChanges = sendHelper.sendListsChanges();

			anyUpdates = sendHelper.sendNewItems(true) || anyUpdates;
			anyUpdates = sendHelper.sendUpdatedItems(true) || anyUpdates;
			// Completed tasks are cleared between the true and false passes, and only when the
			// first pass sent something.
			if (anyUpdates) {
				sendHelper.clearCompleted();
			}
			anyUpdates = sendHelper.sendNewItems(false) || anyUpdates;
			anyUpdates = sendHelper.sendUpdatedItems(false) || anyUpdates;
			anyUpdates = sendHelper.sendMovedItems(false) || anyUpdates;
			if (anyUpdates) {
				sendHelper.updateSyncMetadata();
			}
			// List changes are folded in after the metadata check, so they do not trigger
			// updateSyncMetadata but do skip the ping below.
			anyUpdates = anyUpdates || listChanges;

			// check if we need to download all data
			fullSyncNeeded = fullSyncNeeded || isFirstSync();
			if (debug) {
				Log.d(TAG, "fullSyncNeeded:  " + fullSyncNeeded
						+ " anyUpdates:  " + anyUpdates);
			}
			// Only a run that sent nothing and does not need a full download pings; the change
			// flag is read after the ping, so a change reported by then forces a download.
			if ((!fullSyncNeeded) && (!anyUpdates)) {
				if (debug) {
					Log.d(TAG, "ping");
				}
				getGTHelper().ping();
			}
			fullSyncNeeded = fullSyncNeeded
					|| getGTHelper().isGotChange();
			if (debug) {
				Log.d(TAG, "fullSyncNeeded: " + fullSyncNeeded);
			}
			if (fullSyncNeeded) {
				Prefs.setFullSyncNeed(true);
				if (debug) {
					Log.d(TAG,
							"download lists: " + getGTHelper().isGotChange()
									+ " " + isFirstSync());
				}
				// Reset before the download so that conflicts found while storing, which call
				// setGotChange(true), survive to the setFullSyncNeed call below and keep a full
				// sync pending.
				getGTHelper().resetGotChange();
				downloadList();
			}
			if (Prefs.checkForChangesDuringSync() && debug) {
				Log.v(TAG, "needsReSync : " + needsReSync + "  "
						+ hasChangesDuringSync());
			}
			needsReSync = needsReSync || hasChangesDuringSync();
			if (debug) {
				Log.d(TAG, "needsReSync: " + needsReSync);
			}
			Prefs.setFullSyncNeed(getGTHelper().isGotChange());
			// Calendar sync is skipped when another sync is already needed soon.
			if (!needsReSync
					&& Prefs.isCalendarSyncEnabled()) {
				if (debug) {
					Log.v(TAG, "CalSync");
				}
				CalSync.sync(AndroHelper2.this);
			}
			
			return null;
		}
	};
	/**
	 * Unlike getDefaultList, this always asks the helper and overwrites the cached value.
	 */
	Callable<?> getDefaulListBlock = new Callable<Object>() {
		public Object call() throws Exception {
			defaultList_ = getGTHelper().getDefaultList();
			return defaultList_;
		}
	};
	/**
	 * Scratch value for markIndentsAndPos; it is also used as the map key.
	 */
	Integer delta;
	private SendHelper sendHelper;
	private AfterSyncHelper afterSyncHelper;

	public TasksProvider getTasksProvider() {
		return ViewHelper.getTasksProvider();
	}

	public ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	/**
	 * For each list object, maps its id to the ids of its child_entity objects, or to null when it
	 * has none. With a LinkedHashMap, as callers pass, keys stay in JSON order.
	 */
	void parseListChilds(JSONArray lists, Map<String, List<String>> childMap)
			throws JSONException {
		for (int iList = 0; iList < lists.length(); iList++) {
			JSONObject aList = lists.getJSONObject(iList);
			String listId = aList.getString("id");
			List<String> val = null;
			if (aList.has("child_entity")) {
				JSONArray childs = aList.getJSONArray("child_entity");
				List<String> childIds = new LinkedList<String>();
				for (int i = 0; i < childs.length(); i++) {
					childIds.add(childs.getJSONObject(i).getString("id"));
				}
				val = childIds;
			}
			childMap.put(listId, val);
		}
	}

	/**
	 * Upserts by server id: an update matched on lsid, then an insert when no row matched.
	 * Stamping synced with syncStartTime lets removeDeletedLists drop lists missing from this
	 * response.
	 */
	void storeLists(JSONArray lists) throws JSONException {
		ContentValues values = new ContentValues();
		for (int iList = 0; iList < lists.length(); iList++) {
			JSONObject aList = lists.getJSONObject(iList);
			values.clear();
			values.put("name", aList.getString("name"));
			values.put("lsid", aList.getString("id"));
			values.put("_sync_dirty", 0);
			values.put("synced", syncStartTime);

			int updateCount = getContentResolver().update(
					TaskList.TList.CONTENT_URI,
					values,
					"lsid=?",
					new String[] { aList.getString("id") });
			if (updateCount<=0) {
				getContentResolver().insert(TaskList.TList.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Must run after storeLists in the same run, since every list that came back was just
	 * restamped with the current syncStartTime.
	 */
	private void removeDeletedLists() {
		getContentResolver().delete(TaskList.TList.CONTENT_URI,
				"synced<" + syncStartTime, null);
	}

	/**
	 * Same idea as parseListChilds, but a task's children are plain id strings under child_id.
	 * Task entries share childMap with the list entries, so a list and its tasks form one tree.
	 */
	void parseTasksPositions(JSONArray tasks, Map<String, List<String>> childMap)
			throws JSONException {
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i);
			String taskId = task.getString("id");
			List<String> val = null;
			if (task.has("child_id")) {
				JSONArray childs = task.getJSONArray("child_id");
				List<String> childIds = new LinkedList<String>();
				for (int ii = 0; ii < childs.length(); ii++) {
					String childId = childs.getString(ii);
					childIds.add(childId);
				}
				val = childIds;
			}
			childMap.put(taskId, val);
		}
	}

	/**
	 * Depth-first preorder numbering. With indent starting at -1, lists get indent 0 and parent
	 * "", top-level tasks get indent 1 with the list's server id as parent. Example: list L with
	 * children [a, b] and a with child [c] gives L, a, c, b consecutive positions, indents 0, 1,
	 * 2, 1, and parents "", L, a, L. pos is a field that is not reset here, so numbering continues
	 * from its current value.
	 */
	void calculatePos(Map<String, List<String>> childMap,
			Collection<String> list, String parent) {
		indent++;
		for (String item : list) {
			id2pos.put(item, pos++);
			id2indent.put(item, indent);
			id2parent.put(item, parent);
			List<String> childs = childMap.get(item);
			if (null != childs) {
				calculatePos(childMap, childs, item);
			}
		}
		indent--;
	}

	/**
	 * Returns -1 for a null or unknown id. Only hits are cached, so an unknown id is queried again
	 * on each call.
	 */
	long getListLIId(String list_id) {
		if (null == list_id) {
			return -1L;
		} else if (LSID2LLID.containsKey(list_id)) {
			return LSID2LLID.get(list_id);
		} else {
			long rv = -1;
			Cursor query = getContentResolver()
					.query(TaskList.TList.CONTENT_URI, new String[] { "_id" },
							"lsid = ?", new String[] { list_id }, null);
			if (query.moveToFirst()) {
				rv = query.getLong(0);
				LSID2LLID.put(list_id, rv);
			}
			query.close();
			return rv;
		}
	}

	int pos = 1;

	/**
	 * Defaults to -1 for tasks that calculatePos did not place.
	 */
	private int getPosition(String task_id) {
		Integer val = id2pos.get(task_id);
		return null == val ? -1 : val;
	}

	private int getIndent(String task_id) {
		Integer val = id2indent.get(task_id);
		return null == val ? -1 : val;
	}

	private String getParentSID(String task_id) {
		String val = id2parent.get(task_id);
		return null == val ? "" : val;
	}

	/**
	 * Builds a task row from a server entry. The list comes from the first element of list_id, and
	 * task_date is converted with HelpClass.toTime; a missing or empty date stores 0. The per-run
	 * due-date counters are also bumped here.
	 */
	ContentValues fromGtEntry(JSONObject task) throws JSONException {
		String task_id = task.getString("id");

		JSONArray array = task.getJSONArray("list_id");
		String list_id = array.getString(0);
		int position = getPosition(task_id);

		ContentValues values = new ContentValues();

		values.put("ignore", true);
		values.put("title", task.getString("name"));
		values.put("note",
				task.has("notes") ? task.getString("notes") : "");
		values.put("completed", task.has("completed") ? "true"
				.equals(task.getString("completed")) : false);
		if (task.has("task_date") && !TextUtils.isEmpty(task.getString("task_date"))) {
			hasDueDate++;
			values.put("due",
					HelpClass.toTime(task.getInt("task_date")));
		} else {
			hasNotDueDate++;
			values.put("due", 0L);
		}
		values.put("synced", syncStartTime);
		values.put("deleted", false);
		values.put("taskid", task_id);
		values.put("lid", getListLIId(list_id));
		values.put("indent", getIndent(task_id));
		values.put("parent_id", getParentSID(task_id));
		values.put("position", position);
		// Inserted rows overwrite this with syncStartTime-1, just below the stamp, so they are not
		// counted as local edits by hasChangesDuringSync and still pass the modified <
		// syncStartTime guard in updates.
		values.put("modified", -1);

		return values;
	}

	/**
	 * True when any of title, note, completed, due, deleted, parent or list differs. Position and
	 * indent are not compared here; markIndentsAndPos batches them instead. Any failure, such as a
	 * missing key making getAsBoolean return null, is rethrown with both the model and the values
	 * in the message.
	 */
	static boolean patchIt(ContentValues values, TaskModel taskModel) {
		try {
			return !TextUtils.equals(taskModel.title,
					values.getAsString("title"))
					|| !TextUtils.equals(taskModel.note,
							values.getAsString("note"))
					|| !(values.getAsBoolean("completed").equals((taskModel.completed == 1)))
					|| !(values.getAsLong("due").equals(Long.valueOf(taskModel.dueDate)))
					|| !(values.getAsBoolean("deleted")
							.equals((taskModel.deleted == 1)))
					|| !values.getAsString("parent_id").equals(
							taskModel.parentSID)
					|| !values.getAsLong("lid").equals(
							Long.valueOf(taskModel.lid));
		} catch (Exception e) {
			throw new RuntimeException(taskModel + " \n" + values, e);
		}
	}

	/**
	 * Appends to the list under key, creating the list on the first use of that key.
	 */
	static void tryToStore(HashMap<Integer, List<TaskModel>> store,
			Integer key, TaskModel taskModel) {
		List<TaskModel> rs = store.get(key);
		if (null == rs) {
			rs = new LinkedList<TaskModel>();
			store.put(key, rs);
		}
		rs.add(taskModel);
	}

	/**
	 * Example: server position 12 against stored position 9 files the task under key 3 in
	 * positionDelta; the indent difference is filed the same way in indentDelta.
	 */
	void markIndentsAndPos(ContentValues values, TaskModel taskModel) {
		delta = values.getAsInteger("position") - taskModel.position;
		tryToStore(positionDelta, delta, taskModel);

		delta = values.getAsInteger("indent") - taskModel.indent;
		tryToStore(indentDelta, delta, taskModel);
	}

	void insertTask(ContentValues newTaskVals) {
		if (debug) {
			Log.v(TAG, "insert: " + newTaskVals);
		}
		Uri taskUri = getTasksProvider().insertInt(Tasks.Task.CONTENT_URI, newTaskVals);
		TaskModel taskModel = new TaskModel();
		// The second path segment of the returned URI is parsed as the new row's local id and
		// cached under the server id.
		taskModel.id = Long.parseLong(taskUri.getPathSegments().get(1));
		this.tasksCache_.put(newTaskVals.getAsString("taskid"), taskModel);
	}

	void inserts(LinkedList<ContentValues> insertsList) {
		if (debug) {
			Log.v(TAG, "inserts");
		}
		if (insertsList != null && insertsList.size() > 0) {
			if (debug) {
				Log.v(TAG, "bulk insert:" + insertsList.size());
			}
			do {
				ContentValues newTaskVals = insertsList.removeFirst();
				int newTaskIndent = newTaskVals.getAsInteger("indent");
				// Indent 1 tasks hang directly under a list, so only deeper tasks need a parent
				// task's local id in pid.
				if (newTaskIndent > 1) {
					String parentSID = newTaskVals.getAsString("parent_id");
					TaskModel parentTaskModel = this.tasksCache_.get(parentSID);
					if (parentTaskModel == null) {
						// A child whose parent has not been inserted yet goes back to the tail of
						// the queue and is retried after the others.
						insertsList.add(newTaskVals);
						continue;
					}
					newTaskVals.put("pid", parentTaskModel.id);
				}
				insertTask(newTaskVals);
			} while (!insertsList.isEmpty());
			if (debug) {
				Log.v(TAG, "bulk insert:done");
			}
			
		}
	}

	/**
	 * Handles tasks whose parent changed. It runs after inserts so that a parent created in this
	 * run already has a local id; a parent that still cannot be found throws SafeNetException and
	 * ends the sync.
	 */
	void updates(LinkedList<ContentValues> updatesList)
			throws GoogleLoginServiceNotFoundException,
			AuthenticationException, GTHelperException {
		int updateCount;
		if (debug) {
			Log.v(TAG, "updates");
		}
		if (null != updatesList && updatesList.size() > 0) {
			do {
				ContentValues newTaskVals = updatesList.removeFirst();
				int newTaskIndent = newTaskVals.getAsInteger("indent");
				String newTaskSId = newTaskVals.getAsString("taskid");
				if (newTaskIndent > 1) {
					String parentSID = newTaskVals.getAsString("parent_id");
					TaskModel parentTaskModel = this.tasksCache_.get(parentSID);
					if (parentTaskModel == null) {
						throw new SafeNetException(
								"updates, cant find parent");
					}
					newTaskVals.put("pid", parentTaskModel.id);
				}
				if (debug) {
					Log.v(TAG, "update:" + newTaskVals);
				}
				updateCount = getTasksProvider().updateInt(Tasks.Task.CONTENT_URI,
						newTaskVals,
						"taskid = ? AND modified < " + syncStartTime,
						new String[] { newTaskSId });
				// No row matched because the task was edited locally during the run, so the server
				// value is dropped and another sync is requested.
				if (updateCount < 1) {
					getGTHelper().setGotChange(true);
					needsReSync = true;
				}
			} while (!updatesList.isEmpty());
			
		}
	}

	/**
	 * Sorts each server task into one of three cases. A new server id is queued for insert. A
	 * known task left unchanged locally since the run started is queued for updates when its
	 * parent changed, patched in place when other fields differ, or only has its position and
	 * indent deltas recorded. A known task edited during the run, or whose patch matched no row,
	 * forces a resync while still recording its deltas.
	 */
	void storeTasksintoDb(JSONArray tasks) throws JSONException,
			GoogleLoginServiceNotFoundException,
			AuthenticationException, GTHelperException {
		// Combined below into a selection such as "<local id> = _id AND modified < <start>", so
		// the patch only lands if the row was not touched during the run.
		String whereIdModif = " = _id AND modified < ";
		
		LinkedList<ContentValues> insertsList = new LinkedList<ContentValues>();
		LinkedList<ContentValues> updatesList = new LinkedList<ContentValues>();
		if (debug) {
			Log.v(TAG, "storeTasksintoDb:" + tasks.length());
		}
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i);
			String sid = task.getString("id");
			TaskModel taskModel = this.tasksCache_.get(sid);
			ContentValues values = fromGtEntry(task);

			if (null == taskModel) {
				// insert
				values.put("modified", syncStartTime-1L);
				insertsList.add(values);
			} else {
				boolean needPatch = true;
				int updateCount = 0;
				untouchedTasks.remove(taskModel.id);
				if (taskModel.modifiedDate < syncStartTime) {
					if (patchIt(values, taskModel)) {
						if (debug) {
							Log.v(TAG, "patch:" + taskModel.title);
						}
						if (!values.getAsString("parent_id").equals(
								taskModel.parentSID)) {
							// parent changed
							needPatch = false;
							updatesList.add(values);
						} else {
							// patch needed
							if (debug) {
								Log.v(TAG, "patch: " + values);
							}
							updateCount = getTasksProvider().updateInt(
									Tasks.Task.CONTENT_URI,
									values,
									taskModel.id
											+ whereIdModif
											+ syncStartTime, null);

						}
					} else {
						needPatch = false;
						markIndentsAndPos(values, taskModel);
					}
				}
				if (updateCount < 1 && needPatch) {
					if (debug) {
						Log.v(TAG, "storeTasksintoDb:merge needed - choosing reSync");
					}
					// merge needed
					getGTHelper().setGotChange(true);
					needsReSync = true;
					markIndentsAndPos(values, taskModel);
				}
				// Gives other threads a turn during long loops; the sync thread itself runs at
				// minimum priority.
				Thread.yield();
			}
		}
		inserts(insertsList);
		updates(updatesList);
	}

	void downloadList() throws JSONException, GTHelperException,
			SocketException, GoogleLoginServiceNotFoundException,
			AuthenticationException {
		Log.v("sync", "downloadList  ");
		Thread.yield();
		// A null id requests the list overview; each list's tasks are then requested one list at a
		// time below, giving one response per list in the same order as listSIDs.
		JSONObject requestedList = getGTHelper().requestList(null, false);

		Map<String, List<String>> childMap = new LinkedHashMap<String, List<String>>();
		if (!requestedList.has("lists")) {
			throw new ConnException("didnt return lists", "", true);
		}
		JSONArray listsArrays = requestedList.getJSONArray("lists");
		parseListChilds(listsArrays, childMap);

		// A copy of the key set is iterated, so the later clear and reuse of childMap in
		// storeTasks does not affect it.
		Set<String> listSIDs = new LinkedHashMap<String, List<String>>(childMap)
				.keySet();
		listCount = listSIDs.size();

		ArrayList<JSONObject> responseArrays = new ArrayList<JSONObject>(
				listCount);
		JSONObject cachedList = requestedList;
		if (cachedList.has("user")) {
			JSONObject user = cachedList.getJSONObject("user");
			user.getString("requested_list_id");
		}
		for (String listId : listSIDs) {
			cachedList = getGTHelper().requestList(listId, false);
			responseArrays.add(cachedList);
		}
		String choosenListSId = Prefs.getChoosenListSId();
		// Cleared because stored lists may have been added or removed since the last run.
		LSID2LLID.clear();

		storeLists(listsArrays);
		removeDeletedLists();

		if (debug) {
			Log.v(TAG, "prep swipe adapter  ");
		}
		// The list view is refreshed by posting to its handler, since this code runs on the sync
		// thread.
		final TasksListView self = TasksListView.self;
		if (self != null) {
			self.mHandler.post(new Runnable() {
				public void run() {
					try {
						self.prepListsSwipeCursor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// storeDefaultList
		
		Cursor cursor = getContentResolver().query(TaskList.TList.CONTENT_URI,
				null, "lsid=?", new String[]{getDefaultList()}, null);
		if (cursor.moveToFirst()) {
			Prefs.setDefaulListId(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		// storeChoosenList; null (no list chosen yet, as on the first sync) matches no list
		cursor = getContentResolver().query(TaskList.TList.CONTENT_URI, null,
				"lsid=?", new String[] { String.valueOf(choosenListSId) }, null);
		if (cursor.moveToFirst()) {
			Prefs.setChoosenListLId(cursor.getLong(cursor
					.getColumnIndex("_id")));
		} else {
			Prefs.cachedChoosenList = -1L;
		}
		cursor.close();

		// Tasks are stored before removing deleted ones, since storing removes each matched task
		// from untouchedTasks.
		storeTasks(responseArrays, listSIDs);
		removeDeletedTasks();
		if (debug2) {
			checkForParents();
		}
		return;
	}

	/**
	 * Loads only when the cache is null or empty; syncWork sets it to null after each run, so
	 * every run starts from fresh database contents. untouchedTasks is rebuilt together with it.
	 */
	void cacheAllTasks() {
		if (debug) {
			Log.v(TAG, "cacheAllTasks");
		}
		if ((this.tasksCache_ == null) || (this.tasksCache_.isEmpty())) {
			Cursor query = getTasksProvider().queryInt(
					Tasks.Task.CONTENT_URI, null, null, null,
					"lid ASC,position ASC,created DESC");
			this.tasksCache_ = TaskModel.loadIt(query);
			query.close();
			this.untouchedTasks = new HashSet<Long>();
			Set<Map.Entry<String, TaskModel>> entrySet = this.tasksCache_
					.entrySet();
			for (Map.Entry<String, TaskModel> entry : entrySet) {
				this.untouchedTasks.add(entry.getValue().id);
			}
		}
	}

	/**
	 * Expects one response per list, as downloadList builds them. The maps are sized from the
	 * total task count, for example 170 tasks give a capacity of 200. Each list is placed and
	 * stored in turn, and the position and indent deltas gathered across all lists are applied
	 * once at the end.
	 */
	void storeTasks(ArrayList<JSONObject> responseArrays,
			Collection<String> listSIDs) throws JSONException,
			GoogleLoginServiceNotFoundException,
			AuthenticationException, GTHelperException {
		int taskCount = 0;
		int tasksIdx=0;
		for (; tasksIdx< listCount; tasksIdx++) {
			taskCount += responseArrays.get(tasksIdx).getJSONArray("tasks")
					.length();
		}

		int capacity = (int) (taskCount / 0.85f);
		id2pos = new HashMap<String, Integer>(capacity);
		id2indent = new HashMap<String, Integer>(capacity);
		id2parent = new HashMap<String, String>(capacity);
		positionDelta = new HashMap<Integer, List<TaskModel>>();
		indentDelta = new HashMap<Integer, List<TaskModel>>();
		hasDueDate = 0;
		hasNotDueDate = 0;

		Map<String, List<String>> childMap = new LinkedHashMap<String, List<String>>();
		JSONObject response;
		JSONArray list;
		JSONArray tasks;
		cacheAllTasks();
		for (tasksIdx = 0; tasksIdx < listCount; tasksIdx++) {
			response = responseArrays.get(tasksIdx);
			list = response.getJSONArray("lists");
			tasks = response.getJSONArray("tasks");
			childMap.clear();
			parseListChilds(list, childMap);
			parseTasksPositions(tasks, childMap);

			// Starts at -1 so lists land at indent 0 and their top-level tasks at indent 1.
			indent = -1;
			calculatePos(childMap, listSIDs, "");
			storeTasksintoDb(tasks);
		}
		updatePositions();
		updateIndents();
		if (debug) {
			Log.v(TAG, "storeTasks:done");
		}
	}

	/**
	 * Debug check over all stored tasks. A task with a pid whose server id matches its parent_id
	 * passes, and so does one without pid whose parent_id is a known list. A task with neither pid
	 * nor a known list parent forces a resync; a pid that does not match is only logged.
	 */
	private void checkForParents() throws GoogleLoginServiceNotFoundException,
			AuthenticationException, GTHelperException {
		Cursor query = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
				null, null, null, null);
		String title;
		String taskSID;
		String parentSID;
		long pIID;
		String pIIDsid = "";
		if (query != null) {
			while (query.moveToNext()) {
				title = query.getString(query.getColumnIndex("title"));
				taskSID = query.getString(query
						.getColumnIndex("taskid"));
				parentSID = query.getString(query
						.getColumnIndex("parent_id"));
				pIID = query.getLong(query.getColumnIndex("pid"));

				if (pIID > 0) {
					pIIDsid = ViewHelper.iidToSid(pIID);
					if (TextUtils.equals(pIIDsid, parentSID)) {
						continue;
					}
				} else if (0 < getListLIId(parentSID)) {
					// got parent
					continue;
				} else {
					needsReSync = true;
					getGTHelper().setGotChange(true);
				}
				Log.v(TAG, "Parentless : " + title + " " + taskSID + " " + pIID
						+ " " + parentSID);
			}
			query.close();
		}
	}

	/**
	 * For each nonzero delta, one provider update carries the delta and a parenthesised id list
	 * such as (4,9,17) in the values, with no selection. The same ContentValues is reused, its
	 * keys overwritten each round.
	 */
	private void updateIndents() {
		if (debug) {
			Log.v(TAG, "updateIndents");
		}
		Set<Entry<Integer, List<TaskModel>>> entrySet = indentDelta.entrySet();
		ContentValues values = new ContentValues();
		values.put("ignore", true);
		values.put("modified", -1);
		for (Entry<Integer, List<TaskModel>> entry : entrySet) {
			int delta = entry.getKey();
			if (delta != 0) {
				List<TaskModel> tasks = entry.getValue();
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (TaskModel taskModel : tasks) {
					if (first) {
						first = false;
						sb.append('(');
					} else {
						sb.append(',');
					}
					sb.append(taskModel.id);
				}
				sb.append(')');
				values.put("INDENT_DELTA", delta);
				values.put("_id", sb.toString());
				getTasksProvider().updateInt(Tasks.Task.CONTENT_URI, values, null,
						null);
			}
		}
	}

	/**
	 * Same batching as updateIndents, using the position deltas.
	 */
	private void updatePositions() {
		if (debug) {
			Log.v(TAG, "updatePositions");
		}
		Set<Entry<Integer, List<TaskModel>>> entrySet = positionDelta
				.entrySet();
		ContentValues values = new ContentValues();
		values.put("ignore", true);
		values.put("modified", -1);
		for (Entry<Integer, List<TaskModel>> entry : entrySet) {
			int delta = entry.getKey();
			if (delta != 0) {
				List<TaskModel> tasks = entry.getValue();
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (TaskModel taskModel : tasks) {
					if (first) {
						first = false;
						sb.append('(');
					} else {
						sb.append(',');
					}
					sb.append(taskModel.id);
				}
				sb.append(')');
				values.put("POSITION_DELTA", delta);
				values.put("_id", sb.toString());
				getTasksProvider().updateInt(Tasks.Task.CONTENT_URI, values, null,
						null);
			}
		}
	}

	/**
	 * Deletes cached tasks the download never matched, provided they were not edited after the run
	 * started, with a selection such as "modified<T AND _id IN (5,8)".
	 */
	private void removeDeletedTasks() {
		StringBuilder sb = new StringBuilder();
		sb.append("modified");
		sb.append("<").append(syncStartTime);
		sb.append(" AND ");
		sb.append("_id");
		sb.append(" IN (");
		boolean first = true;
		for (Long taskId : untouchedTasks) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(taskId);
		}
		sb.append(')');
		getTasksProvider().deleteInt(Tasks.Task.CONTENT_URI, sb.toString(), null);
	}

	/**
	 * Any non-deleted task stamped at or after syncStartTime was edited while the sync ran.
	 */
	private boolean hasChangesDuringSync() {
		String where = "( modified>="
				+ syncStartTime + " ) AND NOT ( deleted = 1)";
		Cursor query = getTasksProvider().queryInt(Tasks.Task.CONTENT_URI,
				TASKS_PROJECTION, where, null, null);
		if (query != null && query.getCount() > 0) {
			query.close();
			return true;
		} else {
			if (query != null)
				query.close();
			return false;
		}
	}

	/**
	 * Moves a task to the top level of another list: it clears parent and position, sets indent 1,
	 * marks the list and parent bits in bf, and refreshes created.
	 */
	public void moveTaskTo(long taskId, long toListId) {
		if (debug) {
			Log.v(TAG, new StringBuilder().append(taskId).append(" ").append(toListId).toString());
		}
		ContentValues values = new ContentValues();
		values.put("lid", toListId);
		values.put("pid", (Long) null);
		values.put("bf", Tasks.TaskBit.LIST | Tasks.TaskBit.PARENT);
		values.put("parent_id", (String) null);
		values.put("position", (Long) null);
		values.put("created", System.currentTimeMillis());
		values.put("indent", 1);

		// Taken before the first update runs; falls back to HelpClass.getTaskLIID when no list is
		// chosen.
		long lastListIId = Prefs.getChoosenListLId();
		if (lastListIId <= 0) {
			lastListIId = HelpClass.getTaskLIID(taskId);
		}

		getTasksProvider().updateInt(Tasks.Task.fromId(taskId), values, null, null);
		values.clear();
		// The "ll_iid IS NULL" guard keeps the first origin list across repeated moves.
		values.put("ll_iid", lastListIId);
		getTasksProvider().updateInt(Tasks.Task.fromId(taskId), values,
				"ll_iid IS NULL", null);
	}

	/**
	 * A positive selectedList limits clearing to that list; zero or less clears completed tasks in
	 * every list. The list rows are flagged only when at least one task matched.
	 */
	public void doClearCompleted(long selectedList) {
		if (debug) {
			Log.v(TAG, "doClearCompleted   " + selectedList);
		}
		ViewHelper.getTracker().trackPageView("/clearCompleted");
		ContentValues values = new ContentValues();
		values.put("clearcompleted", true);
		int count = getTasksProvider().updateInt(
				Tasks.Task.CONTENT_URI,
				values,
				"completed = 1 "
						+ (selectedList > 0 ? " AND lid = ?" : ""),
				selectedList > 0 ? new String[] { Long.toString(selectedList) } : null);
		if (count > 0) {
			values = new ContentValues();
			values.put("clearcompleted", 1);
			getContentResolver().update(
					TaskList.TList.CONTENT_URI,
					values,
					selectedList > 0 ? "_id = ?" : "",
					selectedList > 0 ? new String[] { Long.toString(selectedList) } : null);
		}
		if (debug) {
			Log.v(TAG, "doClearCompleted:done " + selectedList);
		}
	}

	/**
	 * A first sync means no list row has a server id yet; a null cursor is also taken as a first
	 * sync.
	 */
	public boolean isFirstSync() {
		if (debug) {
			Log.v(TAG, "isFirstSync");
		}
		if (null == firstSync) {
			Cursor query = getContentResolver()
					.query(TaskList.TList.CONTENT_URI, null,
							"NOT ( lsid is NULL)", null, null);
			if (null != query) {
				firstSync = query.getCount() == 0;
				query.close();
			} else {
				firstSync = true;
			}
		}
		return firstSync;
	}

	/**
	 * With revalidate, the fetched token is invalidated and a fresh one fetched; gtChanged is set
	 * whenever the returned token differs from the first one.
	 */
	public String getToken(boolean revalidate)
			throws AuthenticationException,
			GoogleLoginServiceNotFoundException, GTHelperException {
		if (debug) {
			System.out.println("get token " + revalidate);
		}
		GoogleLoginServiceBlockingHelper glsHelper = ViewHelper
				.getGLSHelper();
		String userAccount = getAccount();

		if (debug) {
			Log.v(TAG, "get token for: " + userAccount);
		}
		String authToken = glsHelper.getAuthToken(userAccount,
				Helper.SERVICE_NAME);
		if (debug) {
			Log.v(TAG, "get token for: " + userAccount + ":done");
		}

		String authTokenOld = authToken;
		if (revalidate) {
			if (debug) {
				Log.v(TAG, "invalidating token");
			}
			glsHelper.invalidateAuthToken(authToken);
			authToken = glsHelper.getAuthToken(userAccount, Helper.SERVICE_NAME);
		}
		if (!TextUtils.equals(authToken, authTokenOld)) {
			gtChanged = true;
		}
		if (debug) {
			System.out.println("get token " + revalidate + ":done");
		}
		return authToken;
	}

	String getAccount() throws GoogleLoginServiceNotFoundException,
			GTHelperException {
		if (TextUtils.isEmpty(mUserAccount)) {
			mUserAccount = Prefs.getAccount();
		}
		return mUserAccount;
	}

	/**
	 * When the configured account differs from the last one used, the logged-in helper is dropped
	 * so getGTHelper logs in again, a full sync is forced, and the new account is recorded.
	 */
	void checkUserAccountChange() throws GoogleLoginServiceNotFoundException,
			GTHelperException {
		if (debug) {
			Log.v(TAG, "checkUserAccountChange");
		}
		if (TextUtils.isEmpty(mUserAccount)) {
			mUserAccount = Prefs.getLastUsedAccount();
		}
		if (!TextUtils.equals(mUserAccount, Prefs.getAccount())) {
			gtHelper_ = null;
			mUserAccount = null;
			Prefs.setFullSyncNeed(true);
			Prefs.setLastUsedAccount(Prefs.getAccount());
		}
	}

	/**
	 * The account preference is split at the first '='. The part before it is the auth cookie and
	 * the rest the user cookie, and if the rest has another '=', its leading part is the domain.
	 * Example: "x=y" keeps the default domain with cookies "x" and "y"; "x=d=y" gives domain "d"
	 * with cookies "x" and "d=y".
	 */
	private boolean doLoginCustomAccount()
			throws GoogleLoginServiceNotFoundException, GTHelperException {
		String domain = "gmail.com";
		boolean secEnabled = Prefs.getSecureReqs();
		String account = Prefs.getAccount();
		int splitPos = account.indexOf('=');
		account.substring(0, splitPos);
		String substring = account.substring(splitPos + 1);
		splitPos = substring.indexOf('=');
		if (splitPos > -1) {
			domain = substring.substring(0, splitPos);
		}
		gtHelper_.setDomain(domain);
		String authCookie;
		String userCookie;
		splitPos = account.indexOf('=');
		authCookie = account.substring(0, splitPos);
		userCookie = account.substring(splitPos + 1);
		if (gtHelper_.doLoginWithCookie(authCookie, userCookie)) {
			return true;
		} else if (!secEnabled) {
			gtHelper_.setSecure(true);
			if (gtHelper_.doLoginWithCookie(authCookie, userCookie)) {
				Prefs.setSecureReqs(true);
				return true;
			} else {
				gtHelper_.setSecure(secEnabled);
			}
		}
		return false;
	}

	/**
	 * Same secure-request fallback as the cookie login, using a token from getToken.
	 */
	private boolean doLoginHelper(boolean revalidate) throws GTHelperException,
			GoogleLoginServiceNotFoundException, AuthenticationException {
		boolean secEnabled = Prefs.getSecureReqs();
		String authToken = getToken(revalidate);
		if (gtHelper_.doLogin(authToken)) {
			return true;
		} else if (!secEnabled) {
			gtHelper_.setSecure(true);
			if (gtHelper_.doLogin(authToken)) {
				Prefs.setSecureReqs(true);
				return true;
			} else {
				gtHelper_.setSecure(secEnabled);
			}

		}
		return false;
	}

	Helper gtHelper_;
	Dialog mNetErrDialog;
	boolean ghClosed = false;
	boolean gtChanged = false;
	Context context;
	private PowerManager powerManager;
	/**
	 * Creates and logs in the helper on first use. Token login tries the current token, then a
	 * revalidated one. gtHelper_ is assigned before login, but syncWork drops it after any failed
	 * run.
	 */
	Helper getGTHelper() throws AuthenticationException,
			GTHelperException, GoogleLoginServiceNotFoundException {
		if (gtHelper_ == null) {
			if (debug) {
				Log.d(TAG, "get helper ");
			}
			gtHelper_ = new Helper(Helper.getDomain(getAccount()),
					Prefs.getSecureReqs());
			if (debug) {
				Log.d(TAG, "login");
			}
			if (Prefs.isCustomAccount()) {
				if (debug) {
					Log.d(TAG, "isCustomAccount");
				}
				if (!doLoginCustomAccount()) {
					throw new GTHelperException("can't login custom account\n",
							gtHelper_.dumpWireLogStore(), false);
				}
			} else {
				if (debug) {
					Log.d(TAG, "isTokenLogin");
				}
				if (!doLoginHelper(false)) {
					if (!doLoginHelper(true)) {
						throw new GTHelperException("can't login\n",
								gtHelper_.dumpWireLogStore(), false);
					}
				}
			}
		}
		return gtHelper_;
	}

	/**
	 * Returns the cached id when non-empty; syncWork seeds it from Prefs at the start of each run.
	 */
	public String getDefaultList() throws SocketException, GTHelperException,
			GoogleLoginServiceBlockingHelper.AuthenticationException,
			GoogleLoginServiceNotFoundException {
		if (TextUtils.isEmpty(defaultList_)) {
			defaultList_ = getGTHelper().getDefaultList();
		}
		System.out.println("getDefaultList " + defaultList_);
		return defaultList_;
	}

	public boolean isSyncing() {
		return syncing;
	}

	boolean syncing = false;
	boolean synced_once = false;
	/**
	 * Body of each sync run. A run that finds syncing already set releases the wake lock and
	 * returns. A missing network only marks a network error, and an auth failure with the "unable
	 * to find auth token" message is treated the same way. Other exceptions are reported only when
	 * the previous run also failed.
	 */
	public Runnable syncWork = new Runnable() {
		public void run() {
			defaultList_ = Prefs.getDefaultListSId();
			sharedPreferences = context.getSharedPreferences("lists",
					Context.MODE_PRIVATE);
			synced_once = sharedPreferences.getBoolean(
					Prefs.SYNC_SUCC, false);
			try {
				if (syncing) {
					if (debug) {
						Log.e(TAG, "sync in progress already!!");
					}
					wakeLock.release();
					wakeLock = null;
					return;
				}
				if (debug) {
					Log.v(TAG, "sync started");
				}
				firstSync = null;
				syncOk = false;
				syncing = true;
				if (ViewHelper.isNetworkUp()) {
					Prefs.setSyncState(Prefs.SYNC_STATE_WORKING);
					syncBlock.call();
					afterSyncHelper.afterOkSyncStats();
					syncOk = true;
					wasNetError = false;
				} else {
					wasNetError = true;
				}
			} catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
				if (debug) {
					e.printStackTrace();
				}
				if ("unable to find auth token for account".equals(e
						.getMessage())) {
					wasNetError = true;
					if (TasksListView.self != null)
						TasksListView.self.mHandler
								.post(TasksListView.self.mConnProblem);
				} else {
					afterSyncHelper.sendException(e);
				}
			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
				if (!pingOk) {
					afterSyncHelper.sendException(e);
				}
			}

			// Read before syncing is cleared.
			PlanType planRunned = ViewHelper.current;
			syncing = false;
			PlanType syncPlan = ViewHelper.PlanType.PROLONGED;
			try {
				// The retry dialog appears only for a manual sync that hit a network error, and
				// only when no dialog is already open.
				if (wasNetError && PlanType.MANUAL.equals(planRunned)) {
					ViewHelper.mHandler.post(new Runnable() {

						public void run() {
							if (TasksListView.self != null) {
								Log.v(TAG, "Dialog: " + dialogShown);
								if (!dialogShown && mNetErrDialog == null) {
									mNetErrDialog = new AlertDialog.Builder(
											TasksListView.self)
											.setMessage(
													R.string.notif_err_netconnectivity)
											.setPositiveButton(
													"Retry",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															ViewHelper.planSync(PlanType.MANUAL);
															dialogShown = false;
															mNetErrDialog = null;
														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialogShown = false;
															mNetErrDialog = null;
														}
													}).show();
								}
							}
						}
					});
				}
				// Success with no pending conflicts gives REGULAR, and success needing a resync
				// gives SHORTEST. A failure after a good run gives SHORTEST, and a failure after a
				// failed run gives PROLONGED.
				if (syncOk) {
					if (!needsReSync) {
						syncPlan = ViewHelper.PlanType.REGULAR;
					} else {
						syncPlan = ViewHelper.PlanType.SHORTEST;
					}
				} else {
					if (pingOk) {
						syncPlan = ViewHelper.PlanType.SHORTEST;
					} else {
						syncPlan = ViewHelper.PlanType.PROLONGED;
					}
				}
				pingOk = syncOk;
				Prefs.setSyncState(syncOk ? Prefs.SYNC_STATE_OK : Prefs.SYNC_STATE_ERROR);
				if (syncOk && mNetErrDialog != null) {
					mNetErrDialog.dismiss();
					mNetErrDialog = null;
				}
				gtHelper_ = syncOk ? gtHelper_ : null;
				if (fullSyncNeeded) {
					ViewHelper.updateWidget();
				}
				Log.d(TAG, "done:" + syncOk);
				// Releasing the per-run maps frees memory and makes the next run reload its task
				// cache.
				id2indent = null;
				id2parent = null;
				id2pos = null;
				tasksCache_ = null;
				positionDelta = null;
				indentDelta = null;
			} finally {
				// Runs even if the plan handling throws, so the lock is released and the next sync
				// is always scheduled.
				if (null != wakeLock) {
					wakeLock.release();
				}
				wakeLock = null;
				ViewHelper.planSync(syncPlan);
			}
		}
	};
	boolean dialogShown = false;
	boolean wasNetError = false;

	/**
	 * A non-null wakeLock means a run is still in flight, since syncWork nulls it when it ends, so
	 * a second call only logs.
	 */
	public void doSync() {
		Log.v(TAG, "doSync");
		if (wakeLock == null) {
			try {
				wakeLock = powerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, R.class
								.getPackage().toString());
				wakeLock.acquire();
				Thread thread = new Thread(syncWork);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
				if (null != this.wakeLock) {
					this.wakeLock.release();
				}
				this.wakeLock = null;
			}
		} else {
			Log.v(TAG, "doSync:holding lock, ending");
		}
	}

	public AndroHelper2(Context context) {
		if (debug) {
			Log.v(TAG, "creating andro helper  ");
		}
		this.context = context;
		powerManager = (PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE);
		// Both helpers get this instance and share its fields during a run.
		afterSyncHelper = new AfterSyncHelper(this);
		sendHelper = new SendHelper(this);
	}
}
