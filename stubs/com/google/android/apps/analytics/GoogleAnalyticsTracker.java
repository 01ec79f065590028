// Stand-in for the analytics tracker: records nothing, sends nothing.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void trackPageView(String page) {
	}
}
