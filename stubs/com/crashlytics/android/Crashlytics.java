/*
 * Stand-in for the Crashlytics crash reporter, which is not served here: start only notes in the
 * log that crash reporting would begin; nothing is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "Crash reporting stand-in started for " + context.getPackageName());
	}
}
