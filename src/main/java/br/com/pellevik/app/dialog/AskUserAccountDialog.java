package br.com.pellevik.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserViewActivity;

/**
 * Tells that the screen needs an account. The host is finished either way, since it shows nothing
 * without an account; the positive button first opens the account screen.
 */
public class AskUserAccountDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_dialog_account)
				.setMessage(R.string.tip_account_needed)
				.setPositiveButton(R.string.Access_my_account, this)
				.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity activity = getActivity();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startActivity(new Intent(activity, UserViewActivity.class));
		}
		activity.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
	}
}
