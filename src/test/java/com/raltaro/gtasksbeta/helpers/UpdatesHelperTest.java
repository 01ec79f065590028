/*
 * Checks that opening the list screen reads a version feed from `FeedServer` and shows the
 * notif_new_version toast. The feed is started before each test and stopped after it. With version
 * "1.1" the notice shows. It does not show for "1.0", for a 503 status, or for a feed with no
 * version title. `noticeShown` records the threads that already exist, opens the screen, and waits
 * for the plain threads it started. It then runs what those threads posted to the main looper and
 * looks for the toast.
 */
package com.raltaro.gtasksbeta.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.TasksListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesHelperTest {
	/**
	 * The test sets the feed's `version` and `status` before each check.
	 */
	FeedServer feed = new FeedServer();

	@Before
	public void startFeed() throws Exception {
		feed.start();
	}

	@After
	public void stopFeed() {
		feed.stop();
	}

	/** Opens the list screen, waits for the threads it started, then runs what they posted. */
	boolean noticeShown() throws InterruptedException {
		ShadowToast.reset();
		// A snapshot of live threads, so that only threads started by the screen are waited for.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Robolectric.buildActivity(TasksListView.class).setup();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// a plain new Thread(runnable) is named Thread-N; pools keep theirs
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				// Waits up to 10 s for each new thread to finish its request.
				t.join(10000);
			}
		}
		// The toast is shown from work posted to the main looper, so it only appears once the
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Matches the toast by the text of the notif_new_version resource.
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.notif_new_version));
	}

	@Test
	public void listScreenTellsOfAnotherVersionInTheFeed() throws Exception {
		feed.version = "1.1";
		assertEquals(true, noticeShown());
		feed.version = "1.0";
		assertEquals(false, noticeShown());
		feed.version = "1.1";
		// An error status from the feed shows no notice, even though the version differs.
		feed.status = 503;
		assertEquals(false, noticeShown());
		// a feed with no version title
		feed.status = 200;
		feed.version = null;
		ShadowToast.reset();
		// Runs the helper directly on the test thread, with no activity and no background thread.
		new UpdatesHelper(RuntimeEnvironment.getApplication()).run();
		shadowOf(Looper.getMainLooper()).idle();
		// No toast of any kind may be shown.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
