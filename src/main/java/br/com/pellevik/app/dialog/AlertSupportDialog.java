package br.com.pellevik.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error message with an OK button.
 */
public class AlertSupportDialog extends DialogFragment {

	protected static final String ARG_MESSAGE = "message";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(android.R.string.dialog_alert_title)
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setNeutralButton(android.R.string.ok, null);
		return builder.create();
	}

	/**
	 * Call this before the dialog is shown. The message may be null.
	 */
	public void setArguments(String message) {
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		setArguments(args);
	}
}
