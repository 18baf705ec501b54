/*
 * Lets a signed-in user browse saved searches, apply one or delete one. The list fragment calls
 * back into onListItemClick, which opens an edit fragment. It either replaces the list and adds a
 * back-stack entry, or fills a separate detail pane when the layout has one. Applying a search
 * goes through loadSearch and the loader callbacks into loadSavedSearch, which rewrites that
 * report type's filter preferences and returns the report type and map bounds to the caller before
 * finishing. Deleting runs DeleteSearchTask on the id held by the open edit fragment; on success
 * it closes that fragment and reloads the list.
 */
package br.com.pellevik.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.app.dialog.AskUserAccountDialog;
import br.com.pellevik.app.fragment.UserSavedSearchEditFragment;
import br.com.pellevik.app.fragment.UserSavedSearchListFragment;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserSavedSearchLoader;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.content.preferences.DonationFilterPreferences;
import br.com.pellevik.content.preferences.FoundFilterPreferences;
import br.com.pellevik.content.preferences.LostFilterPreferences;
import br.com.pellevik.content.preferences.ReproductionFilterPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserSavedSearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<UserSavedSearch> {

    private final static String KEY_ID = "id";
    private final static String FRAGMENT_LIST_TAG = "list";
    private final static String FRAGMENT_ITEM_TAG = "item";

    /**
     * Progress dialog for the load started in onCreateLoader; onLoadFinished dismisses it in all
     * three of its branches.
     */
    private ProgressDialog dialog;
    /**
     * Set by deleteSearch and checked in onDestroy; the reference stays set after the task ends.
     */
    private DeleteSearchTask deleteSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_content_list_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an account only the prompt is shown and no list fragment is added, so the list
        // container stays empty.
        if (UserAccountUtils.getAccount(this) == null) {
            // Create the dialog
            AskUserAccountDialog dialog = new AskUserAccountDialog();

            // Show the dialog (after recreation the fragment manager restores it itself)
            if (savedInstanceState == null) {
                dialog.show(getSupportFragmentManager(), "account");
            }
        }
        else if (savedInstanceState == null) {
            UserSavedSearchListFragment listFragment = new UserSavedSearchListFragment();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Added only on first creation; after recreation the fragment manager restores the
            // list under the same tag, which reloadList looks up.
            ft.replace(R.id.listContainer, listFragment, FRAGMENT_LIST_TAG);
            ft.commit();
        }
    }

    @Override
    public Loader<UserSavedSearch> onCreateLoader(int id, Bundle args) {
        // Display loading dialog
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.wait_loading));
        // Not cancelable, so the screen stays blocked until onLoadFinished dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.show();

        // args comes from loadSearch, which always passes a bundle holding KEY_ID; a missing key
        // would read as 0.
        long searchId = args.getLong(KEY_ID);

        return new UserSavedSearchLoader(this, searchId);
    }

    @Override
    public void onLoadFinished(Loader<UserSavedSearch> loader, UserSavedSearch data) {
        // The loader keeps a failure in its own field instead of throwing, so it is checked first
        // and takes precedence over data.
        Exception ex = ((UserSavedSearchLoader) loader).getException();

        if (ex != null) {
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(ex.getLocalizedMessage()).setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton){
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        else if (data == null) {
            // No error but no record: the id was not found, so a fixed message is shown instead of
            // the loader's.
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_record_not_found).setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton){
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        else {
            // loadSavedSearch ends with finish(), which only schedules destruction, so the dialog
            // is still open here and is dismissed right after.
            loadSavedSearch(data);
            dialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<UserSavedSearch> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                FragmentManager fm = getSupportFragmentManager();

                // Entries exist only in the single-pane layout, where onListItemClick adds one;
                // popping returns from the edit fragment to the list instead of leaving the
                // screen.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                else {
                    finish();
                }

                result = true;
                break;
            }

            default: result = false;
        }

        return result;
    }

    @Override
    protected void onStart() {
        // Sends one screen view per start, named by the class, so coming back to this screen from
        // another one counts again.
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

        // A delete still running dies with this screen (a rotation too): its dialog is closed and
        // its result dropped, so nothing acts on the dead screen.
        if (deleteSearchTask != null) {
            // The dialog is created in onPreExecute, which execute() runs on this thread before
            // returning, so it is non-null once the task field is set.
            deleteSearchTask.dialog.dismiss();
            // A cancelled AsyncTask skips onPostExecute, so closeItemAfterDelete and reloadList
            // never run against the destroyed screen's fragments.
            deleteSearchTask.cancel(true);
        }
    }

    public void onListItemClick(long id) {
        Bundle args = new Bundle();

        // Same key as KEY_ID; deleteSearch reads it back from this fragment's arguments.
        args.putLong("id", id);

        // Create fragment
        UserSavedSearchEditFragment itemFragment = new UserSavedSearchEditFragment();
        itemFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // No detail pane means the single-pane layout: the editor replaces the list, and the
        // back-stack entry lets Up, back and closeItemAfterDelete bring the list back. In the
        // two-pane layout the editor replaces the previous one beside the list, with no entry.
        if (findViewById(R.id.contentContainer) == null) {
            ft.replace(R.id.listContainer, itemFragment, FRAGMENT_ITEM_TAG);
            ft.addToBackStack(null);
        }
        else {
            ft.replace(R.id.contentContainer, itemFragment, FRAGMENT_ITEM_TAG);
        }
        ft.commit();
    }

    public void deleteSearch() {
        // Get id argument
        long id = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ITEM_TAG).getArguments().getLong("id");

        deleteSearchTask = new DeleteSearchTask();
        // The id reaches doInBackground as params[0].
        deleteSearchTask.execute(id);
    }

    public void loadSearch(long id) {
        // Create arguments
        Bundle args = new Bundle();
        // onCreateLoader reads the id back from this key.
        args.putLong(KEY_ID, id);

        // Restart the loader, so a search picked after one that failed or found nothing loads its
        // own id instead of the result kept for the earlier one
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    public void reloadList() {
        // The list fragment must be present under FRAGMENT_LIST_TAG, as added in onCreate or
        // restored after recreation.
        UserSavedSearchListFragment listFragment = (UserSavedSearchListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_TAG);

        listFragment.restartLoader();
    }

    private void closeItemAfterDelete() {
        FragmentManager fm = getSupportFragmentManager();

        // Single-pane: popping the entry added in onListItemClick removes the editor and brings
        // back the list. Two-pane: there is no entry, so the editor is removed directly and the
        // detail pane is left empty.
        if (findViewById(R.id.contentContainer) == null) {
            fm.popBackStack();
        }
        else {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentByTag(FRAGMENT_ITEM_TAG));
            ft.commit();
        }
    }

    /**
     * Overwrites the filter preferences for the search's report type, then returns the map bounds.
     * Report values other than 1, 2, 3 and 5 write no preferences but still return the bounds.
     */
    private void loadSavedSearch(UserSavedSearch search) {
        // Fill filter preferences
        switch (search.report) {
            case UserSavedSearch.REPORT_LOST:{
                LostFilterPreferences prefs = LostFilterPreferences.getInstance(this);
                // clear() drops every key first, so a filter that is null in the saved search ends
                // up unset rather than keeping the value of an earlier search.
                SharedPreferences.Editor editor = prefs.getEditor().clear();

                if (search.petCategoryId != null) {
                    editor.putInt("category", search.petCategoryId);
                }

                if (search.petBreedId != null) {
                    editor.putInt("breed", search.petBreedId);
                }

                if (search.dateIni != null) {
                    editor.putLong("dateIni", search.dateIni.getTime());
                }

                if (search.dateEnd != null) {
                    editor.putLong("dateEnd", search.dateEnd.getTime());
                }

                // Turns the stored sort string back into its index in list_order_values, the
                // reverse of SaveSearchTask in UserSavedSearchNewActivity, which sends the string
                // at prefs.getOrder(). For example, a search saved with the third entry comes back
                // as 2. A null result leaves the order key unset.
                Integer sort = AppUtils.getPositionInArray(this, search.sort, R.array.list_order_values);

                if (sort != null) {
                    editor.putInt("order", sort);
                }

                // commit() writes synchronously, so the filters are stored before the result is
                // set and the screen finishes.
                editor.commit();

                break;
            }
            // Same steps as the lost case, against FoundFilterPreferences.
            case UserSavedSearch.REPORT_FOUND:{
                FoundFilterPreferences prefs = FoundFilterPreferences.getInstance(this);
                SharedPreferences.Editor editor = prefs.getEditor().clear();

                if (search.petCategoryId != null) {
                    editor.putInt("category", search.petCategoryId);
                }

                if (search.petBreedId != null) {
                    editor.putInt("breed", search.petBreedId);
                }

                if (search.dateIni != null) {
                    editor.putLong("dateIni", search.dateIni.getTime());
                }

                if (search.dateEnd != null) {
                    editor.putLong("dateEnd", search.dateEnd.getTime());
                }

                Integer sort = AppUtils.getPositionInArray(this, search.sort, R.array.list_order_values);

                if (sort != null) {
                    editor.putInt("order", sort);
                }

                editor.commit();

                break;
            }
            // Same steps as the lost case, against DonationFilterPreferences.
            case UserSavedSearch.REPORT_DONATION:{
                DonationFilterPreferences prefs = DonationFilterPreferences.getInstance(this);
                SharedPreferences.Editor editor = prefs.getEditor().clear();

                if (search.petCategoryId != null) {
                    editor.putInt("category", search.petCategoryId);
                }

                if (search.petBreedId != null) {
                    editor.putInt("breed", search.petBreedId);
                }

                if (search.dateIni != null) {
                    editor.putLong("dateIni", search.dateIni.getTime());
                }

                if (search.dateEnd != null) {
                    editor.putLong("dateEnd", search.dateEnd.getTime());
                }

                Integer sort = AppUtils.getPositionInArray(this, search.sort, R.array.list_order_values);

                if (sort != null) {
                    editor.putInt("order", sort);
                }

                editor.commit();

                break;
            }
            // Same steps as the lost case, against ReproductionFilterPreferences, plus the gender.
            case UserSavedSearch.REPORT_REPRODUCTION:{
                ReproductionFilterPreferences prefs = ReproductionFilterPreferences.getInstance(this);
                SharedPreferences.Editor editor = prefs.getEditor().clear();

                if (search.petCategoryId != null) {
                    editor.putInt("category", search.petCategoryId);
                }

                if (search.petBreedId != null) {
                    editor.putInt("breed", search.petBreedId);
                }

                // Within loadSavedSearch only the reproduction case writes a gender key.
                if (search.gender != null) {
                    editor.putInt("gender", search.gender);
                }

                if (search.dateIni != null) {
                    editor.putLong("dateIni", search.dateIni.getTime());
                }

                if (search.dateEnd != null) {
                    editor.putLong("dateEnd", search.dateEnd.getTime());
                }

                Integer sort = AppUtils.getPositionInArray(this, search.sort, R.array.list_order_values);

                if (sort != null) {
                    editor.putInt("order", sort);
                }

                editor.commit();

                break;
            }
        }

        // Return the search values to the caller
        Intent data = new Intent();
        // The same extra names are read by UserSavedSearchNewActivity when saving, so an applied
        // search can be saved again with matching keys.
        data.putExtra("br.com.pellevik.report", search.report);
        data.putExtra("br.com.pellevik.latitudeNe", search.latitudeNe);
        data.putExtra("br.com.pellevik.longitudeNe", search.longitudeNe);
        data.putExtra("br.com.pellevik.latitudeSw", search.latitudeSw);
        data.putExtra("br.com.pellevik.longitudeSw", search.longitudeSw);

        // setResult is called only here, so leaving the screen any other way keeps the default
        // cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }

    private class DeleteSearchTask extends AsyncTask<Long, Void, Object> {
        /**
         * Also read by onDestroy, which dismisses it when the screen goes away mid-delete.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Display deleting dialog
            dialog = new ProgressDialog(UserSavedSearchActivity.this);
            dialog.setMessage(getString(R.string.wait_deleting));
            // Unlike the load dialog it is not marked non-cancelable, so back can close it while
            // the delete keeps running.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Long... params) {
            // Any failure, from the account lookup, the token request or the web service call, is
            // returned rather than thrown, and null means success; onPostExecute tells the two
            // apart with instanceof.
            try {
                Activity activity = UserSavedSearchActivity.this;

                // Get account
                Account account = UserAccountUtils.getAccount(activity);

                // Get auth token
                String authToken = AccountManager.get(activity).blockingGetAuthToken(account, "br.com.pellevik", false);

                // Delete search
                PelleVikWS.getInstance(activity).userSavedSearchDelete(authToken, params[0]);

                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed before either branch, so the progress dialog never stays open under the
            // error dialog or after the editor closes.
            dialog.dismiss();

            if (result instanceof Exception) {
                // Create the dialog
                AlertSupportDialog dialog = new AlertSupportDialog();
                // Only the exception message reaches the user.
                dialog.setArguments(((Exception) result).getMessage());

                // Show the dialog
                dialog.show(getSupportFragmentManager(), "dialog");
            } else {
                // The editor is closed before the list reloads; both steps run on the main thread
                // and only after the delete succeeded.
                ToastHelper.show(UserSavedSearchActivity.this, R.string.success_deleted, Toast.LENGTH_LONG);

                // Close item view
                closeItemAfterDelete();

                // Reload list
                reloadList();
            }
        }
    }
}
