/*
 * Drives the settings screen under Robolectric with native graphics. It checks that each setting
 * changes the preview and the widget at once, that the list preferences are filled as expected,
 * that a colour is kept on confirm and undone on Back, and that the click-app list is ordered.
 * Each test starts from TestHost.reset, and the default time zone, which one test changes, is put
 * back after each.
 */
package cz.garberix.jakub.clockq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cz.garberix.jakub.clockq.TestHost.preview;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

	/**
	 * Captured when the test instance is built, before the test body can change it.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void setUp() {
		TestHost.reset();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void everySettingChangesPreviewAndWidgetAtOnce() throws Exception {
		// A zone where it is five in the afternoon, so that 24-hour time and the leading zero show.
		int offset = Math.floorMod(17 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
		// offset is the number of hours to add to UTC so that the hour is 17: at 09 UTC it is 8,
		// giving GMT+8, while at 22 UTC it is 19, shown as GMT-5, so zones stay within -11 to +12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
		TestHost.awaitFreshMinute();
		// A sticky battery broadcast at 80 of 100 gives the battery element a level to show.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		SettingsApp settings = TestHost.startSettings();
		SettingsFragment prefs = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(settings));
		int widget = widgets.createWidget(MainWidget.class, R.layout.clockq_widget_layout);

		String[] checkBoxes = { "leading_zero", "2412", "boldHours", "date", "ampm", "battery", "shadow", "strokemode" };
		// Boxes are turned on one after another with earlier ones left on, so each image is
		// compared with the one just before it; the preview must change and match the widget's
		// image pixel for pixel.
		for (String key : checkBoxes) {
			Bitmap before = preview(settings);
			((CheckBoxPreference) prefs.findPreference(key)).setChecked(true);
			assertFalse(key, before.sameAs(preview(settings)));
			assertTrue(key, preview(settings).sameAs(TestHost.widgetImage(widget)));
		}
		// The fonts are set in sequence, so the second font is compared with the first rather than
		// with the default.
		for (String[] choice : new String[][] { { "font", "BITING.TTF" }, { "font", "AndroidClock.ttf" }, { "dateformat", "yyyy-MM-dd" } }) {
			Bitmap before = preview(settings);
			((ListPreference) prefs.findPreference(choice[0])).setValue(choice[1]);
			assertFalse(choice[1], before.sameAs(preview(settings)));
		}
	}

	@Test
	public void dateFormatListShowsTodayInEachFormat() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		ListPreference dateFormat = (ListPreference) ((SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs")).findPreference("dateformat");

		assertTrue(Arrays.asList(dateFormat.getEntryValues()).contains("d.M.yyyy"));
		for (int i = 0; i < dateFormat.getEntries().length; i++) {
			// Each entry must be today's date formatted with its own entry value as a
			// SimpleDateFormat pattern, in the default locale and zone.
			assertEquals(new SimpleDateFormat(dateFormat.getEntryValues()[i].toString()).format(new Date()), dateFormat.getEntries()[i]);
		}
	}

	@Test
	public void colourShowsAtOnceConfirmStoresItAndBackDropsIt() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		Bitmap white = preview(settings);

		TestHost.clickPreference(settings, "color");
		// Robolectric's TabHost keeps the tab specs; their indicators are the views that Tab.getTab made.
		TabHost tabHost = (TabHost) settings.findViewById(android.R.id.tabhost);
		View indicator = shadowOf(shadowOf(tabHost).getSpecByTag("tab1")).getIndicatorAsView();
		assertEquals(settings.getString(R.string.clock_predefinedcolor), ((TextView) indicator.findViewById(R.id.label)).getText());
		GridView grid = (GridView) settings.findViewById(R.id.grid);
		// Position 4 of the predefined grid must be pure red, 0xffff0000, and it reaches
		// Settings.COLOR at once.
		grid.performItemClick(null, 4, 4);
		assertEquals(0xffff0000, Settings.COLOR);
		assertFalse(white.sameAs(preview(settings)));

		TestHost.awaitFreshMinute();
		shadowOf(settings).clickMenuItem(R.id.menu_confirm);
		TestHost.idle();
		// Confirm stores the colour as a #aarrggbb string and takes the colour fragment off the
		// screen.
		assertEquals("#ffff0000", PreferenceManager.getDefaultSharedPreferences(settings).getString("color", null));
		assertFalse(settings.getSupportFragmentManager().findFragmentByTag("fonts_color").isAdded());
		Bitmap red = preview(settings);

		// The custom tab: a touch on the picker shows its colour; Back brings the stored red back.
		TestHost.clickPreference(settings, "color");
		((TabHost) settings.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Runs the main-looper work due within 100 ms so the tab switch has taken effect before
		// the picker is touched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup custom = (ViewGroup) settings.findViewById(R.id.tab2);
		custom.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, custom.getWidth() / 3f, custom.getHeight() / 2f, 0));
		// A third across and halfway down the picker is the full green.
		assertTrue(Color.green(Settings.COLOR) == 255 && Color.red(Settings.COLOR) < 8 && Color.blue(Settings.COLOR) == 0);
		assertFalse(red.sameAs(preview(settings)));

		// Back must drop the unconfirmed green and bring the stored red back in both Settings and
		// the preview.
		settings.onBackPressed();
		TestHost.idle();
		assertEquals(0xffff0000, Settings.COLOR);
		assertTrue(red.sameAs(preview(settings)));
	}

	@Test
	public void clickAppListHasAlarmFirstThenAppsByLabel() throws Exception {
		// Zebra is installed before Alpha, so the order checked below comes from the list's own
		// ordering and not from install order.
		for (String[] app : new String[][] { { "org.example.zebra", "Zebra" }, { "org.example.alpha", "Alpha" } }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app[0];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = app[0];
			info.applicationInfo.nonLocalizedLabel = app[1];
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		SettingsApp settings = TestHost.startSettings();
		ListPreference clickApp = (ListPreference) ((SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs")).findPreference("clickApp");

		// The alarm entry uses the fixed value %%ALARM%% and comes ahead of every installed app.
		assertEquals("%%ALARM%%", clickApp.getEntryValues()[0]);
		assertEquals(settings.getString(R.string.alarm_settings), clickApp.getEntries()[0]);
		assertTrue(clickApp.findIndexOfValue("org.example.alpha") > 0);
		assertTrue(clickApp.findIndexOfValue("org.example.alpha") < clickApp.findIndexOfValue("org.example.zebra"));
	}
}
