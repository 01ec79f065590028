package com.raltaro.gtasksbeta;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.raltaro.gtasksbeta.sync.model.CalModel;

/**
 * The preferences screen for the keys Prefs reads. The calendar choice offers the calendars of the
 * device's calendar provider.
 */
public class Settings extends PreferenceActivity {
	private static final String TAG = "Settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		setupCalendars();
	}

	private void setupCalendars() {
		String[] names = new String[0];
		String[] ids = new String[0];
		// null when the device has no calendar provider
		Cursor c = getContentResolver().query(
				Uri.parse(CalModel.CONTENT_CALENDAR_CALENDARS),
				new String[] { "_id", "displayName" }, null, null, null);
		if (c != null) {
			try {
				names = new String[c.getCount()];
				ids = new String[c.getCount()];
				for (int i = 0; c.moveToNext(); i++) {
					ids[i] = c.getString(0);
					names[i] = c.getString(1);
				}
			} finally {
				c.close();
			}
		}
		ListPreference calendars = (ListPreference) findPreference("choosen_calendar");
		calendars.setEntries(names);
		calendars.setEntryValues(ids);
	}
}
