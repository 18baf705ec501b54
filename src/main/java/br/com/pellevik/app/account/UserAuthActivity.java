/*
 * Signs a user in to the app's account type and stores the result with the Android AccountManager.
 * onCreate checks whether an account already exists; if one does, the email is fixed to that
 * account's name and only the password is asked for. The login button validates the form and
 * starts AuthenticatorTask. That task reads the fields on the UI thread and calls the web service
 * in the background. Back on the UI thread it either shows the error, or adds or updates the
 * account and returns its name, type and token to the caller before finishing. The authTask field
 * is shared by the button, the progress dialog's cancel listener, onPostExecute and onDestroy.
 */
package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.view.ToastHelper;

/**
 * The activity to authenticate a user.<br />
 * To recover password, launch UserRecoverPasswordActivity.class.
 *
 * @see UserRecoverPasswordActivity
 */
public class UserAuthActivity extends AccountAuthenticatorActivity
{
    /**
     * Bundle keys under which onSaveInstanceState keeps the typed email and password, so onCreate
     * can refill the form after recreation.
     */
    private final static String KEY_EMAIL = "email";
    private final static String KEY_PASSWORD = "password";

    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * True when no account of this type exists at creation. On success it decides between adding
     * the account and updating the stored password and token.
     */
    private boolean requestNewAccount;

    /**
     * The login currently running, or null. The login button sets it, and the dialog's cancel
     * listener and onPostExecute clear it; onDestroy acts only when it is still set.
     */
    private AuthenticatorTask authTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Sing_in);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// hide keyboard

                if (validateForm())
                {
                    // A fresh task is made for each attempt, since an AsyncTask can be executed
                    // only once.
                    authTask = new AuthenticatorTask();
                    authTask.execute();
                }
            }
        });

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
        emailEdit = findViewById(R.id.emailEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        // Restores what the user typed. For an existing account the email is then overwritten by
        // the account name, because that step runs after this one.
        if (savedInstanceState != null)
        {
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
        }

        // Are signing in or register a new account?
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("br.com.pellevik");
        // Only the first account of the type is used, as in UserAccountUtils.getAccount. With
        // none, the email stays editable and a successful login creates the account.
        if (accounts == null || accounts.length == 0)
        {
            requestNewAccount = true;
        }
        else
        {
            // The email is locked to the stored account name, so the Account built in
            // onPostExecute names the same account that setPassword and setAuthToken then update.
            emailEdit.setText(accounts[0].name);
            emailEdit.setEnabled(false);

            passwordEdit.requestFocus();
            requestNewAccount = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            // The toolbar's navigation listener also finishes; this handles the home item when it
            // arrives as a menu selection instead.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The password is kept in the bundle as well, so recreating the screen does not clear it.
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A login still running dies with this screen (a rotation too): its dialog is closed and
        // its result dropped. The recreated screen keeps the form, so the user can log in again.
        if (authTask != null)
        {
            authTask.dialog.dismiss();
            authTask.cancel(true);
        }
    }

    /**
     * Validate the form.
     *
     * @return true if form valid
     */
    private boolean validateForm()
    {
        // Both fields are checked before returning, so an empty email and an empty password each
        // show their error at the same time. Whitespace alone counts as empty: "  " trims to
        // length 0 and fails, while " a " passes and is sent untrimmed.
        boolean valid = true;

        String required;
        String email = emailEdit.getText().toString();
        if (email.trim().length() < 1)
        {
            required = getString(R.string.validate_required);

            // The error is set on the field's parent, which this cast requires to be a
            // TextInputLayout.
            TextInputLayout parent = (TextInputLayout) emailEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        String password = passwordEdit.getText().toString();
        if (password.trim().length() < 1)
        {
            required = getString(R.string.validate_required);

            TextInputLayout parent = (TextInputLayout) passwordEdit.getParent();
            parent.setError(required);
            valid = false;
        }

        return valid;
    }

    /**
     * Background task to authenticate the user.
     */
    private class AuthenticatorTask extends AsyncTask<Void, Void, Object>
    {
        /**
         * Copies of the form values, taken in onPreExecute on the UI thread; doInBackground and
         * onPostExecute use these submitted values rather than reading the views again.
         */
        String email;
        String password;

        ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            email = emailEdit.getEditableText().toString();
            password = passwordEdit.getEditableText().toString();

            // setup a progress dialog
            dialog = new ProgressDialog(UserAuthActivity.this);
            dialog.setMessage(getString(R.string.wait_authenticating));
            // Touches outside do not close the dialog. Cancelling it, for example with Back, runs
            // the listener below, which cancels the task and clears authTask so that onDestroy
            // skips it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (authTask != null)
                    {
                        authTask.cancel(true);
                        authTask = null;
                    }
                }
            });

            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... nothing)
        {
            // The result is either the token String or the caught Exception. onPostExecute tells
            // them apart with instanceof, so no exception escapes the worker thread.
            try
            {
                // Create a token from the given data
                return PelleVikWS.getInstance(
                        getApplicationContext()).userAccountLogin(email, password);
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
            // Clearing authTask first means onDestroy, which runs after finish() below, does not
            // dismiss or cancel a task that has already ended.
            authTask = null;
            if (isCancelled())
            {
                return; // canceled.
            }

            // Success? Update the account
            if (result instanceof Exception)
            {
                String msg = ((Exception) result).getMessage();

                AlertDialog.Builder builder = new AlertDialog.Builder(UserAuthActivity.this);
                builder.setTitle(android.R.string.dialog_alert_title)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                Context context = getApplicationContext();
                String authtoken = (String) result;
                Account account = new Account(email, "br.com.pellevik");
                AccountManager am = AccountManager.get(context);
                // A new account is added with its password and token and marked syncable for the
                // app's provider. UserAccountUtils.isSyncActive still also needs automatic sync to
                // be switched on.
                if (requestNewAccount)
                {
                    am.addAccountExplicitly(account, password, null);
                    am.setAuthToken(account, "br.com.pellevik", authtoken);
                    ContentResolver.setIsSyncable(account, "br.com.pellevik.provider", 1);
                }
                else
                {
                    // An existing account has its password updated and the new token stored.
                    am.setPassword(account, password);
                    am.setAuthToken(account, "br.com.pellevik", authtoken);
                }

                ToastHelper.show(UserAuthActivity.this,
                                 R.string.User_authenticated,
                                 Toast.LENGTH_LONG);

                // Return the results to the account authenticator
                Intent intent = new Intent();
                // These extras are passed to setAccountAuthenticatorResult, which
                // AccountAuthenticatorActivity returns to the pending AccountManager request when
                // the activity finishes. They also go to setResult for a caller that started this
                // screen for a result.
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "br.com.pellevik");
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);

                UserAuthActivity.this.setAccountAuthenticatorResult(intent.getExtras());
                UserAuthActivity.this.setResult(RESULT_OK, intent);

                finish();// close activity
            }
        }
    }
}
