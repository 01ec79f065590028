/*
 * Keeps the app's settings as static accessors over the default SharedPreferences, so prepIt must
 * run once before any getter or setter; until then sharedPreferences is null. Most methods read or
 * write a single key and commit right away, while the sync date and the chosen list id are also
 * mirrored in static fields. Sync flags depend on isAutoSyncEnabled, and list ids are turned into
 * server ids through ViewHelper.getListSid. Account lookup falls back to the first account from
 * ViewHelper.listAccounts. A content-provider query and a SHA1 comparison against the device id
 * back the purchase check.
 */
package com.raltaro.gtasksbeta;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.raltaro.gtasksbeta.exceptions.AuthException;
import com.raltaro.gtasksbeta.exceptions.GTHelperException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

public class Prefs {
	private static final String TAG = "Prefs";

	public static final String DEBUG_SEND_IT = "debug_send_immediatelly2";

	/**
	 * Cache for SYNC_DATE; only getSyncDate fills it and setSyncDate replaces it, so direct edits
	 * to the preference are not seen once it is set.
	 */
	static String latestSyncPoint;

	public static final String SYNC_DATE = "SYNC_DATE";

	@SuppressWarnings("unused")
	private static boolean debug = false;

	public static final String CHOOSEN_LIST = "choosen_List";
	public static final String DEFAULT_LIST = "default_List";

	/**
	 * Null until prepIt runs; every accessor below dereferences it without a check.
	 */
	public static SharedPreferences sharedPreferences;
	static String deviceId;
	private static final String CHOOSEN_ACCOUNT = "choosen_account";

	private static final String CHOOSEN_CALENDAR = "choosen_calendar";

	private static final String CHOOSEN_ACCOUNT_COOKIE = "choosen_account_cookie";

	public static final String LASTUSED_ACCOUNT = "LASTUSED_ACCOUNT";

	public final static String SECURE_REQS = "SECURE_REQS_BOOL";

	public static final String DEFAULT_SORT_BY = "sort_by";

	public static final int SORT_BY_TASK = 2;
	public static final int SORT_BY_DUEDATE = 1;

	public static final int SORT_BY_USERORDER = 0;

	public final static String AUTOSYNC = "autosync";

	public final static String AUTOSYNC_TIME = "autosync_time";

	private static final String CALSYNC = "calsync";
	private static final String CALSYNC_WIPE = "calsync_wipe";

	public static final boolean GLOBAL_DEBUG = false;

	public static final boolean GLOBAL_EXPERIMENTAL = true;

	/**
	 * Optional callback that setSyncState invokes after each stored state change.
	 */
	public static ViewHelper.SyncStateListener ssListener = null;

	/**
	 * Rel to CHOOSEN_LIST
	 */
	public static long cachedChoosenList = -1;

	public final static String ui_title_size = "ui_title_size";
	public final static String ui_note_size = "ui_note_size";
	public final static String ui_date_size = "ui_date_size";

	protected final static String FULL_SYNC_NEEDED = "FULL_SYNC_NEEDED";

	public final static String SYNC_STATE = "SYNC_STATE";

	/**
	 * Values stored under SYNC_STATE; getSyncState returns 0, i.e. OK, when nothing was stored.
	 */
	public final static int SYNC_STATE_OK = 0;
	public final static int SYNC_STATE_ERROR = -1;
	public final static int SYNC_STATE_WORKING = 1;

	public final static String SYNC_ONOPEN = "sync_onopen";

	public final static String SYNC_ONCHANGE = "sync_onchange";
	public static final String SYNC_SUCC_DATE = "SYNC_SUCC_DATE";

	public static final String SYNC_SUCC = "SYNC_SUCC";

	private static final String CONFIRM_CLEAR_COMPLETED = "confirm_clear_completed";
	private static final String CONFIRM_DELETE_TASK = "confirm_delete_task";
	
	private static final String WAKE_ON_AUTOSYNC = "wake_on_autosync";
	
	private static final String PREMIUM_NOTIF = "premium_notif";

	/**
	 * Only the first call does anything, so later calls with other contexts keep the first
	 * preferences instance and register no extra listener. The listener only logs, and only when
	 * debug is set.
	 */
	public static void prepIt(Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			sharedPreferences
					.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

						@Override
						public void onSharedPreferenceChanged(
								SharedPreferences sharedPreferences, String key) {
							if (debug) {
								Log.v(TAG, "pref changed " + key);
							}
						}
					});
		}

	}

	/**
	 * Returns the latest sync point, read from preferences once and then
	 * cached. Defaults to "0" when nothing was stored.
	 */
	public static String getSyncDate() {
		if (latestSyncPoint == null) {
			latestSyncPoint = sharedPreferences.getString(SYNC_DATE, "0");
		}
		return latestSyncPoint;
	}

	/**
	 * Read last description for get meth*
	 * 
	 * @param latestSyncPoint
	 */
	public static void setSyncDate(String latestSyncPoint) {
		Prefs.latestSyncPoint = latestSyncPoint;
		sharedPreferences.edit().putString(SYNC_DATE, latestSyncPoint)
				.commit();
	}

	/**
	 * 
	 * @return {@link #SYNC_STATE_OK} ,{@link #SYNC_STATE_ERROR},
	 *         {@link #SYNC_STATE_WORKING}
	 */

	public static int getSyncState() {
		// Returns the raw stored int, so any value a caller wrote is passed back unchecked.
		return sharedPreferences.getInt(SYNC_STATE, 0);
	}

	/**
	 * Stores the sync state and notifies {@link #ssListener} if set.
	 */

	public static void setSyncState(int state) {
		// Commits before notifying, so a listener that reads getSyncState sees the new value. Any
		// exception, including one thrown by the listener, is printed and swallowed.
		try {

			sharedPreferences.edit().putInt(SYNC_STATE, state).commit();

			if (ssListener != null) {
				ssListener.onSynchChanged(state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean isDebugSendIt() {
		// When isTO__ holds, true is persisted first, so the read below then always returns true.
		if (ViewHelper.isTO__()) {
			sharedPreferences.edit().putBoolean(DEBUG_SEND_IT, true).commit();
		}
		return sharedPreferences.getBoolean(Prefs.DEBUG_SEND_IT, false);
	}

	static String account;
	static String username;

	/**
	 * Fills deviceId and, when the provider returns at least one row, username from the first
	 * column of that row. A null or empty cursor leaves username unchanged, and the cursor is
	 * closed in finally on every path.
	 */
	public static void getLic() {

		deviceId = ViewHelper.getDId();

		if (debug) {
			Log.v("prefs", "u: " + username + " devId" + deviceId);
		}
		ContentResolver cr = ViewHelper.context.getContentResolver();
		Cursor curs = cr
				.query(Uri.parse("content://com.andappstore.client/user"),
						null, null, null, null);

		try {

			if (curs != null) {
				if (curs.moveToNext()) {
					username = curs.getString(0);
					Log.v("prefs", "Loaded  "
							+ Arrays.toString(curs.getColumnNames()));

					Log.v("prefs", "Loaded u: " + username + " devId"
							+ deviceId);
				}
			}
		} finally {
			if (curs != null) {
				curs.close();
			}
		}
	}

	/**
	 * Compares the bytes from the server with the SHA1 digest of the device id
	 * and "apikey".
	 */
	public boolean isValidPurchase(byte[] fromServer)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		boolean res;
		// A null or empty array returns false without computing a digest. Otherwise the array must
		// equal, byte for byte, the SHA1 of the UTF-8 bytes of deviceId followed by the suffix.
		if (fromServer != null && fromServer.length != 0) {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] digest = md.digest((deviceId + "apikey").getBytes("UTF-8"));

			res = Arrays.equals(fromServer, digest);
		} else {
			res = false;
		}

		return res;
	}

	public static boolean isAutoSyncEnabled() {
		// Forces the flag off when isTO__ holds, which also turns off syncOnChange and syncOnStart
		// and makes getAutoSyncTime return -1.
		if (ViewHelper.isTO__()) {
			sharedPreferences.edit().putBoolean(AUTOSYNC, false).commit();
		}
		return sharedPreferences.getBoolean(AUTOSYNC, true);
	}

	public static int getAutoSyncTime() {
		// The interval is stored as a string, default "7", so a non-numeric value makes
		// Integer.parseInt throw NumberFormatException. When autosync is off it returns -1 without
		// parsing.
		return isAutoSyncEnabled() ? Integer.parseInt(sharedPreferences
				.getString(AUTOSYNC_TIME, "7")) : -1;
	}

	public static boolean syncOnChange() {
		return isAutoSyncEnabled() ? sharedPreferences.getBoolean(SYNC_ONCHANGE,
				true) : false;
	}

	public static boolean syncOnStart() {
		return isAutoSyncEnabled() ? sharedPreferences.getBoolean(SYNC_ONOPEN, false)
				: false;
	}

	public static boolean isFullSyncNeed() {
		if (debug) {
			Log.v(TAG,
					"isFullSyncNeed:"
							+ sharedPreferences.getBoolean(FULL_SYNC_NEEDED,
									true));
		}
		// Defaults to true, so a fresh install reports that a full sync is needed until
		// setFullSyncNeed(false) is stored.
		return sharedPreferences.getBoolean(FULL_SYNC_NEEDED, true);
	}

	public static void setFullSyncNeed(boolean value) {
		sharedPreferences.edit().putBoolean(FULL_SYNC_NEEDED, value).commit();
	}

	public static boolean getSecureReqs() {
		return sharedPreferences.getBoolean(SECURE_REQS, false);
	}

	public static void setSecureReqs(boolean value) {
		sharedPreferences.edit().putBoolean(SECURE_REQS, value).commit();
	}

	public static boolean isSortByDueDate() {
		// With getSortBy equal to 1 this is true. isNotSortByUserOrder below is true for both 1
		// (due date) and 2 (task).
		return Prefs.getSortBy() == Prefs.SORT_BY_DUEDATE;
	}

	public static boolean isNotSortByUserOrder() {
		return Prefs.getSortBy() != Prefs.SORT_BY_USERORDER;
	}

	public static int getSortBy() {
		// Stored as a long and narrowed to int. The default 0 means user order.
		return (int) sharedPreferences.getLong(Prefs.DEFAULT_SORT_BY,
				Prefs.SORT_BY_USERORDER);
	}

	public static void setSortBy(int s) {
		sharedPreferences.edit().putLong(Prefs.DEFAULT_SORT_BY, s).commit();
	}

	/**
	 * The key is supplied by the caller, so this also serves CHOOSEN_LIST and DEFAULT_LIST.
	 * getListId returns -1 for a missing key.
	 */
	public static void setListId(String list, long id) {
		sharedPreferences.edit().putLong(list, id).commit();
	}

	public static long getListId(String list) {
		return sharedPreferences.getLong(list, -1);
	}

	/**
	 * Sets value and caches it
	 */
	public static void setChoosenListLId(long id) {
		// A negative id only clears the cache and writes nothing. For example,
		// setChoosenListLId(-5) leaves the stored choice as it was while cachedChoosenList becomes
		// -1.
		cachedChoosenList = -1;
		if (id >= 0) {
			cachedChoosenList = id;
			setListId(CHOOSEN_LIST, id);
		}
	}

	/**
	 * Returns the local id of the chosen list.
	 * 
	 * @return -1 if not set
	 */
	public static long getChoosenListLId() {
		// The cache is refreshed only while it is negative. The returned value is read from the
		// preference again and is -1 when nothing was stored.
		if (cachedChoosenList < 0) {
			cachedChoosenList = getListId(CHOOSEN_LIST);
		}
		return getListId(CHOOSEN_LIST);
	}

	public static boolean isCalendarSyncEnabled() {
		return sharedPreferences.getBoolean(CALSYNC, false);
	}

	public static boolean isCalendarSyncWipeEnabled() {
		return sharedPreferences.getBoolean(CALSYNC_WIPE, false);
	}

	public static String getChoosenCalendar() {
		return sharedPreferences.getString(CHOOSEN_CALENDAR, "");
	}

	public static void setChoosenCalendar(String val) {
		sharedPreferences.edit().putString(CHOOSEN_CALENDAR, val).commit();
	}

	/**
	 * Uses listId generated by android for saved List from list.getId()
	 * <p>
	 * in other words this is local id
	 * 
	 */
	public static void setDefaulListId(long id) {
		setListId(DEFAULT_LIST, id);
	}

	/**
	 * Return -1 if value was not set by user
	 */
	public static long getDefaultListLId() {
		// A missing key yields -1, the same value getListId would return.
		return sharedPreferences.contains(DEFAULT_LIST) ? getListId(DEFAULT_LIST)
				: -1;
	}

	public static String getDefaultListSId() {
		return ViewHelper.getListSid(getDefaultListLId());
	}

	/**
	 * Returns the server id of the chosen list, falling back to the default
	 * list when the chosen one has none.
	 */
	public static String getChoosenListSId() {
		// An empty server id for the chosen list, for example when no list was ever chosen and its
		// id is -1, falls back to the default list's server id. That fallback can itself be empty.
		String result = ViewHelper.getListSid(getChoosenListLId());

		if (TextUtils.isEmpty(result)) {
			result = ViewHelper.getListSid(getDefaultListLId());
		}

		return result;
	}

	public static int getUiTitleSize() {
		// Sizes are stored as strings and parsed here, so a non-numeric stored value throws
		// NumberFormatException. The defaults are 16, 14 and 12 for title, note and date.
		return Integer.parseInt(sharedPreferences.getString(
				ui_title_size, "16"));
	}

	public static int getUiNoteSize() {
		return Integer.parseInt(sharedPreferences.getString(
				ui_note_size, "14"));
	}

	public static int getUiDateSize() {
		return Integer.parseInt(sharedPreferences.getString(
				ui_date_size, "12"));
	}

	public static boolean checkForChangesDuringSync() {
		return true;
	}

	public static String getAccount() throws GoogleLoginServiceNotFoundException, GTHelperException {

		if (debug) {
			Log.v(TAG, "getAccount");
		}
		// Re-read on every call, so an account saved with setAccount is returned on the next call
		// without any account listing.
		Prefs.account = sharedPreferences.getString(
				CHOOSEN_ACCOUNT, "");

		if (debug) {
			Log.v(TAG, "getAccount" + Prefs.account);

		}

		if (!TextUtils.isEmpty(Prefs.account)) {
			return Prefs.account;
		} else {
			Set<String> listAccounts = ViewHelper.listAccounts();

			if (!TextUtils.isEmpty(account)) {

				if (listAccounts.contains(account)) {
					Log.v(TAG, "getAccount:AL:" + Prefs.account);

					return Prefs.account;
				} else {
					sharedPreferences.edit().putString(
							CHOOSEN_ACCOUNT, "").commit();
				}

			}

			// With nothing stored, the first element from the set's iterator is taken, or null if
			// the set is empty. An empty or null result throws AuthException, and the picked
			// account is not written back to preferences.
			Prefs.account =listAccounts.size() > 0 ? listAccounts.iterator().next()
					: null;

			if (TextUtils.isEmpty(Prefs.account)) {
				throw new AuthException("account empty");
			}
			if (debug) {
				Log.v(TAG, "getAccount:done");
			}

			return Prefs.account;
		}
	}

	/** Its item that is not Android Login */
	public static boolean isCustomAccount() {
		// Looks only at the stored value, default "". It is custom when it starts with "GTL" and
		// contains "=", so an unset account is never custom.
		String str = sharedPreferences.getString(Prefs.CHOOSEN_ACCOUNT, "");

		return str.startsWith("GTL") && str.contains("=");
	}

	public static void setAccount(String account) {
		sharedPreferences.edit().putString(CHOOSEN_ACCOUNT, account).commit();
	}

	@SuppressWarnings("unused")
	public static String getAccountCookie() {
		return sharedPreferences.getString(CHOOSEN_ACCOUNT_COOKIE, "");
	}

	@SuppressWarnings("unused")
	public static void setAccountCookie(String authToken) {
		sharedPreferences.edit()
				.putString(CHOOSEN_ACCOUNT_COOKIE, authToken).commit();
	}

	public static String getLastUsedAccount() {
		return sharedPreferences.getString(Prefs.LASTUSED_ACCOUNT,
				"");
	}

	public static void setLastUsedAccount(String account) {
		sharedPreferences.edit().putString(Prefs.LASTUSED_ACCOUNT, account)
				.commit();
	}

	public static boolean doConfirmOnClearCompleted() {
		// Both confirmation flags default to true, so deleting tasks or clearing completed ones
		// asks for confirmation until the user turns it off.
		return sharedPreferences.getBoolean(CONFIRM_CLEAR_COMPLETED, true);
	}

	public static void setConfirmOnClearCompleted(boolean v) {
		sharedPreferences.edit().putBoolean(CONFIRM_CLEAR_COMPLETED, v)
				.commit();
	}

	public static boolean doConfirmOnTaskDelete() {
		return sharedPreferences.getBoolean(CONFIRM_DELETE_TASK, true);
	}

	public static void setConfirmOnTaskDelete(boolean v) {
		sharedPreferences.edit().putBoolean(CONFIRM_DELETE_TASK, v).commit();
	}

	public static boolean wakeOnAutosync() {
		return sharedPreferences.getBoolean(WAKE_ON_AUTOSYNC, true);
	}

	public static boolean hasShownPremiumNotif() {
		// Defaults to false until setShownPremiumNotif stores true.
		return sharedPreferences.getBoolean(PREMIUM_NOTIF, false);
	}

	public static void setShownPremiumNotif(boolean shown) {
		sharedPreferences.edit().putBoolean(PREMIUM_NOTIF, shown).commit();
	}

}
