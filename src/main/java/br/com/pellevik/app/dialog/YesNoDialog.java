/*
 * Builds a two-button alert from a title and a message resource id kept in the fragment's
 * arguments, so setArguments(int, int) must run before the dialog is shown; the Yes button passes
 * its dialog and button code straight on to the subclass's onYes.
 */
package br.com.pellevik.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks a question. Subclasses act on Yes; No only closes the dialog.
 */
public abstract class YesNoDialog extends DialogFragment {

	protected static final String ARG_TITLE_ID = "titleId";
	protected static final String ARG_MESSAGE_ID = "messageId";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getInt(ARG_TITLE_ID))
				.setMessage(args.getInt(ARG_MESSAGE_ID))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onYes(dialog, which);
					}
				})
				.setNegativeButton(android.R.string.no, null);
		return builder.create();
	}

	/**
	 * The ids go into the arguments bundle rather than fields, so they survive when the fragment
	 * is recreated.
	 */
	public void setArguments(int titleId, int messageId) {
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE_ID, titleId);
		args.putInt(ARG_MESSAGE_ID, messageId);
		setArguments(args);
	}

	public abstract void onYes(DialogInterface dialog, int which);
}
