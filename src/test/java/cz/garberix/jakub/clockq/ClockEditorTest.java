/*
 * Checks the round trip between the settings screen and ClockEditor: setUp turns the date on,
 * opens the editor from the preview, drags the time and enlarges the date, and checks that both
 * edits already sit in Settings. Each test then confirms or cancels, passes the result back to
 * SettingsApp, and checks what Settings holds, with and without premium.
 */
package cz.garberix.jakub.clockq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.garberix.jakub.dialogs.PremiumDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClockEditorTest {

	private static final Rect STORED_TIME = new Rect(7, 55, 412, 203);

	private SettingsApp settings;
	private ShadowActivity.IntentForResult opened;
	private ClockEditor editor;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		settings = TestHost.startSettings();
		// The date must be shown, because the editor's touch search skips hidden elements.
		SettingsFragment prefs = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("prefs");
		((CheckBoxPreference) prefs.findPreference("date")).setChecked(true);

		// Tapping the preview opens the editor; there the time is dragged and the date enlarged.
		settings.findViewById(R.id.previewImage).performClick();
		opened = shadowOf(settings).getNextStartedActivityForResult();
		editor = Robolectric.buildActivity(ClockEditor.class, opened.intent).setup().get();
		ImageView image = (ImageView) editor.findViewById(R.id.editorImage);
		// Down on the time's centre selects it, and the move shifts its bounds by 30 and 10 bitmap
		// pixels.
		touch(image, MotionEvent.ACTION_DOWN, STORED_TIME.centerX(), STORED_TIME.centerY());
		touch(image, MotionEvent.ACTION_MOVE, STORED_TIME.centerX() + 30, STORED_TIME.centerY() + 10);
		touch(image, MotionEvent.ACTION_UP, STORED_TIME.centerX() + 30, STORED_TIME.centerY() + 10);
		touch(image, MotionEvent.ACTION_DOWN, Settings.DATE_BOUNDS.centerX(), Settings.DATE_BOUNDS.centerY());
		touch(image, MotionEvent.ACTION_UP, Settings.DATE_BOUNDS.centerX(), Settings.DATE_BOUNDS.centerY());
		SeekBar scale = (SeekBar) editor.findViewById(R.id.editorScale);
		// At 60% of the bar the progress is near 165 of 275, so the date's scale becomes about
		// (165 + 25) / 100 = 1.9.
		touch(scale, MotionEvent.ACTION_DOWN, scale.getWidth() * 0.6f, scale.getHeight() / 2f);
		touch(scale, MotionEvent.ACTION_UP, scale.getWidth() * 0.6f, scale.getHeight() / 2f);

		// That is (7 + 30, 55 + 10, 412 + 30, 203 + 10), written straight into Settings while the
		// editor is still open.
		assertEquals(new Rect(37, 65, 442, 213), Settings.TIME_BOUNDS);
		assertTrue(Settings.DATE_SCALE > 1.5f);
	}

	/** A touch at a point of the clock bitmap on the editor's image, or at a point of another view. */
	private static void touch(View view, int action, float x, float y) {
		// Bitmap points go through the image matrix plus padding, the reverse of
		// ClockEditor.onTouch, so callers can name points on the clock bitmap.
		float[] p = { x, y };
		if (view instanceof ImageView) {
			Matrix toView = new Matrix(((ImageView) view).getImageMatrix());
			toView.postTranslate(view.getPaddingLeft(), view.getPaddingTop());
			toView.mapPoints(p);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p[0], p[1], 0));
	}

	private void finishEditor(int menuItem) throws InterruptedException {
		shadowOf(editor).clickMenuItem(menuItem);
		assertTrue(editor.isFinishing());
		// Returns the editor's result code to the settings activity as the system would, then
		// idles so its handling has run.
		shadowOf(settings).receiveResult(opened.intent, shadowOf(editor).getResultCode(), null);
		TestHost.idle();
	}

	private static boolean shows(View view, String text) {
		// Searches the view tree depth first, so a message anywhere in the window is found.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void confirmWithoutPremiumDropsEditAndOffersPremium() throws Exception {
		finishEditor(R.id.menu_confirm);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(shows(settings.getWindow().getDecorView(), settings.getString(R.string.editor_feature_only_premium)));
		assertTrue(settings.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PremiumDialogFragment);
		// Without premium the confirmed edit is rolled back to the stored bounds and a date scale
		// of 1.
		assertEquals(STORED_TIME, Settings.TIME_BOUNDS);
		assertEquals(1, Settings.DATE_SCALE, 0);
	}

	@Test
	public void confirmWithPremiumKeepsEdit() throws Exception {
		Config.isPremium = true;
		finishEditor(R.id.menu_confirm);

		assertTrue(shows(settings.getWindow().getDecorView(), settings.getString(R.string.changes_saved)));
		// Reloading from storage proves the edit was saved and not just left in the static fields.
		Settings.load(settings);
		assertEquals(new Rect(37, 65, 442, 213), Settings.TIME_BOUNDS);
		assertTrue(Settings.DATE_SCALE > 1.5f);
	}

	@Test
	public void cancelChangesNothing() throws Exception {
		finishEditor(R.id.menu_cancel);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(STORED_TIME, Settings.TIME_BOUNDS);
		assertEquals(1, Settings.DATE_SCALE, 0);
	}
}
