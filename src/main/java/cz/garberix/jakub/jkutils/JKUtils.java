/*
 * Static helpers: a dp-to-pixel conversion and two crouton messages that differ only in style.
 */
package cz.garberix.jakub.jkutils;

import android.app.Activity;
import android.content.Context;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Small helpers shared by the screens: unit conversion and croutons.
 */
public class JKUtils {

	public static float dpToPx(Context context, int dp) {
		// Scales by display density, so 16 dp at density 2.0 gives 32.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static void croutonSuccess(Activity activity, int messageId) {
		Crouton.makeText(activity, messageId, Style.CONFIRM).show();
	}

	public static void croutonError(Activity activity, int messageId) {
		Crouton.makeText(activity, messageId, Style.ALERT).show();
	}
}
