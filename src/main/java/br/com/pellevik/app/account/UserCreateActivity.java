/*
 * Registration screen that collects email, name, password and confirmation and creates an account
 * on the web service. On a fresh start UserProfileLoader prefills name and email from the device
 * profile; after a recreation the saved form text is restored instead. The create button validates
 * the form and then runs AuthenticatorTask, which sends the account in the background. On success
 * it registers an Android account with the password and the returned token, enables sync and
 * finishes with RESULT_OK. onDestroy closes and cancels a task still running.
 */
package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikApplication;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.UserProfileFacade;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserProfileLoader;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * This activity is responsible to create a user account.
 */
public class UserCreateActivity extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<UserProfileFacade.UserProfile>
{
	/**
	 * Bundle keys under which onSaveInstanceState keeps the four form fields.
	 */
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "name";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_CONFIRM = "confirm";

	/**
	 * Non-null only while a creation request is running; onPostExecute and the dialog's cancel
	 * listener clear it, and onDestroy checks it.
	 */
	private AuthenticatorTask authTask;
	private EditText emailEdit;
	private EditText nameEdit;
	private EditText passwordEdit;
	private EditText confirmEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_create);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // validateForm flags every failing field at once instead of stopping at the first.
                if (validateForm()) {
                    authTask = new AuthenticatorTask();
                    authTask.execute();
                }
            }
        });
		
		this.emailEdit = (EditText) findViewById(R.id.emailEdit);
		this.nameEdit = (EditText) findViewById(R.id.nameEdit);
		this.passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		this.confirmEdit = (EditText) findViewById(R.id.confirmEdit);

		// The loader runs only on a fresh start, so profile data never overwrites text the user
		// typed before a rotation.
		if (savedInstanceState != null)
		{
			this.emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
			this.nameEdit.setText(savedInstanceState.getString(KEY_NAME));
			this.passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
			this.confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM));		
		}
		else
		{
			// load user profile name/e-mail
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<UserProfileFacade.UserProfile> onCreateLoader(int id, Bundle args)
	{
		return new UserProfileLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<UserProfileFacade.UserProfile> loader, UserProfileFacade.UserProfile data)
	{
		// With no profile data the fields stay blank.
		if (data != null) {
			this.nameEdit.setText(data.displayName);
			this.emailEdit.setText(data.email);
		}
	}

	@Override
	public void onLoaderReset(Loader<UserProfileFacade.UserProfile> loader) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
		// The toolbar's up arrow closes the screen without setting a result.
		case android.R.id.home:
			finish();
			break;
		default:
			result = false;
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_NAME, nameEdit.getText().toString());
		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
		// Password and confirmation are kept as well, so they need not be typed again after
		// recreation.
		outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
		outState.putString(KEY_CONFIRM, confirmEdit.getText().toString());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Sends one screen-view hit per start, named after this class.
		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A creation still running dies with this screen (a rotation too): its dialog is closed and
		// its result dropped. The recreated screen keeps the form, so the user can send again.
		if (authTask != null) {
			authTask.dialog.dismiss();
			authTask.cancel(true);
		}
	}

	/**
	 * Each field that is empty after trimming gets the required error on its parent, which must be
	 * a TextInputLayout for the cast to work.
	 */
	private boolean validateForm()
	{
		boolean result = true;
		String value = this.emailEdit.getText().toString();

		if (value.trim().length() < 1) {
			String error = getString(R.string.validate_required);
			((TextInputLayout) this.emailEdit.getParent()).setError(error);
			result = false;
		}
		
		value = this.nameEdit.getText().toString();
		if (value.trim().length() < 1) {
			String error = getString(R.string.validate_required);
			((TextInputLayout) this.nameEdit.getParent()).setError(error);
			result = false;
		}

		value = this.passwordEdit.getText().toString();
		if (value.trim().length() < 1) {
			String error = getString(R.string.validate_required);
			((TextInputLayout) this.passwordEdit.getParent()).setError(error);
			result = false;
		}

		value = this.confirmEdit.getText().toString();
		if (value.trim().length() < 1) {
			String error = getString(R.string.validate_required);
			((TextInputLayout) this.confirmEdit.getParent()).setError(error);
			result = false;
		}

		String password = this.passwordEdit.getText().toString();

		// Here value still holds the untrimmed confirmation, so password "abc" with confirmation
		// "abc " fails, and an empty confirmation shows the mismatch error in place of the
		// required one.
		if (!value.equals(password)) {
			String error = getString(R.string.validate_password_not_match);
			((TextInputLayout) this.confirmEdit.getParent()).setError(error);
			result = false;
		}

		return result;
	}

	/**
	 * The result is either the token String from the service or the Exception that stopped the
	 * request.
	 */
	private class AuthenticatorTask extends AsyncTask<Void, Void, Object>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			this.dialog = new ProgressDialog(UserCreateActivity.this);
			this.dialog.setMessage(getString(R.string.wait_creating_account));
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setIndeterminate(true);
			// The back key cancels the dialog, since outside touches are disabled; that cancels
			// the task and clears the field.
			this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{

				public void onCancel(DialogInterface dialog)
				{
					if (authTask != null) {
						authTask.cancel(true);
						authTask = null;
					}
				}
			});
			this.dialog.show();
		}

		@Override
		protected Object doInBackground(Void... params)
		{
			// Any error is returned as the result so that it is shown on the UI thread in
			// onPostExecute.
			Object result;
			try {

				Context context = UserCreateActivity.this;
				UserAccount userAccount = new UserAccount();
				userAccount.email = emailEdit.getEditableText().toString();
				userAccount.password = passwordEdit.getEditableText().toString();
				userAccount.name = nameEdit.getEditableText().toString();
				// The language is sent as the device locale's text form, for example "pt_BR".
				userAccount.lang = context.getResources().getConfiguration().locale.toString();

				PelleVikWS ws = PelleVikWS.getInstance(context);
				result = ws.userAccountCreate(userAccount);
			}
			catch (Exception e) {
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			this.dialog.dismiss();
			authTask = null;

			if (!isCancelled()) {
				if (result instanceof Exception) {
					AlertSupportDialog dialog = new AlertSupportDialog();
					dialog.setArguments(((Exception) result).getMessage());
					dialog.show(getSupportFragmentManager(), "dialog");
				}
				else {
					// A result that is not an Exception is the auth token returned by
					// userAccountCreate.
					String authtoken = (String) result;

					String email = emailEdit.getEditableText().toString();
					String password = passwordEdit.getEditableText().toString();

					// The account name is the email, and the type string is the one
					// UserConnectedFragment looks up when signing out.
					Account account = new Account(email, "br.com.pellevik");

					AccountManager am = AccountManager.get(getApplicationContext());
					am.addAccountExplicitly(account, password, null);
					// The token is cached under the same token type, which lets
					// UserConnectedFragment find it with peekAuthToken.
					am.setAuthToken(account, "br.com.pellevik", authtoken);

					// request for android synchronization
					ContentResolver.setIsSyncable(account, "br.com.pellevik.provider", 1);

					ToastHelper.show(UserCreateActivity.this, R.string.success_account_created, Toast.LENGTH_LONG);
					// RESULT_OK tells the caller the account now exists on the device.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		}
	}
}
