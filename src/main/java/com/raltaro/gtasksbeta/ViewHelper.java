package com.raltaro.gtasksbeta;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.raltaro.gtasksbeta.data.TaskList.TList;
import com.raltaro.gtasksbeta.data.Tasks.Task;
import com.raltaro.gtasksbeta.data.TasksProvider;
import com.raltaro.gtasksbeta.sync.AndroHelper2;
import com.raltaro.gtasksbeta.widgets.WidgetProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The application: holds the context, the one sync helper and the sync planning shared by all
 * parts.
 */
public class ViewHelper extends Application {
	private static final String TAG = "ViewHelper";

	public static Context context;
	public static Handler mHandler;
	public static String version = "";
	/** Store the update dialog points at: "m" market, "f" the full edition. */
	public static String market = "m";
	/** The plan that started the sync now running. */
	public static PlanType current;

	public enum PlanType {
		MANUAL, SHORTEST, AFTER_CHANGE, REGULAR, PROLONGED
	}

	public interface SyncStateListener {
		void onSynchChanged(int newState);
	}

	static final String FIRST_START = "first_start";
	static final String PLAN = "plan";
	static final long MINUTE = 60 * 1000L;
	static final long DAY = 24 * 60 * MINUTE;

	private static AndroHelper2 androHelper;
	private static TasksProvider tasksProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		mHandler = new Handler();
		tasksProvider = null;
		Prefs.sharedPreferences = null;
		Prefs.prepIt(this);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		androHelper = new AndroHelper2(this);
	}

	public static GoogleAnalyticsTracker getTracker() {
		return GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * The provider the resolver serves, created by this call when no resolver call has done so yet.
	 */
	public static TasksProvider getTasksProvider() {
		if (tasksProvider == null) {
			ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(
					Task.AUTHORITY);
			tasksProvider = (TasksProvider) client.getLocalContentProvider();
			client.release();
		}
		return tasksProvider;
	}

	public static AndroHelper2 getAndroHelper() {
		return androHelper;
	}

	public static GoogleLoginServiceBlockingHelper getGLSHelper() {
		return new GoogleLoginServiceBlockingHelper(context);
	}

	public static Set<String> listAccounts() {
		Set<String> accounts = new LinkedHashSet<String>();
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			accounts.add(account.name);
		}
		return accounts;
	}

	/**
	 * Server id of a local list, null when the list is unknown or not synced yet.
	 */
	public static String getListSid(long listLId) {
		// -1 (no list) is no uri the provider matches
		return listLId < 0 ? null : queryString(TList.fromId(listLId), "lsid");
	}

	/**
	 * Server id of a local task, null when the task is unknown or not synced yet.
	 */
	public static String iidToSid(long taskIId) {
		return queryString(Task.fromId(taskIId), "taskid");
	}

	static String queryString(android.net.Uri uri, String column) {
		String result = null;
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void updateWidget() {
		context.startService(new Intent(context, WidgetProvider.UpdateService.class));
	}

	/**
	 * MANUAL syncs now. The others replace the planned sync: SHORTEST in a few seconds,
	 * AFTER_CHANGE in a minute when sync on change is on, REGULAR after the autosync period and
	 * PROLONGED after twice that. None but MANUAL runs without autosync (a premium feature).
	 */
	public static void planSync(PlanType type) {
		if (type == PlanType.MANUAL) {
			current = type;
			androHelper.doSync();
			return;
		}
		if (!Prefs.isAutoSyncEnabled() || (type == PlanType.AFTER_CHANGE && !Prefs.syncOnChange())) {
			return;
		}
		long delay;
		switch (type) {
		case SHORTEST:
			delay = 10 * 1000L;
			break;
		case AFTER_CHANGE:
			delay = MINUTE;
			break;
		case REGULAR:
			delay = Prefs.getAutoSyncTime() * MINUTE;
			break;
		default:
			delay = 2 * Prefs.getAutoSyncTime() * MINUTE;
			break;
		}
		Log.v(TAG, "planSync " + type + " in " + delay);
		Intent intent = new Intent(context, SyncAlarm.class).putExtra(PLAN, type.name());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(Prefs.wakeOnAutosync() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
				System.currentTimeMillis() + delay, pi);
	}

	/** Runs the planned sync. */
	public static class SyncAlarm extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			current = PlanType.valueOf(intent.getStringExtra(PLAN));
			androHelper.doSync();
		}
	}

	/** The trial of the premium features is over. */
	public static boolean isTO__() {
		return !isF() && getTD() > 30;
	}

	/** The full edition. */
	public static boolean isF() {
		return "f".equals(market);
	}

	/** Days since the first start. */
	public static int getTD() {
		if (!Prefs.sharedPreferences.contains(FIRST_START)) {
			Prefs.sharedPreferences.edit().putLong(FIRST_START, System.currentTimeMillis()).commit();
		}
		return (int) ((System.currentTimeMillis() - Prefs.sharedPreferences.getLong(FIRST_START, 0)) / DAY);
	}

	public static String getDId() {
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}
}
