/*
 * Runs the last step of the donation flow: when the screen first appears, it uploads the
 * activity's pet through the web service on a background task. Progress goes to a progress bar as
 * bytes are written. The result is either an error with a retry button, or the published state
 * with the apply bar and RESULT_OK set on the activity. The instance is retained, and the views'
 * visibility and texts are saved to the bundle, so a recreated screen shows the same state without
 * a second upload starting.
 */
package br.com.pellevik.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.MultipartBrowserEntity;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;

public class UserDonationNewStep6Fragment extends Fragment {

	/**
	 * Bundle keys for each view's visible state, written in onSaveInstanceState and read back in
	 * the same order in onActivityCreated.
	 */
	private static final String KEY_APPLY_BAR = "applybar";
	private static final String KEY_PROGRESS_BAR = "progressBar";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TIP = "tip";
	private static final String KEY_TRY_BUTTON = "tryButton";

	private View applybar;
	private ProgressBar progressBar;
	private TextView title;
	private TextView tip;
	private View tryButton;

	/**
	 * Replaced on each start and cancelled only in onDestroy.
	 */
	private UploadTask uploadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across recreation, so the one running upload reports to the new views and activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pellevik_new_publish, container, false);

		/*
		 * CLOSE button
		 */
		view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		/*
		 * NEW button
		 */
		view.findViewById(R.id.newButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((UserDonationNewActivity) getActivity()).newDisclose();
			}
		});

		/*
		 * TRY AGAIN button
		 */
		tryButton = view.findViewById(R.id.tryButton);
		// The retry button is only shown after a failed upload reaches onPostExecute, so each
		// click starts a fresh task.
		tryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startUpload();
			}
		});

		/*
		 * Other Views
		 */
		applybar = view.findViewById(R.id.applybar);
		// The apply bar stays hidden until an upload succeeds.
		applybar.setVisibility(View.GONE);

		title = (TextView) view.findViewById(R.id.title);
		tip = (TextView) view.findViewById(R.id.tip);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null bundle means first creation, so the upload starts here. On recreation the
		// retained task still reads the fragment's fields, which onCreateView has just reassigned,
		// so its later updates land on the new views.
		if (savedInstanceState == null) {
			startUpload();
		} else {
			applybar.setVisibility(savedInstanceState.getInt(KEY_APPLY_BAR));
			progressBar.setVisibility(savedInstanceState.getInt(KEY_PROGRESS_BAR));
			title.setText(savedInstanceState.getCharSequence(KEY_TITLE));
			tip.setText(savedInstanceState.getCharSequence(KEY_TIP));
			tryButton.setVisibility(savedInstanceState.getInt(KEY_TRY_BUTTON));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_APPLY_BAR, applybar.getVisibility());
		outState.putInt(KEY_PROGRESS_BAR, progressBar.getVisibility());
		outState.putCharSequence(KEY_TITLE, title.getText());
		outState.putCharSequence(KEY_TIP, tip.getText());
		outState.putInt(KEY_TRY_BUTTON, tryButton.getVisibility());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The instance is retained across recreation, so this runs only when the screen goes for
		// good, and the upload's result has nowhere to be shown.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
	}

	/**
	 * Puts the views back into the uploading state before the task starts, which also clears an
	 * earlier error text.
	 */
	private void startUpload() {

		title.setText(R.string.wait_publishing);
		tip.setText(R.string.tip_report_uploading);
		progressBar.setVisibility(View.VISIBLE);
		tryButton.setVisibility(View.GONE);

		uploadTask = new UploadTask();
		uploadTask.execute();
	}

	/**
	 * Returns null on success or the caught exception. It also acts as the progress listener
	 * handed to donationCreate, so registerWrite is driven by the upload itself.
	 */
	public class UploadTask extends AsyncTask<Void, Integer, Object> implements MultipartBrowserEntity.ProgressListener {

		@Override
		protected Object doInBackground(Void... params) {

			Exception ret = null;

			try {

				UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
				Pet pet = activity.pet;

				Account account = UserAccountUtils.getAccount(activity);
				// peekAuthToken only returns a cached token, or null, without prompting; the value
				// is passed on as is.
				String authToken = AccountManager.get(activity).peekAuthToken(account, "br.com.pellevik");

				PelleVikWS.getInstance(activity).donationCreate(authToken, pet, this);

			} catch (Exception e) {

				ret = e;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Object result) {

			progressBar.setVisibility(View.GONE);

			// Any result that is not an Exception, including null, counts as published.
			if (result instanceof Exception) {

				title.setText(R.string.Error);
				tip.setText(((Exception) result).getMessage());
				tryButton.setVisibility(View.VISIBLE);
			} else {

				applybar.setVisibility(View.VISIBLE);
				title.setText(R.string.Published);
				tip.setText(R.string.tip_report_published);

				// Tells the activity that started this flow that the donation went through.
				getActivity().setResult(Activity.RESULT_OK);
			}
		}

		@Override
		public void registerWrite(long totalLength, long bytes) {

			// Percent written, e.g. 512 of 2048 bytes gives 25. A zero total makes the division
			// infinite, which casts to Integer.MAX_VALUE and switches the bar to indeterminate.
			int progress = (int) (bytes / (double) totalLength * 100);
			if (progress <= 100) {

				progressBar.setProgress(progress);
			} else {

				progressBar.setIndeterminate(true);
			}
		}

	}
}
