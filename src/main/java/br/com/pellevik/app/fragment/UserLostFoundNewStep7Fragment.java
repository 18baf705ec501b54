/*
 * Final screen of the lost/found report flow: it uploads the pet held by the hosting activity and
 * shows whether the upload worked. On first creation it calls startUpload, which switches the
 * views to a "publishing" state and runs UploadTask. The task's result picks either the error
 * state, with a retry button that calls startUpload again, or the published state. The upload also
 * reports byte counts back to the progress bar. The visibility and texts of the views are saved
 * with the instance state and put back on recreation, so the screen keeps showing the last state
 * reached.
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
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.MultipartBrowserEntity;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;

public class UserLostFoundNewStep7Fragment extends Fragment {

    private View applybar;

    private ProgressBar progressBar;

    private View tryButton;

    private TextView title;

    private TextView tip;

    private UploadTask uploadTask;

    private static final String KEY_APPLY_BAR = "applybar";
    private static final String KEY_PROGRESS_BAR = "progressBar";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TIP = "tip";
    private static final String KEY_TRY_BUTTON = "tryButton";

    public UserLostFoundNewStep7Fragment() {
    }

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
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.newButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((UserLostFoundNewActivity) getActivity()).newDisclose();
            }
        });
        tryButton = view.findViewById(R.id.tryButton);
        tryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startUpload();
            }
        });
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
        // A null state means this is the first creation, so the upload starts exactly once; on
        // recreation the saved state is put back instead of starting a second upload.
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
        // Visibilities are stored as the raw View constants (VISIBLE, GONE) and passed straight
        // back to setVisibility on restore.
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

    private void startUpload() {
        title.setText(R.string.wait_publishing);
        tip.setText(R.string.tip_report_uploading);
        progressBar.setVisibility(View.VISIBLE);
        tryButton.setVisibility(View.GONE);
        // A fresh task is needed on every attempt because an AsyncTask can only be executed once;
        // the field keeps the latest one so onDestroy can cancel it.
        uploadTask = new UploadTask();
        uploadTask.execute();
    }

    public class UploadTask extends AsyncTask<Void, Integer, Object>
            implements MultipartBrowserEntity.ProgressListener {

        @Override
        protected Object doInBackground(Void... ignore) {
            // The result stays null on success, and any exception is returned as the value, so
            // onPostExecute tells the two outcomes apart by type alone.
            Object value = null;
            try {
                UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();
                Pet data = activity.pet;
                Account account = UserAccountUtils.getAccount(activity);
                // peekAuthToken only reads a token the AccountManager already has cached for this
                // account and type, and it makes no network request.
                String authToken = AccountManager.get(activity).peekAuthToken(account, "br.com.pellevik");
                // Passing this as the listener lets the upload report its written bytes through
                // registerWrite.
                PelleVikWS.getInstance(activity).lostFoundCreate(authToken, data, this);
            } catch (Exception e) {
                value = e;
            }
            return value;
        }

        @Override
        protected void onPostExecute(Object value) {
            progressBar.setVisibility(View.GONE);
            if (value instanceof Exception) {
                title.setText(R.string.Error);
                tip.setText(((Exception) value).getMessage());
                tryButton.setVisibility(View.VISIBLE);
            } else {
                applybar.setVisibility(View.VISIBLE);
                title.setText(R.string.Published);
                tip.setText(R.string.tip_report_published);
                // RESULT_OK tells the list screen that started this flow for a result to reload
                // its first page.
                getActivity().setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public void registerWrite(long total, long current) {
            // Converts the written bytes to a percentage, for example 512 of 1024 gives 50. If
            // total is 0 and current is not, the double division gives infinity, the int cast
            // gives Integer.MAX_VALUE, and the bar switches to indeterminate.
            int progress = (int) (((double) current / (double) total) * 100d);
            if (progress <= 100) {
                progressBar.setProgress(progress);
            } else {
                progressBar.setIndeterminate(true);
            }
        }
    }
}
