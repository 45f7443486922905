package cz.garberix.jakub.clockq;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;

import cz.garberix.jakub.clockq.widget.ClockQ;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/**
 * What the Android host does for ClockQ, shared by the start and the tests: binds the store's
 * billing intent to the billing stand-in and launches SettingsApp as the launcher does.
 */
class TestHost {

	/**
	 * Robolectric keeps a class's static fields from one test to the next; the app keeps its
	 * clock, alarm, premium flag and weather there, and Crouton its queue, so each test starts
	 * them anew.
	 */
	static void reset() {
		Crouton.cancelAllCroutons();
		Clock.mPrefs = null;
		MainWidget.clock = null;
		MainWidget.alarm = null;
		MainWidget.pendingIntent = null;
		UpdateService.clock = null;
		Config.isPremium = false;
		ClockQ.weather = null;
	}

	/** Binds the store's billing intent, as the host would, to the stand-in that answers unpaid. */
	static void bindBillingStandIn(Application app) {
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
	}

	/** Launches SettingsApp from the launcher and waits for the billing answer and its settings. */
	static SettingsApp startSettings() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		bindBillingStandIn(app);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SettingsApp.class);
		SettingsApp settings = Robolectric.buildActivity(SettingsApp.class, launch).setup().get();
		for (int i = 0; i < 500 && settings.getSupportFragmentManager().findFragmentByTag("prefs") == null; i++) {
			idle();
		}
		idle();
		return settings;
	}

	/** Runs what the main thread has due, giving the other threads time to answer. */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference with this key in the settings list, as the user does. */
	static void clickPreference(SettingsApp settings, String key) throws InterruptedException {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("No preference " + key);
	}

	/** The bitmap that the settings screen's preview shows. */
	static Bitmap preview(SettingsApp settings) {
		return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
	}

	/** The bitmap that a placed widget shows. */
	static Bitmap widgetImage(int widgetId) {
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.time)).getDrawable()).getBitmap();
	}

	/** Fires the minute alarm and runs the UpdateService that it starts, as the host does. */
	static ServiceController<UpdateService> tick() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Waits for the next minute if this one is nearly over, so that the drawings to come show one time. */
	static void awaitFreshMinute() throws InterruptedException {
		while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			Thread.sleep(100);
		}
	}
}
