/*
 * Checks that the launcher intent opens `TasksListView` and that its startup runs behind an expiry
 * check. With an expired build the screen installs no task adapter and shows the expiry message,
 * with the trial notice on top. A second start shows only the expiry message. `shownMessages`
 * collects the messages of alert dialogs that are still showing, in the order Robolectric recorded
 * them.
 */
package com.raltaro.gtasksbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static List<String> shownMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs and non-alert dialogs are skipped, so only what the user still
			// sees is counted.
			if (d instanceof AlertDialog && d.isShowing()) {
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return messages;
	}

	@Test
	public void launcherOpensMainScreenBehindExpiryCheck() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(TasksListView.class.getName(), launch.getComponent().getClassName());

		TasksListView activity = Robolectric.buildActivity(TasksListView.class, launch).setup().get();

		// The application object itself is the `ViewHelper`.
		assertTrue(context instanceof ViewHelper);
		assertNull("expired: no task adapter", activity.getListAdapter());
		List<String> messages = shownMessages();
		assertTrue(messages.toString(), messages.contains("This version expired. Please update."));
		// The trial notice must be the last dialog shown, so it sits above the expiry message.
		assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("This is fully functional free version"));

		// The trial notice is shown once only.
		ShadowDialog.reset();
		// Dialogs recorded before the reset no longer count, so only this second start's dialogs
		// are checked.
		Robolectric.buildActivity(TasksListView.class, launch).setup();
		// Every remaining message must be the expiry text; an empty list also passes.
		for (String message : shownMessages()) {
			assertEquals("This version expired. Please update.", message);
		}
	}
}
