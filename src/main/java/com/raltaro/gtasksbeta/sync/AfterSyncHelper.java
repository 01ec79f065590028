package com.raltaro.gtasksbeta.sync;

import android.content.Context;
import android.util.Log;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.TasksListView;
import com.raltaro.gtasksbeta.exceptions.GTHelperException;
import com.raltaro.gtasksbeta.exceptions.ServiceException;

/**
 * Runs after a sync pass: records a successful one, or tells the user and the log about a failed
 * one.
 */
public class AfterSyncHelper {
	private static final String TAG = "AfterSyncHelper";

	AndroHelper2 androHelper;

	public AfterSyncHelper(AndroHelper2 androhelper) {
		androHelper = androhelper;
	}

	public void afterOkSyncStats() {
		Prefs.sharedPreferences.edit().putBoolean(Prefs.SYNC_SUCC, true)
				.putLong(Prefs.SYNC_SUCC_DATE, System.currentTimeMillis())
				.commit();
		// syncWork reads this flag from the "lists" preferences
		androHelper.context
				.getSharedPreferences("lists", Context.MODE_PRIVATE).edit()
				.putBoolean(Prefs.SYNC_SUCC, true).commit();
	}

	/**
	 * Shows the service or connection problem on the list screen when it is open, and logs the
	 * exception with its wire log.
	 */
	public void sendException(Exception e) {
		TasksListView view = TasksListView.self;
		if (view != null) {
			view.mHandler.post(e instanceof ServiceException ? view.mServiceProblem
					: view.mConnProblem);
		}
		Log.e(TAG, "sync failed: " + e.getMessage(), e);
		if (e instanceof GTHelperException
				&& ((GTHelperException) e).getWire() != null) {
			Log.e(TAG, "wire: " + ((GTHelperException) e).getWire());
		}
	}
}
