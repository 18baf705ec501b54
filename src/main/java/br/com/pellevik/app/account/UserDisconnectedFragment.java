package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.content.UserProfileFacade;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserProfileLoader;
import br.com.pellevik.view.ToastHelper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Screen displayed when user is not connected
 */
public class UserDisconnectedFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<UserProfileFacade.UserProfile>{

    /** Start activity request code for account creation */
    public static final int REQUEST_CREATE_ACCOUNT = 1;

    /**
     * These keys name the saved-state entries read back in onCreateView and onActivityCreated. The
     * nested task classes declare their own KEY_EMAIL for a JSON field, which hides this one
     * inside them.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Each task field is non-null only while its task runs. onPostExecute and the progress
     * dialog's cancel listener both reset it to null.
     */
    private AuthenticatorTask authTask;
    private CallbackManager callbackManager;
    private FacebookAuthTask faceAuthTask;
    private GoogleAuthTask googleAuthTask;
    private GoogleApiClient googleClient;
    /**
     * Holds the last failed Google connection that has a resolution, between onConnectionFailed
     * and the next Google button click. Null means the next click calls connect() instead of
     * starting a resolution.
     */
    private ConnectionResult connectionResult;

    /**
     * Result of a Facebook or Google login, filled from the "data" object of the server response.
     * Either field stays null if the response leaves it out.
     */
    private class LoginData {
        public String authtoken;
        public String email;
    }

    /**
     * onActivityResult dispatches on request code, so this must differ from
     * REQUEST_CREATE_ACCOUNT. Any other code goes to the Facebook CallbackManager.
     */
    public static final int REQUEST_GOOGLE_PLUS = 31;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        // The SDK is initialised here because onCreate runs before onCreateView, which inflates
        // the Facebook LoginButton and registers it with callbackManager.
        FacebookSdk.sdkInitialize(activity);
        callbackManager = CallbackManager.Factory.create();
        // The client is only built here, not connected. A connection starts from the Google button
        // or after a resolution succeeds.
        googleClient = new GoogleApiClient.Builder(activity)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.profile.emails.read"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    /**
     * Restores the form fields from a saved state, or starts the loader
     * that fills the email field when there is no saved state.
     * @param savedInstanceState previously saved state, or null
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already restored the fields from the same bundle. The loader runs only
        // without saved state, so the last logged email never overwrites text restored from the
        // bundle.
        if(savedInstanceState != null) {
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
        } else {
            // Initialize loader to fill email with user last logged email
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful resolution clears connectionResult and reconnects. A cancelled
        // resolution keeps the stored result, so the next button click offers the resolution
        // again.
        if(requestCode == REQUEST_GOOGLE_PLUS) {
            if (resultCode == Activity.RESULT_OK) {
                // If the error resolution was successful we should continue processing errors.
                connectionResult = null;
                googleClient.connect();
            }
        } else if(requestCode == REQUEST_CREATE_ACCOUNT) {
            if(resultCode == Activity.RESULT_OK) {
                UserViewActivity activity = (UserViewActivity)getActivity();
                activity.setFragmentContent();
            }
        } else {
            // Facebook login results reach this fragment because of loginButton.setFragment(this).
            // They must be forwarded, or the FacebookCallback registered in onCreateView never
            // fires.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Every successful connection starts a new login task, including reconnects after a
        // resolution.
        googleAuthTask = new GoogleAuthTask();
        googleAuthTask.execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure without a resolution (a network error) is not kept: starting it does nothing,
        // so the next click connects again.
        if (!result.hasResolution()) {
            return;
        }
        // Store the ConnectionResult so that we can use it later when the user clicks
        // 'sign-in'.
        connectionResult = result;
        try {
            // Starts the resolution right away, without waiting for a click. If the intent cannot
            // be sent, connecting again leads back here or to onConnected.
            connectionResult.startResolutionForResult(
                    getActivity(), REQUEST_GOOGLE_PLUS);
        } catch (IntentSender.SendIntentException e) {
            // Retry the connection
            googleClient.connect();
        }
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<UserProfileFacade.UserProfile> onCreateLoader(int id, Bundle args) {
        // Only one loader is used, so the id is ignored.
        return new UserProfileLoader(getActivity());
    }

    /**
     * Called when a previously created loader has finished its load.  Note
     * that normally an application is <em>not</em> allowed to commit fragment
     * transactions while in this call, since it can happen after an
     * activity's state is saved.  See {@link FragmentManager#beginTransaction()
     * FragmentManager.openTransaction()} for further discussion on this.
     * <p/>
     * <p/>
     * This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.  At this point
     * you should remove all use of the old data (since it will be released
     * soon), but should not do your own release of the data since its Loader
     * owns it and will take care of that.  The Loader will take care of
     * management its data so you don't have to.  In particular:
     * <p/>
     * <ul>
     * <li> <p>The Loader will monitor for changes to the data, and report
     * them to you through new calls here.  You should not monitor the
     * data yourself.  For example, if the data is a {@link Cursor}
     * and you place it in a {@link CursorAdapter}, use
     * the {CursorAdapter#CursorAdapter(android.content.Context,
     * android.database.Cursor, int)} constructor <em>without</em> passing
     * in either {CursorAdapter#FLAG_AUTO_REQUERY}
     * or {CursorAdapter#FLAG_REGISTER_CONTENT_OBSERVER}
     * (that is, use 0 for the flags argument).  This prevents the CursorAdapter
     * from doing its own observing of the Cursor, which is not needed since
     * when a change happens you will get a new Cursor throw another call
     * here.
     * <li> The Loader will release the data once it knows the application
     * is no longer using it.  For example, if the data is
     * a {@link Cursor} from a {@link CursorLoader},
     * you should not call close() on it yourself.  If the Cursor is being placed in a {@link CursorAdapter},
     * you should use the {CursorAdapter#swapCursor(android.database.Cursor)}
     * method so that the old Cursor is not closed.
     * </ul>
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<UserProfileFacade.UserProfile> loader, UserProfileFacade.UserProfile data) {
        // Null data means no stored profile. The email field is then left as it is.
        if (data != null) {
            emailEdit.setText(data.email);
        }
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.  The application should at this point
     * remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<UserProfileFacade.UserProfile> loader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_disconnected, container, false);
        emailEdit = (EditText)view.findViewById(R.id.emailEdit);
        passwordEdit = (EditText)view.findViewById(R.id.passwordEdit);

        // Both fields are restored here and again in onActivityCreated from the same bundle. The
        // two writes set the same text.
        if(savedInstanceState != null) {
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
        }

        view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Hide soft keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard closes before validation, so field errors and the progress dialog
                // are not hidden behind it.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Validate form
                boolean validated = validateForm();

                // A login task starts only when both fields are non-blank. Field errors are left
                // on screen otherwise.
                if(validated) {
                    // execute authenticating task
                    authTask = new AuthenticatorTask();
                    authTask.execute();
                }
            }
        });

        view.findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, UserCreateActivity.class);
                startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
            }
        });

        view.findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, UserRecoverPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Facebook login button
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.facebookButton);
        // "email" permission is requested because the server response supplies the email that
        // becomes the Android account name.
        loginButton.setReadPermissions(Arrays.asList(
                "email", "user_likes"));
        loginButton.setFragment(this);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                // An empty token starts no task, and nothing is shown to the user.
                String authToken = token.getToken();
                // Validate auth token / execute authenticating task
                if(!TextUtils.isEmpty(authToken)) {
                    // Create authenticating task
                    faceAuthTask = new FacebookAuthTask();
                    // Execute task passing facebook token
                    faceAuthTask.execute(authToken);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        // Connect button
        view.findViewById(R.id.googlePlusButton).setOnClickListener(
                new View.OnClickListener() {

                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        // With no stored failure this connects, which ends in onConnected or
                        // onConnectionFailed. With a stored failure it retries the resolution the
                        // user has not completed.
                        if (connectionResult == null) {
                            googleClient.connect();
                        } else {
                            try {
                                connectionResult.startResolutionForResult(getActivity(), REQUEST_GOOGLE_PLUS);
                            } catch (IntentSender.SendIntentException e) {
                                // Retry the connection
                                googleClient.connect();
                            }
                        }
                    }
                });

        return view;
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it
     * can later be reconstructed in a new instance of its process is
     * restarted.  If a new instance of the fragment later needs to be
     * created, the data you place in the Bundle here will be available
     * in the Bundle given to {@link #onCreate(android.os.Bundle)},
     * {@link #onCreateView} and {@link #onActivityCreated(Bundle)}.
     * <p/>
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both field values go into the bundle as typed, and both are read back when the view is
        // recreated.
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A login still running dies with this screen (a rotation too): its dialog is closed and
        // its result dropped, so it never reaches a fragment without an activity.
        if (authTask != null) {
            authTask.dialog.dismiss();
            authTask.cancel(true);
        }
        if (faceAuthTask != null) {
            faceAuthTask.dialog.dismiss();
            faceAuthTask.cancel(true);
        }
        if (googleAuthTask != null) {
            googleAuthTask.dialog.dismiss();
            googleAuthTask.cancel(true);
        }
    }

    /**
     * Validate user input
     * @return true if all required fields are filled
     */
    private boolean validateForm() {
        boolean validated = true;
        String val;

        // Email
        val = emailEdit.getText().toString();
        // Trimming makes whitespace-only input count as empty. Both fields are checked without
        // stopping early, so both errors can show at once.
        if(val.trim().length() < 1) {
            // Set field error
            String error = getString(R.string.validate_required);
            ((TextInputLayout)emailEdit.getParent()).setError(error);
            validated = false;
        }

        // Password
        val = passwordEdit.getText().toString();
        if(val.trim().length() < 1) {
            // Set field error
            String error = getString(R.string.validate_required);
            ((TextInputLayout)passwordEdit.getParent()).setError(error);
            validated = false;
        }

        return validated;
    }

    private class AuthenticatorTask extends AsyncTask<Void, Void, Object> {
        ProgressDialog dialog;
        String email;
        String password;

        @Override
        protected void onPreExecute() {
            // The fields are read here on the UI thread, because doInBackground runs on a worker
            // thread.
            email = emailEdit.getEditableText().toString();
            password = passwordEdit.getEditableText().toString();

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.wait_authenticating));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            // Back-button cancel marks the task cancelled. AsyncTask then skips onPostExecute, and
            // the isCancelled check guards any result that arrives anyway. Touches outside the
            // dialog do not cancel it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(authTask != null) {
                        authTask.cancel(true);
                        authTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            // Any failure, network or server, is returned as the Exception object itself.
            // onPostExecute tells it apart from a token with instanceof, so the result type is
            // Object.
            try {
                PelleVikWS ws = PelleVikWS.getInstance(getActivity());
                result = ws.userAccountLogin(email, password);
            } catch (Exception ex) {
                result = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object authtoken) {
            // Close dialog
            dialog.dismiss();
            // Clear task
            authTask = null;

            // Check if requisition was not canceled
            if(!isCancelled()) {
                // The exception message becomes the alert text. A null message gives an alert with
                // a title only.
                if (authtoken instanceof Exception) {
                    String message = ((Exception) authtoken).getMessage();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(android.R.string.dialog_alert_title)
                            .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                            .setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                    builder.create().show();
                } else {
                    UserViewActivity activity = (UserViewActivity)getActivity();

                    // Create account
                    Account account = new Account(email, "br.com.pellevik");
                    // The account type "br.com.pellevik" is also used as the auth token type, and
                    // the account name is the email typed in the form. addAccountExplicitly
                    // returns false for an account that already exists, and the token is still
                    // stored on it.
                    AccountManager accountManager = AccountManager.get(activity);
                    accountManager.addAccountExplicitly(account, null, null);
                    accountManager.setAuthToken(account, "br.com.pellevik", (String)authtoken);

                    // Configure synchronization
                    ContentResolver.setIsSyncable(account, "br.com.pellevik.provider", 1);
                    ContentResolver.setSyncAutomatically(account, "br.com.pellevik.provider", true);
                    // 60 * 60 * 24 = 86400 seconds, a periodic sync once a day. An existing
                    // periodic sync with the same account, authority and empty extras is updated
                    // rather than duplicated, so repeated logins do not stack syncs.
                    ContentResolver.addPeriodicSync(account, "br.com.pellevik.provider", new Bundle(), 60 * 60 * 24);

                    // Force first synchronization
                    Bundle params = new Bundle();
                    // A manual sync request runs now instead of waiting for the first periodic
                    // run.
                    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(account, "br.com.pellevik.provider", params);

                    ToastHelper.show(activity, R.string.User_authenticated, Toast.LENGTH_LONG);

                    // Called last, only after the account, token and sync settings exist.
                    activity.setFragmentContent();
                }
            }
        }
    }

    private class FacebookAuthTask extends AsyncTask<String, Void, Object> {
        private static final String KEY_DATA = "data";
        private static final String KEY_EMAIL = "email";
        private static final String KEY_AUTH_TOKEN = "authToken";

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.wait_authenticating));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(faceAuthTask != null) {
                        faceAuthTask.cancel(true);
                        faceAuthTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            Object result = null;
            try {
                // Facebook authentication web service
                PelleVikWS ws = PelleVikWS.getInstance(getActivity());
                // params[0] is the Facebook access token passed to execute().
                InputStream in = ws.userFacebookLogin(params[0]);

                JsonReader reader = new JsonReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                // The top level must be a JSON object. Only its "data" member is read, and every
                // other member is skipped. For example,
                // {"status":1,"data":{"email":"a@b","authToken":"t"}} yields email "a@b" and token
                // "t".
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals(KEY_DATA)) {
                        LoginData data = new LoginData();
                        // result becomes a LoginData as soon as "data" is found. A later parse
                        // error replaces it with the exception. If the response has no "data"
                        // member, or "data" has no email, result stays null.
                        result = data;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if(name.equals(KEY_EMAIL)) {
                                data.email = reader.nextString();
                            } else if (name.equals(KEY_AUTH_TOKEN)) {
                                data.authtoken = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Without an email there is no account name: the same as no "data".
                        if (data.email == null) {
                            result = null;
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            } catch (Exception ex) {
                result = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object authtoken) {
            // Close dialog
            dialog.dismiss();
            // Clear task
            faceAuthTask = null;

            // Check if requisition was not canceled
            if(!isCancelled()) {
                // A null result, meaning no "data" member or no email in it, ends the login
                // silently with no alert and no account.
                if (authtoken != null) {
                    if (authtoken instanceof Exception) {
                        String message = ((Exception) authtoken).getMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                                .setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                        builder.create().show();
                    } else {
                        UserViewActivity activity = (UserViewActivity) getActivity();

                        // Same account and sync setup as AuthenticatorTask, but the account name
                        // is the email returned by the server, not one typed in the form.
                        LoginData data = (LoginData)authtoken;

                        // Create account
                        Account account = new Account(data.email, "br.com.pellevik");
                        AccountManager accountManager = AccountManager.get(activity);
                        accountManager.addAccountExplicitly(account, null, null);
                        accountManager.setAuthToken(account, "br.com.pellevik", data.authtoken);

                        // Configure synchronization
                        ContentResolver.setIsSyncable(account, "br.com.pellevik.provider", 1);
                        ContentResolver.setSyncAutomatically(account, "br.com.pellevik.provider", true);
                        ContentResolver.addPeriodicSync(account, "br.com.pellevik.provider", new Bundle(), 60 * 60 * 24);

                        // Force first synchronization
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(account, "br.com.pellevik.provider", bundle);

                        ToastHelper.show(activity, R.string.User_authenticated, Toast.LENGTH_LONG);

                        // Set fragment content
                        activity.setFragmentContent();
                    }
                }
            }
        }
    }

    private class GoogleAuthTask extends AsyncTask<String, Void, Object> {
        private static final String KEY_DATA = "data";
        private static final String KEY_EMAIL = "email";
        private static final String KEY_AUTH_TOKEN = "authToken";

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.wait_authenticating));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(googleAuthTask != null) {
                        googleAuthTask.cancel(true);
                        googleAuthTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            Object result = null;
            try {
                Activity activity = getActivity();

                // Get google account name
                String accountName = Plus.AccountApi.getAccountName(googleClient);
                // GoogleAuthUtil expects "oauth2:" followed by space-separated scope URLs.
                // getToken blocks, so it has to stay on this worker thread.
                String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/plus.profile.emails.read";
                // Get token
                String authToken = GoogleAuthUtil.getToken(activity, accountName, scopes);

                // Pet Geek web service
                PelleVikWS ws = PelleVikWS.getInstance(activity);
                // The Google token is exchanged for the app's own token, and the response has the
                // same "data" shape parsed in FacebookAuthTask.
                InputStream in = ws.userGooglePlusLogin(authToken);

                JsonReader reader = new JsonReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals(KEY_DATA)) {
                        LoginData data = new LoginData();
                        result = data;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if(name.equals(KEY_EMAIL)) {
                                data.email = reader.nextString();
                            } else if (name.equals(KEY_AUTH_TOKEN)) {
                                data.authtoken = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Without an email there is no account name: the same as no "data".
                        if (data.email == null) {
                            result = null;
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            } catch (Exception ex) {
                result = ex;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object authtoken) {
            // Close dialog
            dialog.dismiss();
            // Clear task
            googleAuthTask = null;

            // Check if requisition was not canceled
            if(!isCancelled()) {
                // A null result, meaning no "data" member or no email in it, ends the login
                // silently, as in FacebookAuthTask.
                if (authtoken != null) {
                    if (authtoken instanceof Exception) {
                        String message = ((Exception) authtoken).getMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                                .setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                        builder.create().show();
                    } else {
                        UserViewActivity activity = (UserViewActivity) getActivity();

                        // Same account and sync setup as the other two tasks, with the account
                        // named by the email returned by the server.
                        LoginData data = (LoginData)authtoken;

                        // Create account
                        Account account = new Account(data.email, "br.com.pellevik");
                        AccountManager accountManager = AccountManager.get(activity);
                        accountManager.addAccountExplicitly(account, null, null);
                        accountManager.setAuthToken(account, "br.com.pellevik", data.authtoken);

                        // Configure synchronization
                        ContentResolver.setIsSyncable(account, "br.com.pellevik.provider", 1);
                        ContentResolver.setSyncAutomatically(account, "br.com.pellevik.provider", true);
                        ContentResolver.addPeriodicSync(account, "br.com.pellevik.provider", new Bundle(), 60 * 60 * 24);

                        // Force first synchronization
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(account, "br.com.pellevik.provider", bundle);

                        ToastHelper.show(activity, R.string.User_authenticated, Toast.LENGTH_LONG);

                        // Set fragment content
                        activity.setFragmentContent();
                    }
                }
            }
        }
    }
}
