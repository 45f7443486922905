/*
 * Stand-in for the old Google Analytics tracker, which is not served here: it keeps the page views
 * it is given and, on dispatch, writes them to the log instead of sending them anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		if (accountId != null) {
			pending.add(page);
		}
	}

	public void dispatch() {
		for (String page : pending) {
			Log.i("GoogleAnalyticsTracker", accountId + " page view " + page);
		}
		pending.clear();
	}

	public void stopSession() {
		accountId = null;
	}
}
