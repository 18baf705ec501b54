/*
 * Shows the signed-in user's account, fetched by UserAccountLoader with loader id 0, and offers
 * retry, edit, password change and sign-out. The switcher's child 0 holds the progress, error and
 * retry views, and child 1 holds the details. onLoadFinished either shows the error with a retry
 * button or fills the detail views, switches to child 1 and copies contact fields into
 * ContactPreferences. The edit screen and the authentication screen both return through
 * REQUEST_CHANGE, and a RESULT_OK from either restarts the loader. The sign-out dialog removes the
 * device account, logs off on the server in the background and asks the host UserViewActivity to
 * swap its content.
 */
package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.app.dialog.YesNoDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.http.UnauthorizedException;
import br.com.pellevik.content.loader.UserAccountLoader;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.content.preferences.ContactPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.ToastHelper;

public class UserConnectedFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserAccount>
{
    /**
     * One request code is shared by the edit and authentication screens, so a successful return
     * from either one reloads the account.
     */
    private static final int REQUEST_CHANGE = 100;

    private ViewSwitcher switcher;
    private TextView errorText;
    private View progressBar;
    private View tryButton;
    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView languageText;
    private TextView birthdayText;
    private TextView genderText;
    private TextView showPhoneText;
    /**
     * Holds the last account that loaded without error and is handed to the edit screen; it stays
     * null until the first successful load.
     */
    private UserAccount userAccount;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, which matters because onCreateLoader uses the switcher.
        // initLoader reuses an existing loader with id 0, so after a configuration change the last
        // result is delivered again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CHANGE:

                // Puts the panel into the same loading state the retry button produces before
                // asking for fresh data.
                if (resultCode == Activity.RESULT_OK) {
                    tryButton.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE); // show progress bar
                    switcher.setDisplayedChild(0);

                    // reload user account
                    getLoaderManager().restartLoader(0, null, this);
                }

                break;
        }
    }

    @Override
    public Loader<UserAccount> onCreateLoader(int id, Bundle args)
    {
        // Always starts a load on child 0, so progress or error is shown until the details are
        // filled.
        switcher.setDisplayedChild(0);
        return new UserAccountLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.user_connected, container, false);
        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        errorText = (TextView) view.findViewById(R.id.errorText);
        progressBar = view.findViewById(R.id.progressBar);
        tryButton = view.findViewById(R.id.tryButton);

        // The switcher is already on child 0 when the retry button is visible. restartLoader drops
        // the previous result and fetches again.
        tryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View  v) {
                v.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE); // show progress bar

                getLoaderManager().restartLoader(0, null, UserConnectedFragment.this);
            }
        });

        emailText = (TextView) view.findViewById(R.id.emailText);
        nameText = (TextView) view.findViewById(R.id.nameText);
        phoneText = (TextView) view.findViewById(R.id.phoneText);
        birthdayText = (TextView) view.findViewById(R.id.birthdayText);
        languageText = (TextView) view.findViewById(R.id.languageText);
        genderText = (TextView) view.findViewById(R.id.genderText);
        showPhoneText = (TextView) view.findViewById(R.id.showPhoneText);
        view.findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no load has succeeded yet, userAccount is null and the edit screen receives
                // null.
                Intent intent = new Intent(v.getContext(), UserEditActivity.class);

                // send user account data
                intent.putExtra("br.com.pellevik.data", userAccount);
                startActivityForResult(intent, REQUEST_CHANGE);
            }
        });

        view.findViewById(R.id.passwordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), UserChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmSingOut dialog = new ConfirmSingOut();
                // The string ids are the question and the confirm label shown by the dialog.
                dialog.setArguments(R.string.ask_user_sing_out, R.string.confirm_user_sing_out);
                dialog.show(getFragmentManager(), "singout");
            }
        });

        return view;
    }

    @Override
    public void onLoadFinished(Loader<UserAccount> loader, UserAccount data)
    {
        Activity activity = getActivity();
        UserAccountLoader accountLoader = (UserAccountLoader) loader;
        // The loader reports failure through getException rather than through data, so the
        // exception is checked first and data is ignored when it is set.
        Exception exception = accountLoader.getException();

        if (exception != null) {
            progressBar.setVisibility(View.GONE);
            tryButton.setVisibility(View.VISIBLE);
            errorText.setText(exception.getMessage());
            errorText.setVisibility(View.VISIBLE);

            // On an authorization failure the error stays visible and the login screen opens with
            // REQUEST_CHANGE, so a successful login reloads the account.
            if (exception instanceof UnauthorizedException) {
                Intent intent = new Intent(activity, UserAuthActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE);
            }
        } else {
            // Passes the stored language value with the parallel value and option arrays to get
            // the label shown.
            String language = AppUtils.translate(activity, data.lang, R.array.language_values, R.array.language_options);
            this.userAccount = data;
            this.emailText.setText(data.email);
            this.nameText.setText(data.name);
            this.phoneText.setText(data.phone);
            this.languageText.setText(language);
            this.showPhoneText.setText(data.showPhone ? R.string.Show_my_phone_for_contact
                                                      : R.string.Show_not_my_phone_for_contact);

            // set birthday if previously selected
            if (data.birthday != null) {
                // The date is formatted for the device locale with the year, and no time is shown.
                String formatedDate = DateUtils.formatDateTime(activity,
                        data.birthday.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                this.birthdayText.setText(formatedDate);
            }

            // set gender if previously selected
            if (data.gender != null) {
                // A gender outside the three constants, or a null birthday above, leaves the
                // view's text unchanged, for example as it was after an earlier load.
                switch (data.gender) {
                    case UserAccount.GENDER_MALE:
                        this.genderText.setText(R.string.Male);
                        break;
                    case UserAccount.GENDER_FEMALE:
                        this.genderText.setText(R.string.Female);
                        break;
                    case UserAccount.GENDER_OTHER:
                        this.genderText.setText(R.string.Other);
                        break;
                }
            }

            // show UI
            switcher.setDisplayedChild(1);

            // update contact data on SharedPreferences
            updateContactData();
        }
    }

    @Override
    public void onLoaderReset(Loader<UserAccount> loader) {}

    /**
     * Reads the values back from the views just filled, so a null field arrives here as an empty
     * string. Only keys that are empty in the preferences are written, so contact data already
     * stored is never overwritten. For example, with a stored email and an empty name, only name
     * and phone are written.
     */
    private void updateContactData()
    {
        String email = emailText.getText().toString();
        String name = nameText.getText().toString();
        String phone = phoneText.getText().toString();

        ContactPreferences prefs = ContactPreferences.getInstance(getActivity());
        // All puts go through one editor and are written together by the synchronous commit at the
        // end.
        SharedPreferences.Editor editor = prefs.getEditor();

        if (TextUtils.isEmpty(prefs.getEmail())) {
            editor.putString("email", email);
        }

        if (TextUtils.isEmpty(prefs.getName())) {
            editor.putString("name", name);
        }

        if (TextUtils.isEmpty(prefs.getPhone())) {
            editor.putString("phone", phone);
        }

        // commit changes
        editor.commit();
    }

    /**
     * Static and public so the framework can recreate the dialog fragment on its own.
     */
    public static class ConfirmSingOut extends YesNoDialog {
        @Override
        public void onYes(DialogInterface dialog, int which) {
            // The cast requires the host to be UserViewActivity, whose setFragmentContent is
            // called after removal.
            final UserViewActivity activity = (UserViewActivity) getActivity();
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(getString(R.string.wait_sing_out));
            progress.setCanceledOnTouchOutside(false);
            progress.setIndeterminate(true);
            progress.show();

            // remove the account, then log off on the server in a background thread
            AccountManager manager = AccountManager.get(activity);
            // Takes the first account of the app's type and reads its cached token before removal,
            // since the cached token goes away with the account; peekAuthToken makes no network
            // call and may return null.
            Account account = manager.getAccountsByType("br.com.pellevik")[0];
            final String authToken = manager.peekAuthToken(account, "br.com.pellevik");

            // With a null handler the callback runs on the main thread, which is why the dialog
            // and UI can be touched here and the network call needs its own thread.
            manager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    // The server logoff runs without waiting, and its failure is only logged, so
                    // the user is signed out locally either way.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                PelleVikWS ws = PelleVikWS.getInstance(activity);
                                ws.userAccountLogoff(authToken);
                            } catch(Exception e) {
                                Log.e("PelleVik", "Erro on user unauthentication.", e);
                            }
                        }
                    }.start();

                    // Closes the progress dialog without reading the removal result in future.
                    progress.dismiss();

                    // set out-of-sing
                    activity.setFragmentContent();

                    // show message
                    ToastHelper.show(activity, R.string.User_disconnected, Toast.LENGTH_SHORT);
                }
            }, null);
        }
    }
}
