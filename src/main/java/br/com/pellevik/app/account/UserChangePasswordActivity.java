/*
 * Lets the signed-in user change their password on the web service, then updates the password kept
 * by AccountManager. onCreate takes the first account of the app's type and its cached auth token,
 * or finishes at once when there is none. The save menu item validates the three fields and runs
 * ChangeTask. That task sends the token and the current and new passwords in the background. On
 * success it stores the new password on the account and finishes; on failure it shows the
 * exception's message in a dialog. The changeTask field is set while a change runs and cleared by
 * the cancel listener and onPostExecute, so onDestroy only cancels a task still in flight.
 */
package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikApplication;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserChangePasswordActivity extends AppCompatActivity
{
    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the three typed passwords
     * across recreation.
     */
    private final static String KEY_CURRENT = "current";
    private final static String KEY_NEW = "new";
    private final static String KEY_CONFIRM = "confirm";

    private EditText currentEdit;
    private EditText newEdit;
    private EditText confirmEdit;

    /**
     * Both are set in onCreate from the first account and its cached token, and stay null when
     * onCreate finishes early because there is no account.
     */
    private String authToken;
    private Account account;

    private ChangeTask changeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), UserRecoverPasswordActivity.class);
                intent.setPackage(getPackageName());

                startActivity(intent);
            }
        });

        // Read the form data
        currentEdit = (EditText) findViewById(R.id.currentEdit);

        newEdit = (EditText) findViewById(R.id.newEdit);
        confirmEdit = (EditText) findViewById(R.id.confirmEdit);
        if (savedInstanceState != null)
        {
            currentEdit.setText(savedInstanceState.getString(KEY_CURRENT));
            newEdit.setText(savedInstanceState.getString(KEY_NEW));
            confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM));
        }

        // Get the authenticated account
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("br.com.pellevik");
        // Without an account there is no token to send, so the screen closes. finish() does not
        // stop onCreate, which still returns normally with account and authToken left null.
        if (accounts == null || accounts.length == 0)
        {
            ToastHelper.show(this,
                             R.string.error_user_not_authenticated,
                             Toast.LENGTH_LONG);
            finish();//close activity, don't have a user
        }
        else
        {
            account = accounts[0];
            // peekAuthToken only reads the cached token and does not prompt the user; the result
            // may be null when no token is cached for this type.
            authToken = am.peekAuthToken(account, "br.com.pellevik");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The result defaults to true, so only items that match neither branch return false.
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
        }
        else if (itemId == R.id.menu_save)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Any view in the window can supply the token for hiding the keyboard; newEdit is used
            // here because the click comes from a menu item, not a view.
            imm.hideSoftInputFromWindow(newEdit.getWindowToken(), 0);// hide keyboard

            if (validateForm())
            {
                // A fresh task is made for each save, since an AsyncTask can be executed only
                // once.
                changeTask = new ChangeTask();
                changeTask.execute();
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // All three passwords go into the saved state, so recreating the screen keeps what the
        // user typed.
        outState.putString(KEY_CURRENT, currentEdit.getText().toString());
        outState.putString(KEY_NEW, newEdit.getText().toString());
        outState.putString(KEY_CONFIRM, confirmEdit.getText().toString());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // send tracker
        PelleVikApplication app = (PelleVikApplication) getApplication();
        Tracker tracker = app.getTracker();
        // A screen view is reported each time the activity starts, under the class's fully
        // qualified name.
        tracker.setScreenName(this.getClass().getName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A change still running dies with this screen (a rotation too): its dialog is closed and
        // its result dropped. The recreated screen keeps the form, so the user can save again.
        if (changeTask != null)
        {
            changeTask.dialog.dismiss();
            changeTask.cancel(true);
        }
    }

    /**
     * Validate the form.
     *
     * @return true if form valid
     */
    private boolean validateForm()
    {
        // Every check runs, so each failing field shows its error at once. The mismatch check runs
        // last and can replace the confirm field's error: new "abc" with confirm "" first gets the
        // required error, then the not-match one. With both empty, "" equals "", so only the
        // required errors remain.
        boolean valid = true;

        String required;
        String current = currentEdit.getText().toString();
        if (current.trim().length() < 1)
        {
            required = getString(R.string.validate_required);

            TextInputLayout parent = (TextInputLayout) currentEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        String _new = newEdit.getText().toString();
        if (_new.trim().length() < 1)
        {
            required = getString(R.string.validate_required);

            TextInputLayout parent = (TextInputLayout) newEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        String confirm = confirmEdit.getText().toString();
        if (confirm.trim().length() < 1)
        {
            required = getString(R.string.validate_required);

            TextInputLayout parent = (TextInputLayout) confirmEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        // The comparison uses the untrimmed text, so "abc " and "abc" do not match.
        String password = newEdit.getText().toString();
        if (!confirm.equals(password))
        {
            required = getString(R.string.validate_password_not_match);

            TextInputLayout parent = (TextInputLayout) confirmEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        return valid;
    }

    /**
     * Background task to change password of an authenticated user.
     */
    private class ChangeTask extends AsyncTask<Void, Void, Object>
    {
        ProgressDialog dialog;

        /**
         * The new password is copied on the UI thread before the work starts, and onPostExecute
         * stores this same value on the account.
         */
        String newPassword;

        @Override
        protected void onPreExecute()
        {
            newPassword = newEdit.getEditableText().toString();

            // setup a progress dialog
            dialog = new ProgressDialog(UserChangePasswordActivity.this);
            dialog.setMessage(getString(R.string.wait_changing_password));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog cancels the task and clears changeTask, so onDestroy
                    // does not touch it afterwards.
                    if (changeTask != null)
                    {
                        changeTask.cancel(true);
                        changeTask = null;
                    }
                }
            });

            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... nothing)
        {
            String current = currentEdit.getEditableText().toString();
            try
            {
                // change the password
                PelleVikWS.getInstance(
                        getApplicationContext()).userChangePassword(authToken, current, newPassword);
                // Success returns null and failure the exception. null is not an instance of
                // Exception, so onPostExecute takes the success branch for it.
                return null;
            }
            catch (Exception e)
            {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            dialog.dismiss();
            // Clearing changeTask first keeps onDestroy, which follows finish() below, from
            // dismissing or cancelling a task that has already ended.
            changeTask = null;
            if (isCancelled())
            {
                return; // canceled.
            }

            // Success? Update the account
            if (result instanceof Exception)
            {
                // This local dialog shadows the progress dialog field, which has already been
                // dismissed above.
                AlertSupportDialog dialog = new AlertSupportDialog();
                String message = ((Exception) result).getMessage();
                dialog.setArguments(message);
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            else
            {
                Context context = getApplicationContext();
                AccountManager am = AccountManager.get(context);
                // Only the stored password changes; the auth token read in onCreate is left as it
                // was.
                am.setPassword(account, newPassword);

                ToastHelper.show(UserChangePasswordActivity.this,
                                 R.string.success_password_changed,
                                 Toast.LENGTH_LONG);
                finish();//close activity
            }
        }
    }
}
