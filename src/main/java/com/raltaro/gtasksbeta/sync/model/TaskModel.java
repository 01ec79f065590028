/*
 * Holds one task row and loads all rows of a Cursor into a map keyed by the task's string taskid.
 * While walking the rows, loadIt carries the previous row's list id, indent and model across
 * iterations and links each task to that previous row as prevSibling when both share list and
 * indent. The links therefore depend on the cursor's row order, since only the immediately
 * preceding row is ever compared.
 */
package com.raltaro.gtasksbeta.sync.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class TaskModel {
	private static final String TAG = "TaskModel";
	private static final boolean debug = false;		
	public long bf;
	public int completed;
	public int deleted;
	public long dueDate;
	public long id;
	public int indent;
	public long lid;
	public long modifiedDate;
	public String note;
	public String parentSID;
	public int position;
	public String sid;
	public long syncDate;
	public String title;
	public long calId;
	/**
	 * Set only by loadIt: the task from the immediately preceding cursor row when it has the same
	 * lid and indent, otherwise null.
	 */
	public TaskModel prevSibling;
	
	@Override
	public String toString() {
		return "TaskModel [bf=" + bf + ", completed=" + completed
				+ ", deleted=" + deleted + ", dueDate=" + dueDate + ", id="
				+ id + ", indent=" + indent + ", lid=" + lid
				+ ", modifiedDate=" + modifiedDate + ", note=" + note
				+ ", parent=" + parentSID + ", position=" + position + ", sid="
				+ sid + ", syncDate=" + syncDate + ", title=" + title + "]";
	}

	public static Map<String, TaskModel> loadIt(Cursor c) {		
		// Keyed by taskid, so rows sharing a taskid, including several with a null one, leave only
		// the last of them in the map.
		Map<String, TaskModel> tasksCache_ = new HashMap<String, TaskModel>(c != null ? c.getCount() : 0);
		TaskModel prevSibling = null;
		long prevIndent = 0;
		// Starting preLId and prevIndent at 0 lets a first row with lid 0 and indent 0 count as a
		// sibling, but prevSibling is still null then, so nothing is linked.
		long preLId = 0;
		
		if ((c != null) && (c.moveToFirst())) {		
            final int IDCol = c.getColumnIndex("_id");
            final int SIDCol = c.getColumnIndex("taskid");
            final int LIDCol = c.getColumnIndex("lid");
            final int COMPLETEDColumn = c.getColumnIndex("completed");
            final int titleCol = c.getColumnIndex("title");
            final int noteCol = c.getColumnIndex("note");
            final int dueDateColumn = c.getColumnIndex("due");
            final int syncDateColumn = c.getColumnIndex("synced");
            final int deletedColumn = c.getColumnIndex("deleted");
            final int indentColumn = c.getColumnIndex("indent");
            final int positionColumn = c.getColumnIndex("position");
            final int parentColumn = c.getColumnIndex("parent_id");
            final int modDateColumn = c.getColumnIndex("modified");
            final int calIdColumn = c.getColumnIndex("cal_id");
            
            do {
            	TaskModel taskModel = new TaskModel();
            	
            	taskModel.id = c.getLong(IDCol);
            	taskModel.sid = c.getString(SIDCol);
            	taskModel.lid = c.getLong(LIDCol);
            	taskModel.title = c.getString(titleCol);            
            	taskModel.note = c.getString(noteCol);
            	taskModel.completed = c.getInt(COMPLETEDColumn);
            	taskModel.dueDate = c.getLong(dueDateColumn);
            	taskModel.syncDate = c.getLong(syncDateColumn);
            	taskModel.deleted = c.getInt(deletedColumn);
            	taskModel.indent = c.getInt(indentColumn);
            	taskModel.parentSID = c.getString(parentColumn);
            	taskModel.position = c.getInt(positionColumn);
            	taskModel.modifiedDate = c.getLong(modDateColumn);            	
            	taskModel.calId = c.getLong(calIdColumn);
            	
            	// previous row is a sibling when it is in the same list at the same indent
            	boolean isPrevSibling = false;
            	if (preLId == taskModel.lid) {
            		isPrevSibling = prevIndent == taskModel.indent;
            	}            
            	// Example: rows A, B, C, D in list 1 with indents 0, 0, 1, 0 give B.prevSibling =
            	// A, while C and D get null, because D is compared only with C.
            	taskModel.prevSibling = isPrevSibling? prevSibling : null;           	
            	
            	tasksCache_.put(taskModel.sid, taskModel);
            	prevIndent = taskModel.indent;
            	preLId = taskModel.lid;
            	// Updated after every row, sibling or not, so each comparison is against the row
            	// just before it.
            	prevSibling = taskModel;
            	            	
            } while (c.moveToNext());            
        }
		return tasksCache_;
	}
}
