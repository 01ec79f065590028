/*
 * Answers a launcher's shortcut request without showing a list: it builds an intent that inserts a
 * new task, wraps it with a name and an icon, returns the bundle as RESULT_OK and finishes at
 * once.
 */
package com.raltaro.gtasksbeta.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.data.Tasks;

public class ShortcutActivity extends ListActivity 
{
    public static final String SHORTCUT = "SHORTCUT";

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.app_tasks);

        Intent shortcutIntent = new Intent(Intent.ACTION_INSERT, Tasks.Task.CONTENT_URI);
        // The boolean SHORTCUT extra travels with the insert intent each time the shortcut is
        // launched.
        shortcutIntent.putExtra(SHORTCUT, true);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.l_newtask));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        setResult(RESULT_OK, intent);
        finish();
    }	
}
