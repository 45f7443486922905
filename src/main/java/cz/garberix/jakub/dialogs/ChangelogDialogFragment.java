package cz.garberix.jakub.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.garberix.jakub.clockq.R;

/**
 * Shows what is new in this version, with a button that closes it.
 */
public class ChangelogDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
