/*
 * Tests the settings screen, started as the launcher starts it through TestHost.startSettings.
 * They cover the preference list and preview once billing has answered, the changelog on first
 * start, a purchase refused by the billing service TestHost binds, the premium look, the store
 * links, clearing the settings, and when the rate dialog shows. Dialogs are looked up by the tags
 * "dialog" and "rate", and the preference screen by "prefs". Each test starts from TestHost.reset,
 * because the app's static fields keep their values from one test to the next.
 */
package cz.garberix.jakub.clockq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cz.garberix.jakub.dialogs.ChangelogDialogFragment;
import cz.garberix.jakub.dialogs.PremiumDialogFragment;
import cz.garberix.jakub.dialogs.RateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {

	@Before
	public void setUp() {
		TestHost.reset();
	}

	@Test
	public void startsWithSettingsAfterBillingAnswer() throws Exception {
		SettingsApp settings = TestHost.startSettings();

		// startSettings waits until the "prefs" fragment exists. By then the init progress view is
		// gone and the preview already holds a drawable.
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("prefs"));
		assertEquals(View.GONE, settings.findViewById(R.id.cInitProgress).getVisibility());
		assertNotNull(((ImageView) settings.findViewById(R.id.previewImage)).getDrawable());
		// The adapter gives 26 rows, so adding a preference to the screen or taking one away
		// changes this count.
		assertEquals(26, ((ListView) settings.findViewById(android.R.id.list)).getAdapter().getCount());
		// The billing service that TestHost binds answers unpaid, so premium stays off.
		assertFalse(Config.isPremium);
	}

	@Test
	public void changelogShowsOnFirstStartOnly() throws Exception {
		SettingsApp first = TestHost.startSettings();
		assertTrue(first.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChangelogDialogFragment);

		// A second start in the same test shows no changelog. The about menu item still brings it
		// up.
		SettingsApp second = TestHost.startSettings();
		assertNull(second.getSupportFragmentManager().findFragmentByTag("dialog"));

		shadowOf(second).clickMenuItem(R.id.menu_about);
		TestHost.idle();
		assertTrue(second.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChangelogDialogFragment);
	}

	@Test
	public void buyingPremiumFailsWithTheUnpaidStore() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		// This view, found by a numeric id, stays visible without premium and must be gone once
		// premium is bought.
		View ad = settings.findViewById(879821793);
		assertEquals(View.VISIBLE, ad.getVisibility());

		TestHost.clickPreference(settings, "donate");
		assertTrue(settings.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PremiumDialogFragment);
		// The positive button starts the purchase, and the answer comes from another thread. The
		// loop runs up to 300 rounds of TestHost.idle, which sleeps 10 ms each round, so it waits
		// at least 3 s for a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			TestHost.idle();
		}

		assertEquals(settings.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(Config.isPremium);
	}

	@Test
	public void premiumTurnsDonateIntoRateAndHidesAds() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		// Sets the flag and calls onBoughtPremium directly, so the test does not go through the
		// billing flow.
		Config.isPremium = true;
		settings.onBoughtPremium();
		TestHost.idle();

		SettingsFragment prefs = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs");
		assertTrue(prefs.findPreference("about").getSummary().toString().endsWith(settings.getString(R.string.premium)));
		assertEquals(settings.getString(R.string.rate), prefs.findPreference("donate").getTitle());
		assertEquals(View.GONE, settings.findViewById(879821793).getVisibility());

		// With premium, the donate row opens the store page of the app's own package. Without
		// premium, the same row shows the premium dialog.
		TestHost.clickPreference(settings, "donate");
		assertEquals("market://details?id=cz.garberix.jakub.clockq", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void clockqaOpensCompanionStorePage() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		// The clockqa row opens the companion package's store page with ACTION_VIEW.
		TestHost.clickPreference(settings, "clockqa");

		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=cz.garberix.jakub.clockqa", store.getDataString());
	}

	@Test
	public void clearRestartsWithDefaults() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The commit alone is expected to carry into Settings: Settings.DATE turns true without an
		// explicit Settings.load.
		prefs.edit().putBoolean("date", true).putString("color", "#ffff0000").commit();
		assertTrue(Settings.DATE);

		// Clearing drops the stored keys and puts Settings back to its defaults (date off, colour
		// 0xffffffff). It also finishes the activity and starts SettingsApp again.
		shadowOf(settings).clickMenuItem(R.id.menu_clear);

		assertFalse(prefs.contains("color"));
		assertFalse(Settings.DATE);
		assertEquals(0xffffffff, Settings.COLOR);
		assertTrue(settings.isFinishing());
		assertEquals(SettingsApp.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateDialogComesAfterEnoughLaunches() throws Exception {
		SettingsApp settings = TestHost.startSettings();
		// The loop makes five calls, numbered 2 to 6, and none of them shows the "rate" dialog.
		// The call after the loop, the seventh by this numbering, does show it.
		for (int launch = 2; launch < 7; launch++) {
			RateDialog.appLaunched(settings, settings.getSupportFragmentManager());
			TestHost.idle();
			assertNull(settings.getSupportFragmentManager().findFragmentByTag("rate"));
		}
		RateDialog.appLaunched(settings, settings.getSupportFragmentManager());
		TestHost.idle();
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("rate"));

		// Pressing rate opens the store page, and the next launch then shows no dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals("market://details?id=cz.garberix.jakub.clockq", shadowOf(settings).getNextStartedActivity().getDataString());

		RateDialog.appLaunched(settings, settings.getSupportFragmentManager());
		TestHost.idle();
		assertNull(settings.getSupportFragmentManager().findFragmentByTag("rate"));
	}
}
