/*
 * appLaunched counts one launch per call in the default shared preferences and shows a rating
 * prompt on every call from the seventh on. Rate and never both set the stop flag, which ends both
 * the counting and the prompts, while later sets the count back to zero.
 */
package cz.garberix.jakub.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import cz.garberix.jakub.clockq.R;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times: rate opens
 * the store page, later starts the count again, and no never asks again.
 */
public class RateDialog extends DialogFragment {

	static final int LAUNCHES_UNTIL_PROMPT = 7;

	static final String KEY_LAUNCHES = "rateLaunchCount"; //$NON-NLS-1$
	static final String KEY_NEVER = "rateDontShowAgain"; //$NON-NLS-1$

	public static void appLaunched(Activity activity, FragmentManager fm) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(KEY_NEVER, false)) {
			return;
		}

		// The count is stored before the check, so on a fresh store the seventh call reads 6,
		// writes 7 and prompts; later calls keep prompting until a button changes a key.
		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCHES, launches).apply();

		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			new RateDialog().show(fm, "rate"); //$NON-NLS-1$
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.rate)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is set before the store page opens, so the prompt stops whether
						// or not the user goes on to rate.
						prefs.edit().putBoolean(KEY_NEVER, true).apply();
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + getActivity().getPackageName()))); //$NON-NLS-1$
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With the count back at zero, the prompt returns after seven more
						// launches.
						prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).apply();
					}
				})
				.create();
	}
}
