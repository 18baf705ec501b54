/*
 * Asks the user to turn location on. The positive button opens the system location settings. The
 * neutral button stores that the app should stop suggesting it. Cancel only closes the dialog.
 */
package br.com.pellevik.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import br.com.pellevik.R;
import br.com.pellevik.content.preferences.PelleVikPreferences;

/**
 * Offers to open the location settings when location is off, or to stop asking.
 */
public class TurnOnLocationDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_dialog_location)
				.setMessage(R.string.tip_turn_on_location)
				.setPositiveButton(R.string.Turn_on, this)
				.setNeutralButton(R.string.Do_not_ask_again, this)
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} else {
			// Only the neutral button reaches here, since cancel has no listener. commit writes
			// the preference before returning.
			PelleVikPreferences.getInstance(getActivity()).getEditor()
					.putBoolean(PelleVikPreferences.PREF_SUGGEST_TURN_ON_LOCATION, false)
					.commit();
		}
	}
}
