/*
 * Shows a form for one saved search, fills it from a loader or from saved state, and sends the
 * edited record to the web service in a background task. onCreateView builds the views and
 * listeners. onActivityCreated then either restores the fields from the bundle or starts loader 0.
 * The loader's onLoadFinished shows an error with a retry button, shows a not-found message, or
 * fills the form and flips the ViewSwitcher to it. The form views, plus dateIni and dateEnd in
 * milliseconds (0 meaning no date), are the shared state; SaveSearchTask copies them into
 * savedSearch before calling the service. Deleting is handed to the hosting activity through the
 * ConfirmDelete dialog.
 */
package br.com.pellevik.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.app.UserSavedSearchActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.app.dialog.YesNoDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserSavedSearchLoader;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.ToastHelper;
import br.com.pellevik.widget.PetBreedAdapter;
import br.com.pellevik.widget.PetCategoryAdapter;
import br.com.pellevik.widget.ReportAdapter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Edits one saved search. On first creation it loads the record through a loader keyed by ARG_ID.
 * On re-creation after the record was loaded, it restores the record and every field from the saved
 * state instead.
 */
public class UserSavedSearchEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserSavedSearch> {

    /**
     * Argument key for the record id, read as a long by onCreateLoader from the fragment
     * arguments, so the arguments must be set before onActivityCreated starts the loader.
     */
    public static final String ARG_ID = "id";
    /**
     * Bundle keys shared by onSaveInstanceState and onActivityCreated. KEY_OBJECT also marks
     * whether the record had been loaded, because a null savedSearch is stored when it had not.
     * The spinner keys hold positions, not ids.
     */
    private static final String KEY_OBJECT = "object";
    private static final String KEY_TITLE = "title";
    private static final String KEY_REPORT = "report";
    private static final String KEY_PET_CATEGORY = "category";
    private static final String KEY_PET_BREED = "breed";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_DATE_INI = "dateIni";
    private static final String KEY_DATE_END = "dateEnd";
    private static final String KEY_ORDER = "order";
    private static final String KEY_SEND_EMAIL = "sendEmail";

    private EditText titleEdit;
    private Spinner reportSpinner;
    private Spinner categorySpinner;
    private Spinner breedSpinner;
    private Spinner genderSpinner;
    private Spinner orderSpinner;
    private CheckBox sendEmailCheck;

    private EditText dateIniEdit;
    /**
     * Chosen start date in epoch milliseconds at local midnight; 0 means no date and shows an
     * empty field.
     */
    private long dateIni;
    private EditText dateEndEdit;
    private long dateEnd;

    /**
     * Record being edited; null until onLoadFinished or a restore sets it. The breed listener and
     * manageBreedSpinner read and write it.
     */
    private UserSavedSearch savedSearch;
    /**
     * Root view, kept so the loader callbacks and the restore path can find the switcher,
     * progress, error and retry views.
     */
    private View view;
    /**
     * Latest save task started from the menu; onDestroy cancels it and dismisses its dialog.
     */
    private SaveSearchTask saveSearchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save and delete items do not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restore only happens when a record was stored; a null savedSearch falls through to
        // loading.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_OBJECT) != null) {
            savedSearch = (UserSavedSearch) savedInstanceState.getSerializable(KEY_OBJECT);
            titleEdit.setText(savedInstanceState.getString(KEY_TITLE));
            reportSpinner.setSelection(savedInstanceState.getInt(KEY_REPORT));
            categorySpinner.setSelection(savedInstanceState.getInt(KEY_PET_CATEGORY));
            // The breed choices depend on the category. When the category listener fires, it
            // rebuilds the breed adapter and picks the breed from savedSearch.petBreedId, which
            // the breed listener keeps in step with the user's choice.
            breedSpinner.setSelection(savedInstanceState.getInt(KEY_PET_BREED));
            genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
            orderSpinner.setSelection(savedInstanceState.getInt(KEY_ORDER));
            sendEmailCheck.setChecked(savedInstanceState.getBoolean(KEY_SEND_EMAIL));
            dateIni = savedInstanceState.getLong(KEY_DATE_INI);
            dateEnd = savedInstanceState.getLong(KEY_DATE_END);
            showDateIni();
            showDateEnd();
            // Flips to the next child, the same step onLoadFinished takes once a record arrives,
            // so the restored form is shown without loading again.
            ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
            switcher.showNext();
        } else {
            // Also on re-creation while the record was loading or its error was shown. Loader id 0
            // is shared with the retry path, which restarts it with the same arguments.
            getLoaderManager().initLoader(0, getArguments(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Inflated without attaching; the framework adds the returned view to the container.
        view = inflater.inflate(R.layout.saved_search_edit, container, false);
        titleEdit = (EditText) view.findViewById(R.id.titleEdit);
        sendEmailCheck = (CheckBox) view.findViewById(R.id.sendEmailCheck);

        // Spinners
        ReportAdapter reportAdapter = new ReportAdapter(activity, android.R.layout.simple_spinner_item);
        reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportSpinner = (Spinner) view.findViewById(R.id.reportSpinner);
        reportSpinner.setAdapter(reportAdapter);

        PetCategoryAdapter categoryAdapter = new PetCategoryAdapter(activity, android.R.layout.simple_spinner_item, PetCategory.getList(activity));
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
        categorySpinner.setAdapter(categoryAdapter);
        // The id passed here is the category id from PetCategoryAdapter. Every selection,
        // including the one made while the form is filled, rebuilds the breed spinner for that
        // category.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                manageBreedSpinner(activity, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        breedSpinner = (Spinner) view.findViewById(R.id.breedSpinner);
        // Keeps savedSearch.petBreedId equal to the selected breed id, which is 0 for the "All"
        // entry. A later rebuild after a category change can then re-select it.
        breedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savedSearch.petBreedId = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ArrayAdapter ids equal positions. onLoadFinished uses data.gender directly as a position
        // and SaveSearchTask saves the selected id, so the stored gender value and the spinner
        // position are the same number.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity, R.array.gender_pet_all_options, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
        genderSpinner.setAdapter(genderAdapter);

        // Labels from list_order line up by position with list_order_values; loading maps sort to
        // a position and saving maps the position back to a value.
        ArrayAdapter<CharSequence> orderAdapter = ArrayAdapter.createFromResource(activity, R.array.list_order, android.R.layout.simple_spinner_item);
        orderSpinner = (Spinner) view.findViewById(R.id.orderSpinner);
        orderSpinner.setAdapter(orderAdapter);

        dateIniEdit = (EditText) view.findViewById(R.id.dateIniEdit);
        dateIniEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateIniPicker();
            }
        });
        dateEndEdit = (EditText) view.findViewById(R.id.dateEndEdit);
        dateEndEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateEndPicker();
            }
        });
        // Clearing stores 0, the no-date value, which showDateIni renders as an empty field and
        // SaveSearchTask saves as null.
        view.findViewById(R.id.clearIniButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateIni = 0l;
                showDateIni();
            }
        });
        view.findViewById(R.id.clearEndButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateEnd = 0l;
                showDateEnd();
            }
        });

        return view;
    }

    @Override
    public Loader<UserSavedSearch> onCreateLoader(int id, Bundle args) {
        // The id comes from the arguments passed to initLoader or restartLoader; a missing ARG_ID
        // yields 0.
        long searchId = args.getLong(ARG_ID);
        return new UserSavedSearchLoader(getActivity(), searchId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.save_delete, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard, which can remain up after the screen closes while the title field
        // had focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
        // A save still running is cancelled with its dialog, so it reports to no dead screen; the
        // restored form can be saved again.
        if (saveSearchTask != null) {
            saveSearchTask.dialog.dismiss();
            saveSearchTask.cancel(true);
        }
    }

    @Override
    public void onLoadFinished(Loader<UserSavedSearch> loader, UserSavedSearch data) {
        // A loader exception is checked first and wins over any data.
        Exception e = ((UserSavedSearchLoader) loader).getException();
        if (e != null) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            TextView text = (TextView) view.findViewById(R.id.errorText);
            text.setText(e.getMessage());
            text.setVisibility(View.VISIBLE);
            Button tryButton = (Button) view.findViewById(R.id.tryButton);
            tryButton.setVisibility(View.VISIBLE);
            // Retry hides the error, shows the progress bar again and restarts loader 0 with the
            // same arguments, so the new result arrives back in this method.
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    view.findViewById(R.id.errorText).setVisibility(View.GONE);
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    getLoaderManager().restartLoader(0, getArguments(), UserSavedSearchEditFragment.this);
                }
            });
            return;
        } else if (data == null) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            TextView text = (TextView) view.findViewById(R.id.errorText);
            text.setText(R.string.error_record_not_found);
            text.setVisibility(View.VISIBLE);
            return;
        }
        savedSearch = data;

        titleEdit.setText(data.title);
        sendEmailCheck.setChecked(data.sendEmail);
        // Converts the stored sort value into its position in list_order_values, which matches the
        // position of the label in the order spinner.
        orderSpinner.setSelection(AppUtils.getPositionInArray(getActivity(), data.sort, R.array.list_order_values));

        ReportAdapter reportAdapter = (ReportAdapter) reportSpinner.getAdapter();
        // A Report built with only the report code serves as the search key for getPosition.
        int reportPosition = reportAdapter.getPosition(new ReportAdapter.Report(data.report, null));
        reportSpinner.setSelection(reportPosition);

        PetCategoryAdapter categoryAdapter = (PetCategoryAdapter) categorySpinner.getAdapter();
        // Selecting the category fires the category listener, which fills the breed spinner and
        // selects savedSearch.petBreedId. That is why savedSearch is set before this point.
        int categoryPosition = categoryAdapter.getPosition(new PetCategory(data.petCategoryId));
        categorySpinner.setSelection(categoryPosition);

        // A null date becomes 0, the no-date value used by the display, picker and save code.
        dateIni = data.dateIni == null ? 0l : data.dateIni.getTime();
        dateEnd = data.dateEnd == null ? 0l : data.dateEnd.getTime();
        showDateIni();
        showDateEnd();

        int report = data.report;
        // Gender only applies to the reproduction report. For other reports the spinner and its
        // label are hidden, and SaveSearchTask saves a null gender for them.
        if (report == UserSavedSearch.REPORT_REPRODUCTION) {
            genderSpinner.setSelection(data.gender == null ? 0 : data.gender);
        } else {
            genderSpinner.setVisibility(View.GONE);
            view.findViewById(R.id.genderText).setVisibility(View.GONE);
        }

        ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        switcher.showNext();
    }

    @Override
    public void onLoaderReset(Loader<UserSavedSearch> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                // The save task runs only when validation passes; its outcome is reported in
                // onPostExecute.
                if (validateForm()) {
                    saveSearchTask = new SaveSearchTask();
                    saveSearchTask.execute();
                }
                return true;
            case R.id.menu_delete:
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                // Confirming runs ConfirmDelete.onYes, which asks the hosting activity to delete
                // the search.
                ConfirmDelete fragment = new ConfirmDelete();
                fragment.setArguments(R.string.ask_delete_search, R.string.tip_no_rollback);
                fragment.show(getFragmentManager(), "confirm");
                return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // savedSearch may still be null here if loading had not finished; onActivityCreated then
        // starts loading again instead of restoring.
        outState.putSerializable(KEY_OBJECT, savedSearch);
        outState.putString(KEY_TITLE, titleEdit.getText().toString());
        outState.putInt(KEY_REPORT, reportSpinner.getSelectedItemPosition());
        outState.putInt(KEY_PET_CATEGORY, categorySpinner.getSelectedItemPosition());
        outState.putInt(KEY_PET_BREED, breedSpinner.getSelectedItemPosition());
        outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
        outState.putLong(KEY_DATE_INI, dateIni);
        outState.putLong(KEY_DATE_END, dateEnd);
        outState.putInt(KEY_ORDER, orderSpinner.getSelectedItemPosition());
        outState.putBoolean(KEY_SEND_EMAIL, sendEmailCheck.isChecked());
    }

    /**
     * The adapter is cleared first so that a category without breeds leaves no stale list behind.
     * Only dog, cat and bird get a breed list, with an "All" entry of id 0 prepended. If the
     * record has no breed, the "All" entry at position 0 stays selected; otherwise the matching
     * breed is selected. Every other category hides the spinner.
     */
    private void manageBreedSpinner(Context context, int petCategoryId) {
        breedSpinner.setAdapter(null);
        breedSpinner.setSelection(0);
        if (petCategoryId == PetCategory.CATEGORY_DOG || petCategoryId == PetCategory.CATEGORY_CAT || petCategoryId == PetCategory.CATEGORY_BIRD) {
            // Copies the list so that inserting the "All" entry does not change the list returned
            // by getListByCategory.
            List<PetBreed> data = new ArrayList<PetBreed>(PetBreed.getListByCategory(context, petCategoryId));
            data.add(0, new PetBreed(petCategoryId, 0, getString(R.string.All)));
            PetBreedAdapter breedAdapter = new PetBreedAdapter(context, android.R.layout.simple_spinner_item, data);
            breedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            breedSpinner.setVisibility(View.VISIBLE);
            breedSpinner.setAdapter(breedAdapter);
            if (savedSearch.petBreedId != null) {
                // A PetBreed built from the category and breed id serves as the search key for
                // getPosition.
                int breedPosition = breedAdapter.getPosition(new PetBreed(petCategoryId, savedSearch.petBreedId));
                breedSpinner.setSelection(breedPosition);
            }
        } else {
            breedSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * The picker opens on today or on the current end date. The chosen day is stored as local
     * midnight and shown again. DatePicker and Calendar both count months from zero, so
     * monthOfYear passes through unchanged: 0 is January.
     */
    private void openDateEndPicker() {
        Calendar c = Calendar.getInstance();
        if (dateEnd > 0l)
            c.setTimeInMillis(dateEnd);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The three-field GregorianCalendar constructor leaves the time at 00:00 in the
                // default time zone.
                Calendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                dateEnd = c.getTimeInMillis();
                showDateEnd();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), callback, year, month, day);
        dialog.setTitle(R.string.Date_until);
        dialog.show();
    }

    /**
     * Same flow as openDateEndPicker, writing dateIni and using the start-date title.
     */
    private void openDateIniPicker() {
        Calendar c = Calendar.getInstance();
        if (dateIni > 0l)
            c.setTimeInMillis(dateIni);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                dateIni = c.getTimeInMillis();
                showDateIni();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), callback, year, month, day);
        dialog.setTitle(R.string.Date_from);
        dialog.show();
    }

    private void showDateEnd() {
        // Zero or a negative value clears the field. Otherwise the date is shown with its year in
        // the device's locale format.
        String text = dateEnd <= 0l ? null : DateUtils.formatDateTime(getActivity(), dateEnd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateEndEdit.setText(text);
    }

    private void showDateIni() {
        String text = dateIni <= 0l ? null : DateUtils.formatDateTime(getActivity(), dateIni, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateIniEdit.setText(text);
    }

    /**
     * Both checks run even after the first fails, so both errors can appear together. A title of
     * only spaces trims to length 0 and fails. The date order is only checked when an end date is
     * set: start 5000 with end 4000 fails, while start 5000 with end 0 or with end 5000 passes.
     * Each error is set on the field's parent, which must be a TextInputLayout.
     */
    private boolean validateForm() {
        boolean valid = true;
        String text = titleEdit.getText().toString();
        if (text.trim().length() < 1) {
            String error = getString(R.string.validate_required);
            TextInputLayout parent = (TextInputLayout) titleEdit.getParent();
            parent.setError(error);
            valid = false;
        }
        if (dateEnd > 0l && dateIni > dateEnd) {
            String error = getString(R.string.validate_date_inverted);
            TextInputLayout parent = (TextInputLayout) dateEndEdit.getParent();
            parent.setError(error);
            valid = false;
        }
        return valid;
    }

    /**
     * Static so the fragment manager can recreate the dialog. The hosting activity must be a
     * UserSavedSearchActivity, which does the actual delete.
     */
    public static class ConfirmDelete extends YesNoDialog {

        @Override
        public void onYes(DialogInterface dialog, int whichButton) {
            ((UserSavedSearchActivity) getActivity()).deleteSearch();
        }

    }

    /**
     * Returns null on success or the caught exception, so the outcome reaches onPostExecute on the
     * main thread.
     */
    private class SaveSearchTask extends AsyncTask<Void, Void, Object> {

        /**
         * Progress dialog shown for the duration of the save; also dismissed by the fragment's
         * onDestroy.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Touching outside does not close the dialog, so the user waits until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.wait_saving));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Activity activity = getActivity();
            int report = (int) reportSpinner.getSelectedItemId();
            int category = (int) categorySpinner.getSelectedItemId();
            // With no breed adapter, for categories without breeds, getSelectedItemId returns
            // Long.MIN_VALUE, whose int cast is 0. That value then fails the breed > 0 test below
            // and saves a null breed.
            int breed = (int) breedSpinner.getSelectedItemId();
            int gender = (int) genderSpinner.getSelectedItemId();
            savedSearch.title = titleEdit.getEditableText().toString();
            savedSearch.sendEmail = sendEmailCheck.isChecked();
            savedSearch.report = report;
            // An id of 0 or less means "any" and is saved as null; the display names are looked up
            // only for real ids.
            savedSearch.petCategoryId = category > 0 ? category : null;
            savedSearch.petCategoryName = category > 0 ? PetCategory.getCategoryName(activity, savedSearch.petCategoryId) : null;
            savedSearch.petBreedId = breed > 0 ? breed : null;
            savedSearch.petBreedName = breed > 0 ? PetBreed.getBreedName(activity, savedSearch.petCategoryId, breed) : null;
            // Gender is kept only for the reproduction report, matching the spinner being hidden
            // for other reports in onLoadFinished.
            savedSearch.gender = savedSearch.report == UserSavedSearch.REPORT_REPRODUCTION ? gender : null;
            savedSearch.dateIni = dateIni > 0l ? new Date(dateIni) : null;
            savedSearch.dateEnd = dateEnd > 0l ? new Date(dateEnd) : null;
            // The sort value is taken from the values array at the same position as the selected
            // label.
            savedSearch.sort = getResources().getStringArray(R.array.list_order_values)[orderSpinner.getSelectedItemPosition()];
            try {
                Account account = UserAccountUtils.getAccount(activity);
                AccountManager am = AccountManager.get(activity);
                // blockingGetAuthToken must not run on the main thread, which is why the save
                // happens in doInBackground. Passing false means no notification is posted if
                // authentication is needed.
                String authToken = am.blockingGetAuthToken(account, "br.com.pellevik", false);
                PelleVikWS service = PelleVikWS.getInstance(activity);
                service.userSavedSearchSave(authToken, savedSearch);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            // A failure shows the exception message in an alert and leaves the form open for
            // another try. Success shows a toast and asks the hosting activity to reload its list.
            if (result instanceof Exception) {
                AlertSupportDialog fragment = new AlertSupportDialog();
                fragment.setArguments(((Exception) result).getMessage());
                fragment.show(getFragmentManager(), "dialog");
            } else {
                ToastHelper.show(getActivity(), R.string.success_saved, Toast.LENGTH_LONG);
                ((UserSavedSearchActivity) getActivity()).reloadList();
            }
        }
    }

}
