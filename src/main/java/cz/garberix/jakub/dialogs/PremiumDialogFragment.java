/*
 * Builds the premium offer as an alert dialog: buy hands over to the host activity's purchase
 * flow, and cancel only closes the dialog.
 */
package cz.garberix.jakub.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.garberix.jakub.clockq.R;
import cz.garberix.jakub.clockq.SettingsApp;

/**
 * Says what premium gives and offers to buy it through SettingsApp's purchase flow.
 */
public class PremiumDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.premium_title)
				.setMessage(R.string.premium_description)
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
					// The host must be a SettingsApp, or this cast throws when buy is pressed.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((SettingsApp)getActivity()).buyPremium();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
