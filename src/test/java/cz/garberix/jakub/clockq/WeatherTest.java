/*
 * Tests the weather on the clock end to end. A server started from WeatherServer with
 * stubs/weather/places.txt is expected to answer the fetches that ClockQ.updateWeather makes. The
 * tests change preferences or fire alarm ticks, then wait on ClockQ.weather, which the fetch sets
 * on the main thread. One test follows the preview and a placed widget through changes of unit and
 * place and through a place that fails. The other checks that an alarm tick fetches only once the
 * update rate has passed.
 */
package cz.garberix.jakub.clockq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cz.garberix.jakub.clockq.TestHost.preview;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import cz.garberix.jakub.clockq.widget.ClockQ;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Paths;

import weather.WeatherServer;

/** Runs against the weather stand-in of stubs/weather, started here as the README starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {

	/**
	 * One server serves the whole class: it starts before the first test and stops after the last
	 * with no delay.
	 */
	private static HttpServer standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = WeatherServer.start(WeatherServer.DEFAULT_PORT, Paths.get("stubs/weather/places.txt"));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop(0);
	}

	@Before
	public void setUp() {
		TestHost.reset();
	}

	/** Runs the main thread until the fetch has brought this weather, or fails after a while. */
	private static void awaitWeather(String expected) throws InterruptedException {
		// The fetch posts its result to the main looper, so only idling runs it. 300 rounds, each
		// sleeping 10 ms, allow at least 3 s before the assertion fails.
		for (int i = 0; i < 300 && !expected.equals(ClockQ.weather); i++) {
			TestHost.idle();
		}
		assertEquals(expected, ClockQ.weather);
	}

	@Test
	public void weatherShowsInPreviewAndWidgetAndFollowsUnitAndPlace() throws Exception {
		// A minute turning between the drawings compared below would make them differ for a reason
		// other than the weather.
		TestHost.awaitFreshMinute();
		SettingsApp settings = TestHost.startSettings();
		SettingsFragment prefs = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(settings));
		int widget = widgets.createWidget(MainWidget.class, R.layout.clockq_widget_layout);
		// This drawing is taken before weather is on, to show later that the weather changes the
		// clock.
		Bitmap noWeather = preview(settings);

		((CheckBoxPreference) prefs.findPreference("weatherEnabled")).setChecked(true);
		// Checking the box is enough to start a fetch. ClockQ then pushes the same drawing to the
		// widget, so the preview and the widget match.
		awaitWeather("70\u00b0F");
		assertFalse(noWeather.sameAs(preview(settings)));
		assertTrue(preview(settings).sameAs(TestHost.widgetImage(widget)));

		((ListPreference) prefs.findPreference("weatherUnit")).setValue("c");
		// ClockQ builds the text as the temperature, then "°", then the unit upper-cased, so the
		// unit "c" gives "21°C".
		awaitWeather("21\u00b0C");

		((EditTextPreference) prefs.findPreference("weatherLocation")).setText("796597");
		awaitWeather("14\u00b0C");
		// The place's name comes back with the fetch, is stored under weatherLocationName, and
		// shows as the location's summary.
		assertEquals("Prague, Czech Republic", prefs.findPreference("weatherLocation").getSummary());

		// An unknown place: the clock keeps the last weather, and nothing breaks.
		((EditTextPreference) prefs.findPreference("weatherLocation")).setText("123");
		// A failed fetch gives nothing to wait for, so the test idles a fixed 30 rounds. It then
		// checks that the temperature, the summary and the drawing still hold the last good
		// result.
		for (int i = 0; i < 30; i++) {
			TestHost.idle();
		}
		assertEquals("14\u00b0C", ClockQ.weather);
		assertEquals("Prague, Czech Republic", prefs.findPreference("weatherLocation").getSummary());
		assertFalse(noWeather.sameAs(preview(settings)));
	}

	@Test
	public void alarmTickFetchesAgainOnceUpdateRateHasPassed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A rate of "0" makes updateWeatherIfOld's threshold 0 × 60000 = 0 ms, so every tick
		// fetches. onUpdate schedules the alarm that TestHost.tick fires.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("weatherEnabled", true).putString("weatherUpdateRate", "0").commit();
		new MainWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
		ServiceController<UpdateService> service = TestHost.tick();
		awaitWeather("70\u00b0F");

		// A rate of 10 gives a threshold of 600000 ms, and far less time has passed since the last
		// fetch. The next tick therefore keeps 70°F, although the unit is now Celsius.
		// Settings.load copies the new preferences into the fields that the weather code reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weatherUnit", "c").putString("weatherUpdateRate", "10").commit();
		Settings.load(app);
		// A new start id repeats a tick on the same service without firing the alarm again.
		service.startCommand(0, 2);
		for (int i = 0; i < 30; i++) {
			TestHost.idle();
		}
		assertEquals("70\u00b0F", ClockQ.weather);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weatherUpdateRate", "0").commit();
		Settings.load(app);
		// Back at rate 0, the tick fetches again, now in the new unit.
		service.startCommand(0, 3);
		awaitWeather("21\u00b0C");
	}
}
