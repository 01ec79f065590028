/*
 * Holds one calendar event row and builds a map of such rows from a Cursor: loadIt walks every row
 * once, copying id, title, description, start time and sync time into a new CalModel keyed by its
 * _id.
 */
package com.raltaro.gtasksbeta.sync.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class CalModel {
	private static final String TAG = "CalModel";
	private static final boolean debug = false;
	
	public long id;
	public long dueDate;
	public String title;
	public String note;
	public long calId;
	public long modifiedDate;
	
	@Override
	public String toString() {
		return "CalModel [calId= " + calId + ", dueDate=" + dueDate + ", id=" + id
				+ ", modifiedDate=" + modifiedDate + ", note=" + note
				+ ", title=" + title + "]";
	}
	public static final String CONTENT_CALENDAR_CALENDARS = "content://calendar/calendars/";
	public static Map<Long, CalModel> loadIt(Cursor c){
		// Sizing the map to the row count avoids rehashing; a null cursor yields an empty map, and
		// so does an empty one, because moveToFirst then returns false.
		Map<Long, CalModel> eventsCache_ = new HashMap<Long, CalModel>(c != null ? c.getCount() : 0);
		
		if ((c != null) && (c.moveToFirst())) {		
            final int IDCol = c.getColumnIndex("_id");
            final int titleCol = c.getColumnIndex("title");
            final int noteCol = c.getColumnIndex("description");
            final int dueDateColumn = c.getColumnIndex("dtstart");
            // Column indexes are looked up once before the loop; the event's dtstart becomes
            // dueDate and its _sync_time becomes modifiedDate.
            final int modDateColumn = c.getColumnIndex("_sync_time");     
            
            do {
            	CalModel calModel = new CalModel();
            	
            	calModel.id = c.getLong(IDCol);
            	calModel.title = c.getString(titleCol);            
            	calModel.note = c.getString(noteCol);
            	calModel.dueDate = c.getLong(dueDateColumn);
            	calModel.modifiedDate = c.getLong(modDateColumn);            	
            	
            	// A repeated _id replaces the earlier entry, so the map keeps the last row seen
            	// for each id.
            	eventsCache_.put(c.getLong(IDCol), calModel);
            	            	
            } while (c.moveToNext());            
        }
		
		return eventsCache_;
	}	
}
