/*
 * Final step of a multi-step flow. It uploads the pet held by the hosting activity to the web
 * service and shows the progress. When the upload ends, it shows either a published state with
 * more actions or an error with a retry button. The upload starts on first creation. After
 * recreation, the view state saved in onSaveInstanceState is restored instead. The single
 * UploadTask writes through the fragment's view fields, so its progress and result go to whichever
 * views onCreateView last created.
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
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.MultipartBrowserEntity;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;

public class UserReproductionNewStep6Fragment extends Fragment {
	private static final String KEY_PROGRESS_BAR = "progressBar";
	private static final String KEY_APPLY_BAR = "applybar";
	private static final String KEY_TRY_BUTTON = "tryButton";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TIP = "tip";
	private View applybar;
	private ProgressBar progressBar;
	private TextView title;
	private TextView tip;
	private View tryButton;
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
		view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		view.findViewById(R.id.newButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserReproductionNewActivity) getActivity()).newDisclose();
			}
		});
		tryButton = view.findViewById(R.id.tryButton);		
		tryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpload();
			}
		});
		// Hidden until an upload succeeds, and shown only in onPostExecute's success branch.
		applybar = view.findViewById(R.id.applybar);
		applybar.setVisibility(View.GONE);
		title = (TextView) view.findViewById(R.id.title);
		tip = (TextView) view.findViewById(R.id.tip);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null bundle means first creation, so the upload starts at once. Otherwise the task may
		// still be running, and only the views are rebuilt.
		if (savedInstanceState == null) {
			startUpload();
		} else {
			// The visibility ints and texts are read back under the same keys that
			// onSaveInstanceState wrote.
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
	 * The retry button is hidden while a task runs and shown again only on failure, so a new task
	 * can be started only when no other is in flight.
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
	 * The Object result is null on success and the caught Exception on failure. This lets
	 * onPostExecute choose its branch without the task throwing.
	 */
	public class UploadTask extends AsyncTask<Void, Integer, Object> implements MultipartBrowserEntity.ProgressListener {

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// The host must be a UserReproductionNewActivity whose pet was filled in by the
				// earlier steps. A failed cast or a failed call ends up in the catch block below.
				UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
				Pet pet = activity.pet;
				Account account = UserAccountUtils.getAccount(activity);
				String token = AccountManager.get(activity).peekAuthToken(account, "br.com.pellevik");
				// The task passes itself as the progress listener, so byte counts from the request
				// reach registerWrite.
				PelleVikWS.getInstance(activity).reproductionCreate(token, pet, this);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The spinner is hidden in both branches.
			progressBar.setVisibility(View.GONE);
			if (result instanceof Exception) {
				title.setText(R.string.Error);
				tip.setText(((Exception) result).getMessage());
				tryButton.setVisibility(View.VISIBLE);
			} else {
				applybar.setVisibility(View.VISIBLE);
				title.setText(R.string.Published);
				tip.setText(R.string.tip_report_published);
				// RESULT_OK tells the activity that started this flow that a record was published.
				getActivity().setResult(Activity.RESULT_OK);
			}
		}

		@Override
		public void registerWrite(long total, long written) {
			// The ratio is computed in double before the cast. For example, written 500 of total
			// 2000 gives 0.25 * 100 = 25. If written exceeds total, or total is 0 while written is
			// positive, the value exceeds 100. In that case the bar switches to indeterminate
			// instead.
			int percent = (int) ( (double) written / total * 100d);
			if (percent <= 100) {
				progressBar.setProgress(percent);
			}else{
				progressBar.setIndeterminate(true);
			}
		}
	}
}
