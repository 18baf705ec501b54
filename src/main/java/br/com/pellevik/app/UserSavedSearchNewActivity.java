/*
 * Collects a title and an email flag for a new saved search and saves it through the web service.
 * The report type and map bounds come from the starting intent. Category, breed, gender, dates and
 * sort come from that report type's filter preferences, the same ones UserSavedSearchActivity
 * rewrites when applying a search. After validateForm passes, SaveSearchTask runs the save off the
 * main thread behind a progress dialog, then finishes the screen on success or shows the error
 * message. The form survives recreation through onSaveInstanceState.
 */
package br.com.pellevik.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.app.dialog.AskUserAccountDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.content.preferences.DonationFilterPreferences;
import br.com.pellevik.content.preferences.FoundFilterPreferences;
import br.com.pellevik.content.preferences.LostFilterPreferences;
import br.com.pellevik.content.preferences.ReproductionFilterPreferences;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserSavedSearchNewActivity extends AppCompatActivity {

    private final static String KEY_TITLE = "title";
    private final static String KEY_SEND_EMAIL = "sendEmail";

    private EditText titleEdit;
    private CheckBox sendEmailCheck;
    /**
     * Set on each save and checked in onDestroy; a second save replaces the reference to the first
     * task.
     */
    private SaveSearchTask saveSearchTask;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleEdit = (EditText) findViewById(R.id.titleEdit);
        sendEmailCheck = (CheckBox) findViewById(R.id.sendEmailCheck);

        // On recreation the form is refilled from the bundle. The account prompt is shown only on
        // first creation, since the fragment manager restores it afterwards.
        if (savedInstanceState != null) {
            titleEdit.setText(savedInstanceState.getString(KEY_TITLE));
            sendEmailCheck.setChecked(savedInstanceState.getBoolean(KEY_SEND_EMAIL));
        }
        else if (UserAccountUtils.getAccount(this) == null) {
            // Create the dialog
            AskUserAccountDialog dialog = new AskUserAccountDialog();

            // Show the dialog
            dialog.show(getSupportFragmentManager(), "account");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.save, menu);

        // Return true so that the menu is displayed in the Toolbar
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so both handled items report the event as consumed, even when validation
        // fails and nothing is saved.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_save:
                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed whether or not the save then starts.
                imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

                if (validateForm()) {
                    saveSearchTask = new SaveSearchTask();
                    saveSearchTask.execute();
                }
                break;

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Leaves without saving; the typed title is discarded.
                finish();
                break;

            default: result = false;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the form state
        outState.putString(KEY_TITLE, titleEdit.getText().toString());
        // Read back in onCreate under the same keys.
        outState.putBoolean(KEY_SEND_EMAIL, sendEmailCheck.isChecked());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get tracker
        Tracker t = ((PelleVikApplication) getApplication()).getTracker();

        // Set screen name
        t.setScreenName(getClass().getName());

        // Send a screen view
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A save still running dies with this screen (a rotation too): its dialog is closed and its
        // result dropped. The recreated screen keeps the form, so the user can save again.
        if (saveSearchTask != null) {
            // The dialog is created in onPreExecute, which execute() runs on this thread before
            // returning, so it is non-null once the task field is set.
            saveSearchTask.dialog.dismiss();
            // Cancelling skips onPostExecute, so no toast, error dialog or finish() runs on the
            // destroyed screen.
            saveSearchTask.cancel(true);
        }
    }

    private boolean validateForm() {
        boolean result = true;

        // Requires at least one character
        String title = titleEdit.getText().toString();
        // Whitespace alone counts as empty: "   " trims to length 0 and fails.
        if (title.trim().length() < 1) {
            ((TextInputLayout) titleEdit.getParent()).setError(getString(R.string.validate_required));
            result = false;
        }

        return result;
    }

    private class SaveSearchTask extends AsyncTask<Void, Void, Object> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Display saving dialog
            dialog = new ProgressDialog(UserSavedSearchNewActivity.this);
            dialog.setMessage(getString(R.string.wait_saving));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Stays null on success; onPostExecute treats any exception here as failure.
            Exception ex = null;

            Activity activity = UserSavedSearchNewActivity.this;

            Bundle extras = activity.getIntent().getExtras();

            // Save the search
            UserSavedSearch savedSearch = new UserSavedSearch();

            // The title is sent as typed, untrimmed; validateForm trims it only for the check.
            savedSearch.title = titleEdit.getEditableText().toString();
            // A missing report reads as 0, and missing bounds are sent as NaN.
            savedSearch.report = extras.getInt("br.com.pellevik.report");
            savedSearch.latitudeNe = extras.getDouble("br.com.pellevik.latitudeNe", Double.NaN);
            savedSearch.longitudeNe = extras.getDouble("br.com.pellevik.longitudeNe", Double.NaN);
            savedSearch.latitudeSw = extras.getDouble("br.com.pellevik.latitudeSw", Double.NaN);
            savedSearch.longitudeSw = extras.getDouble("br.com.pellevik.longitudeSw", Double.NaN);
            savedSearch.sendEmail = sendEmailCheck.isChecked();

            try {
                // Get account
                Account account = UserAccountUtils.getAccount(activity);

                // Get auth token
                String authToken = AccountManager.get(activity).blockingGetAuthToken(account, "br.com.pellevik", false);

                // Fill filter preferences
                switch (savedSearch.report) {
                    // A report matching none of these cases sends only the title, report, bounds
                    // and email flag, with no filters.
                    case UserSavedSearch.REPORT_LOST:{
                        LostFilterPreferences prefs = LostFilterPreferences.getInstance(activity);
                        // Preference values of 0 or below mean no filter and are sent as null; for
                        // example, a category of 0 leaves petCategoryId null.
                        savedSearch.petCategoryId = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
                        savedSearch.petBreedId = prefs.getPetBreed() > 0 ? prefs.getPetBreed() : null;
                        savedSearch.dateIni = prefs.getDateIniAsDate();
                        savedSearch.dateEnd = prefs.getDateEndAsDate();
                        // getOrder() is an index into list_order_values, and the string at that
                        // index is sent; UserSavedSearchActivity maps it back to the index when
                        // applying the search.
                        savedSearch.sort = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];
                        break;
                    }
                    // Same as the lost case, against FoundFilterPreferences.
                    case UserSavedSearch.REPORT_FOUND:{
                        FoundFilterPreferences prefs = FoundFilterPreferences.getInstance(activity);
                        savedSearch.petCategoryId = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
                        savedSearch.petBreedId = prefs.getPetBreed() > 0 ? prefs.getPetBreed() : null;
                        savedSearch.dateIni = prefs.getDateIniAsDate();
                        savedSearch.dateEnd = prefs.getDateEndAsDate();
                        savedSearch.sort = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];
                        break;
                    }
                    // Same as the lost case, against DonationFilterPreferences.
                    case UserSavedSearch.REPORT_DONATION:{
                        DonationFilterPreferences prefs = DonationFilterPreferences.getInstance(activity);
                        savedSearch.petCategoryId = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
                        savedSearch.petBreedId = prefs.getPetBreed() > 0 ? prefs.getPetBreed() : null;
                        savedSearch.dateIni = prefs.getDateIniAsDate();
                        savedSearch.dateEnd = prefs.getDateEndAsDate();
                        savedSearch.sort = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];
                        break;
                    }
                    // Reproduction also carries gender, where 0 or below again means none.
                    case UserSavedSearch.REPORT_REPRODUCTION:{
                        ReproductionFilterPreferences prefs = ReproductionFilterPreferences.getInstance(activity);
                        savedSearch.petCategoryId = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
                        savedSearch.petBreedId = prefs.getPetBreed() > 0 ? prefs.getPetBreed() : null;
                        savedSearch.gender = prefs.getGender() > 0 ? prefs.getGender() : null;
                        savedSearch.dateIni = prefs.getDateIniAsDate();
                        savedSearch.dateEnd = prefs.getDateEndAsDate();
                        savedSearch.sort = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];
                        break;
                    }
                }

                // Names are looked up after the switch, so they follow whichever ids were set; the
                // breed lookup also takes the category id.
                savedSearch.petCategoryName = savedSearch.petCategoryId != null ? PetCategory.getCategoryName(activity, savedSearch.petCategoryId) : null;
                savedSearch.petBreedName = savedSearch.petBreedId != null ? PetBreed.getBreedName(activity, savedSearch.petCategoryId, savedSearch.petBreedId) : null;

                // An exception from the token request, the preference reads, the name lookups or
                // this call ends up in ex.
                PelleVikWS.getInstance(activity).userSavedSearchSave(authToken, savedSearch);
            } catch (Exception e) {
                ex = e;
            }

            return ex;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed in both branches, before the outcome is shown.
            dialog.dismiss();

            if (result instanceof Exception) {
                // Create the dialog
                AlertSupportDialog dialog = new AlertSupportDialog();
                dialog.setArguments(((Exception) result).getMessage());

                // Show the dialog
                dialog.show(getSupportFragmentManager(), "dialog");
            } else {
                ToastHelper.show(UserSavedSearchNewActivity.this, R.string.success_saved, Toast.LENGTH_LONG);
                // Finishing only after success keeps the form open for another try after an error.
                finish();
            }
        }
    }
}
