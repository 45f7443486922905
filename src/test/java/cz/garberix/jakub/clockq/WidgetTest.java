/*
 * Tests the home-screen widgets under Robolectric. It covers the minute alarm that placing a
 * widget schedules, the drawing that a tick pushes to both widget sizes, and the alarm's removal
 * once the last widget is gone. It also checks the tap target chosen by the clickApp preference
 * and the battery level on the clock. Each test resets the app's static state through TestHost. It
 * keeps shadows of the widget and alarm managers to place widgets and to inspect or fire alarms.
 */
package cz.garberix.jakub.clockq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;

import cz.garberix.jakub.clockq.widget.ClockQ;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	private Application app;
	private ShadowAppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		TestHost.reset();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@Test
	public void alarmDrawsPreviewOnBothWidgetsUntilLastIsRemoved() throws Exception {
		TestHost.awaitFreshMinute();
		int small = widgets.createWidget(MainWidget.class, R.layout.clockq_widget_layout);
		int large = widgets.createWidget(MainWidgetLarge.class, R.layout.clockq_widget_layout);
		// Placing the widgets schedules one repeating RTC alarm every 60 000 ms.
		assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
		assertEquals(60 * 1000, alarms.peekNextScheduledAlarm().interval);

		TestHost.tick();

		// After the tick, a fresh drawing has Settings' total size and matches each widget pixel
		// for pixel. This holds only while the minute has not changed, which awaitFreshMinute
		// ensures.
		Bitmap preview = ClockQ.getNewBitmap(app);
		assertEquals(Settings.TOTAL_WIDTH, preview.getWidth());
		assertEquals(Settings.TOTAL_HEIGHT, preview.getHeight());
		assertTrue(preview.sameAs(TestHost.widgetImage(small)));
		assertTrue(preview.sameAs(TestHost.widgetImage(large)));

		// The small widget goes: the large one still needs the alarm.
		new MainWidget().onDisabled(app);
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void removingLastWidgetCancelsAlarm() {
		// A single onUpdate with one id schedules the alarm. With no large widget placed,
		// onDisabled then removes it.
		new MainWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
		assertNotNull(alarms.peekNextScheduledAlarm());

		new MainWidget().onDisabled(app);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void tapOpensChosenAppOrAlarmSettings() {
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		// Registers an activity with a launcher filter, so that the package name stored in
		// clickApp resolves to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);

		int widget = widgets.createWidget(MainWidget.class, R.layout.clockq_widget_layout);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clickApp", notes.getPackageName()).commit();
		// The tick redraws the widget with a click action taken from clickApp, so a click on the
		// time image starts that activity.
		TestHost.tick();
		widgets.getViewFor(widget).findViewById(R.id.time).performClick();
		assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());

		// The value "%%ALARM%%" picks the system alarm list instead of an app. Settings.load
		// followed by updateWidget rebuilds the click action without a tick.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clickApp", "%%ALARM%%").commit();
		Settings.load(app);
		ClockQ.updateWidget(app);
		widgets.getViewFor(widget).findViewById(R.id.time).performClick();
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void batteryLevelShowsWhenEnabled() {
		// Settings is filled from the preferences first. BATTERY is then switched on directly in
		// the field that the drawing reads.
		Settings.load(app);
		Settings.BATTERY = true;
		// The level arrives as a sticky ACTION_BATTERY_CHANGED broadcast with level and scale. 42
		// of 100 and 43 of 100 must draw differently, and turning BATTERY off must change the
		// drawing again.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Bitmap level42 = ClockQ.getNewBitmap(app);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 43).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Bitmap level43 = ClockQ.getNewBitmap(app);
		Settings.BATTERY = false;
		Bitmap off = ClockQ.getNewBitmap(app);

		assertFalse(level42.sameAs(level43));
		assertFalse(level43.sameAs(off));
	}
}
