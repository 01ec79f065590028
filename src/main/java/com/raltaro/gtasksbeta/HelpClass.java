package com.raltaro.gtasksbeta;

import android.database.Cursor;

import com.raltaro.gtasksbeta.data.Tasks.Task;

import java.util.Date;
import java.util.GregorianCalendar;

public class HelpClass {

	/**
	 * The server's yyyymmdd date, e.g. 20110305, as local midnight of that day in millis.
	 */
	public static long toTime(int yyyymmdd) {
		return new GregorianCalendar(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100)
				.getTimeInMillis();
	}

	public static String getListSId(long listLId) {
		return ViewHelper.getListSid(listLId);
	}

	/**
	 * Local id of the task's list, -1 when the task is unknown.
	 */
	public static long getTaskLIID(long taskIId) {
		long result = -1;
		Cursor c = ViewHelper.getTasksProvider().queryInt(Task.fromId(taskIId), new String[] { "lid" },
				null, null, null);
		if (c.moveToFirst()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}

	public static boolean equals(Date a, Date b) {
		return a == null ? b == null : b != null && a.getTime() == b.getTime();
	}
}
