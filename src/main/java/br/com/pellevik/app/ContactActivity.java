/*
 * Contact form that sends a name, phone, email and message about one report to the web service.
 * The form is filled from the first source available: saved instance state after recreation,
 * values stored at the last send, or else the user profile loader. Sending hides the keyboard and
 * checks that name, phone and email are not blank. It then stores the four values for next time
 * and runs a background task behind a progress dialog, which picks the web service call by report
 * type and closes the screen on success.
 */
package br.com.pellevik.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.UserProfileFacade;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserProfileLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.ContactPreferences;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ContactActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<UserProfileFacade.UserProfile> {

    /**
     * Keys shared by the instance-state bundle and the stored preferences.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MESSAGE = "message";

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText messageEdit;

    /**
     * Report id and type from the caller's intent extras, 0 when absent; the type picks the web
     * service call.
     */
    private int id;
    private int report;

    /**
     * The running send; the dialog's cancel listener and onDestroy use it to stop it.
     */
    private SendContactTask sendContactTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact);

        Intent intent = getIntent();
        id = intent.getIntExtra("br.com.pellevik.id", 0);
        report = intent.getIntExtra("br.com.pellevik.report", 0);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        messageEdit = (EditText) findViewById(R.id.messageEdit);

        if (savedInstanceState == null) {

            ContactPreferences preferences = ContactPreferences.getInstance(this);

            // A stored name marks an earlier send. All four fields, message included, then come
            // from storage and the profile is not loaded.
            if (preferences.getName() != null) {
                nameEdit.setText(preferences.getName());
                phoneEdit.setText(preferences.getPhone());
                emailEdit.setText(preferences.getEmail());
                messageEdit.setText(preferences.getMessage());
            } else {
                // Nothing stored yet, so the user profile is fetched; onLoadFinished fills the
                // form from it.
                getSupportLoaderManager().initLoader(0, null, this);
            }
        } else {

            // After recreation the form keeps the user's current edits instead of reloading stored
            // values.
            nameEdit.setText(savedInstanceState.getString(KEY_NAME));
            phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            messageEdit.setText(savedInstanceState.getString(KEY_MESSAGE));

        }


    }

    @Override
    public Loader<UserProfileFacade.UserProfile> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send, menu);
        return true;
    }

    @Override
    public void onLoadFinished(Loader<UserProfileFacade.UserProfile> loader, UserProfileFacade.UserProfile data) {

        // A null profile leaves the form empty; the message field is never filled from the
        // profile.
        if (data != null) {
            nameEdit.setText(data.displayName);
            phoneEdit.setText(data.phone);
            emailEdit.setText(data.email);
        }
    }

    @Override
    public void onLoaderReset(Loader<UserProfileFacade.UserProfile> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menu_send:

                InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden whether or not the form then passes validation.
                manager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                if (validateForm()) {
                    // Values are stored before the send, so they prefill the form next time even
                    // if the send fails.
                    savePreferences();
                    sendContactTask = new SendContactTask();
                    sendContactTask.execute();
                }
                break;

            default:
                returnValue = false;
        }
        return returnValue;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written as plain strings; onCreate restores them in place of stored values when the
        // screen is recreated.
        outState.putString(KEY_NAME, nameEdit.getText().toString());
        outState.putString(KEY_PHONE, phoneEdit.getText().toString());
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        outState.putString(KEY_MESSAGE, messageEdit.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();

        PelleVikApplication app = (PelleVikApplication) getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName(getClass().getName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A send still running dies with this screen (a rotation too): its dialog is closed and
        // its result dropped. The recreated screen keeps the form, so the user can send again.
        if (sendContactTask != null) {
            sendContactTask.dialog.dismiss();
            sendContactTask.cancel(true);
        }
    }

    private void savePreferences() {

        ContactPreferences preferences = ContactPreferences.getInstance(this);
        SharedPreferences.Editor editor = preferences.getEditor();
        // clear() drops every stored key first, so only these four remain; commit() writes
        // synchronously.
        editor.clear();
        editor.putString(KEY_NAME, nameEdit.getText().toString());
        editor.putString(KEY_PHONE, phoneEdit.getText().toString());
        editor.putString(KEY_EMAIL, emailEdit.getText().toString());
        editor.putString(KEY_MESSAGE, messageEdit.getText().toString());
        editor.commit();
    }

    /**
     * Checks each required field on its own, so every blank field gets an error at once rather
     * than stopping at the first; the message is optional. Each field's parent is cast to
     * TextInputLayout, so the layout must nest every field directly in one.
     */
    private boolean validateForm() {

        boolean returnValue = true;

        // Errors of an earlier send are cleared first, so only fields still empty show one.
        ((TextInputLayout)nameEdit.getParent()).setError(null);
        ((TextInputLayout)phoneEdit.getParent()).setError(null);
        ((TextInputLayout)emailEdit.getParent()).setError(null);

        String value = nameEdit.getText().toString();
        // trim() makes a value of only spaces, such as "  ", count as empty.
        if (value.trim().length() < 1) {
            String requiredMsg = getString(R.string.validate_required);
            ((TextInputLayout)nameEdit.getParent()).setError(requiredMsg);
            returnValue = false;
        }

        value = phoneEdit.getText().toString();
        if (value.trim().length() < 1) {
            String requiredMsg = getString(R.string.validate_required);
            ((TextInputLayout)phoneEdit.getParent()).setError(requiredMsg);
            returnValue = false;
        }

        value = emailEdit.getText().toString();
        if (value.trim().length() < 1) {
            String requiredMsg = getString(R.string.validate_required);
            ((TextInputLayout)emailEdit.getParent()).setError(requiredMsg);
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Sends the form off the main thread. The result is null on success or the caught exception,
     * so a failure reaches onPostExecute instead of being thrown on the worker thread.
     */
    private class SendContactTask extends AsyncTask<Void,Void,Object> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ContactActivity.this);
            dialog.setMessage(getString(R.string.wait_sending));
            // Touching outside does not close the dialog, but cancelling it, as with the back key,
            // cancels the task.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (sendContactTask != null) {
                        sendContactTask.cancel(true);
                        // Cleared so onDestroy does not act on a task already cancelled.
                        sendContactTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... args) {

            Object returnValue = null;

            String name = nameEdit.getEditableText().toString();
            String phone = phoneEdit.getEditableText().toString();
            String email = emailEdit.getEditableText().toString();
            String message = messageEdit.getEditableText().toString();

            try {
                PelleVikWS rest = PelleVikWS.getInstance(ContactActivity.this);
                // Donation and reproduction reports have their own calls; any other report type
                // goes to the lost/found call.
                switch (report) {
                    case Pet.REPORT_DONATION:
                        rest.donationContact(id, name, phone, email, message);
                        break;
                    case Pet.REPORT_REPRODUCTION:
                        rest.reproductionContact(id, name, phone, email, message);
                        break;
                    default:
                        rest.lostFoundContact(id, name, phone, email, message);
                        break;
                }
            } catch (Exception exception) {
                returnValue = exception;
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The dialog closes first, whatever the outcome.
            dialog.dismiss();

            if (isCancelled()) {
                return;
            }

            if (result instanceof Exception) {

                // On failure the screen stays open with the form intact, so the user can send
                // again.
                AlertSupportDialog dialog = new AlertSupportDialog();
                dialog.setArguments(((Exception)result).getMessage());
                dialog.show(getSupportFragmentManager(), "dialog");

            } else {

                ToastHelper.show(ContactActivity.this, R.string.success_contact_sent, Toast.LENGTH_LONG);
                finish();
            }
        }
    }

}
