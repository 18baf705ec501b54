/*
 * Loads one report through LostFoundLoader, fills the status, category, breed and gender spinners,
 * the date and the description, then flips the ViewSwitcher from progress to form. A category
 * choice rebuilds the breed spinner through manageBreedSpinner, which preselects the loaded breed.
 * The date is kept as milliseconds in `date` and set through a DatePickerDialog. Save runs
 * SaveTask, which copies the form into the Pet, sends it with an account auth token to
 * PelleVikWS.lostFoundUpdate, and then shows an alert on failure or a toast and a list reload on
 * success.
 */
package br.com.pellevik.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.LostFoundLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.view.ToastHelper;
import br.com.pellevik.widget.PetBreedAdapter;
import br.com.pellevik.widget.PetCategoryAdapter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Edits an existing lost/found report, loaded by the id in ARG_ID. After recreation the record and
 * the form are refilled from the saved bundle, or, if the record was not loaded yet, the loader is
 * started again.
 */
public class UserLostEditFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Pet>, DatePickerDialog.OnDateSetListener {

	/**
	 * onCreateLoader reads this id as a long from the fragment arguments; if it is missing,
	 * getLong yields 0.
	 */
	public static final String ARG_ID = "id";
	/**
	 * Bundle keys for the form state kept across recreation.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY = "category";
	private static final String KEY_PET_BREED = "breed";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_DATE = "date";
	private static final String KEY_MORE = "more";
	private static final String KEY_LOST_FOUND = "lostFound";

	/**
	 * Null until the loader delivers the record; save and breed preselection wait for it.
	 */
	private Pet lostFound;
	private View view;
	private Spinner statusSpinner;
	private Spinner categorySpinner;
	private Spinner breedSpinner;
	private Spinner genderSpinner;
	private EditText dateEdit;
	private EditText moreEdit;
	/**
	 * Date in milliseconds; 0 means none yet, which showDate and openDatePicker both check.
	 */
	private long date;
	/**
	 * Kept so onDestroy can dismiss and cancel a save still running.
	 */
	private SaveTask saveTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After the record was loaded, a restore refills the record and the form from the saved
		// state and shows the form; otherwise the loader is started (again).
		if (savedInstanceState != null
				&& savedInstanceState.getSerializable(KEY_LOST_FOUND) != null) {
			lostFound = (Pet) savedInstanceState.getSerializable(KEY_LOST_FOUND);
			// Spinners are restored by position, matching onSaveInstanceState; the breed by id,
			// which the category listener selects once it rebuilds the breed list.
			statusSpinner.setSelection(savedInstanceState.getInt(KEY_STATUS));
			categorySpinner.setSelection(savedInstanceState
					.getInt(KEY_PET_CATEGORY));
			lostFound.petBreedId = savedInstanceState.getInt(KEY_PET_BREED);
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			date = savedInstanceState.getLong(KEY_DATE);
			moreEdit.setText(savedInstanceState.getString(KEY_MORE));
			showDate();
			((ViewSwitcher) view.findViewById(R.id.switcher)).showNext();

		} else {
			// Loader id 0 with the arguments, so onCreateLoader finds ARG_ID.
			getLoaderManager().initLoader(0, getArguments(), this);
		}
	}

	@Override
	public Loader<Pet> onCreateLoader(int id, Bundle args) {
		return new LostFoundLoader(getActivity(), args.getLong(ARG_ID));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();

		// Kept in a field for onLoadFinished, the retry button and the restore path.
		view = inflater.inflate(R.layout.pellevik_edit, container, false);

		// Spinner statusSpinner
		ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter
				.createFromResource(activity, R.array.status_options,
						android.R.layout.simple_spinner_item);
		statusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner) view.findViewById(R.id.statusSpinner);
		statusSpinner.setAdapter(statusAdapter);

		// Gender Spinner
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter
				.createFromResource(activity,
						R.array.gender_pet_select_options,
						android.R.layout.simple_spinner_item);
		genderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(genderAdapter);

		// Category Spinner
		List<PetCategory> categories = new ArrayList<PetCategory>(
				PetCategory.getList(activity));
		// The first category entry is dropped from a copy, so the list returned by getList is not
		// changed.
		categories.remove(0);

		PetCategoryAdapter categoryAdapter = new PetCategoryAdapter(activity,
				android.R.layout.simple_spinner_item, categories);
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The item id from PetCategoryAdapter is used as the category id.
						manageBreedSpinner(activity, (int) id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		breedSpinner = (Spinner) view.findViewById(R.id.breedSpinner);

		moreEdit = (EditText) view.findViewById(R.id.moreEdit);
		dateEdit = (EditText) view.findViewById(R.id.dateEdit);
		dateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});

		// The layout must place dateEdit directly inside a TextInputLayout for this cast.
		TextInputLayout textInputLayout = (TextInputLayout) dateEdit
				.getParent();
		textInputLayout.setHint(getString(R.string.Date_of_found));

		return view;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based as Calendar expects; the time lands on local midnight of that
		// day.
		Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		this.date = cal.getTimeInMillis();
		showDate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard, using the spinner's window token.
		imm.hideSoftInputFromWindow(statusSpinner.getWindowToken(), 0);

		// A save still running is cancelled with its dialog, so it reports to no dead screen; the
		// restored form can be saved again.
		if (saveTask != null) {
			saveTask.dialog.dismiss();
			saveTask.cancel(true);
		}
	}

	@Override
	public void onLoadFinished(Loader<Pet> loader, Pet pet) {
		Exception exception = ((LostFoundLoader) loader).getException();
		if (exception != null) {

			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(exception.getMessage());
			errorText.setVisibility(View.VISIBLE);
			Button button = (Button) view.findViewById(R.id.tryButton);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry hides the button and the error, shows the progress bar and fetches
					// again.
					v.setVisibility(View.GONE);
					view.findViewById(R.id.errorText).setVisibility(View.GONE);
					view.findViewById(R.id.progressBar).setVisibility(
							View.VISIBLE);
					restartLoader();
				}
			});

		} else if (pet == null) {

			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(R.string.error_record_not_found);
			errorText.setVisibility(View.VISIBLE);

		} else {
			// Save local copy
			this.lostFound = pet;

			// Category
			PetCategoryAdapter adapter = (PetCategoryAdapter) categorySpinner
					.getAdapter();
			// ArrayAdapter.getPosition uses the list's equals, here against a PetCategory built
			// from the id alone.
			int pos = adapter.getPosition(new PetCategory(pet.petCategoryId));
			categorySpinner.setSelection(pos);
			// The listener only runs when the position changes: after a recreation while loading it
			// ran before lostFound was there, so the breed list is built here as well.
			manageBreedSpinner(getActivity(), pet.petCategoryId);

			// Gender
			genderSpinner.setSelection(pet.gender);

			// Status
			statusSpinner.setSelection(pet.status - 1);

			// Description
			moreEdit.setText(pet.description);

			// Date
			date = pet.lostFoundDate.getTime();
			showDate();

			((ViewSwitcher) view.findViewById(R.id.switcher)).showNext();
		}
	}

	@Override
	public void onLoaderReset(Loader<Pet> loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for save, even before the record is loaded; false for any other item.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			// Nothing is saved before the record is loaded.
			if (lostFound != null) {
				saveTask = new SaveTask();
				saveTask.execute();
			}
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null record here makes onActivityCreated start the loader again instead of restoring
		// the form.
		outState.putSerializable(KEY_LOST_FOUND, lostFound);
		// Status, category and gender are saved by position, the same way the restore reads them.
		outState.putInt(KEY_STATUS, statusSpinner.getSelectedItemPosition());
		outState.putInt(KEY_PET_CATEGORY,
				categorySpinner.getSelectedItemPosition());
		// The breed by id (0 when none), as its list is only rebuilt once the category is selected.
		outState.putInt(KEY_PET_BREED, (int) breedSpinner.getSelectedItemId());
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		// Date and description are saved as values rather than positions.
		outState.putLong(KEY_DATE, date);
		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}

	/**
	 * Builds the breed list for one category with a "not defined" entry of id 0 in front, so a
	 * selected id of 0 means no breed.
	 */
	private PetBreedAdapter getBreedAdapter(Context context, int categoryId) {
		List<PetBreed> breeds = new ArrayList<PetBreed>(
				PetBreed.getListByCategory(context, categoryId));
		PetBreed defaultBreed = new PetBreed(categoryId, 0,
				getString(R.string.Not_define));
		breeds.add(0, defaultBreed);
		PetBreedAdapter adapter = new PetBreedAdapter(context,
				android.R.layout.simple_spinner_item, breeds);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	private void manageBreedSpinner(Context context, int categoryId) {
		// The old list is removed before building the new one, so a category without breeds leaves
		// no stale entries.
		breedSpinner.setAdapter(null);
		breedSpinner.setSelection(0);

		// Only categories 1, 2 and 3 have breed lists
		if (categoryId == PetCategory.CATEGORY_DOG || categoryId == PetCategory.CATEGORY_CAT || categoryId == PetCategory.CATEGORY_BIRD) {
			PetBreedAdapter adapter = getBreedAdapter(context, categoryId);
			breedSpinner.setVisibility(View.VISIBLE);
			breedSpinner.setAdapter(adapter);
			// No breed is preselected before lostFound is loaded. Breed ids of 0 or less keep the
			// default entry.
			if (lostFound != null && lostFound.petBreedId > 0) {
				int pos = adapter.getPosition(new PetBreed(categoryId,
						lostFound.petBreedId));
				breedSpinner.setSelection(pos);
			}
		} else {
			breedSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens on the stored date, or on today when no date has been set.
	 */
	private void openDatePicker() {
		Calendar calendar = Calendar.getInstance();
		if (date > 0) {
			calendar.setTimeInMillis(date);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				year, month, day);
		dialog.show();
	}

	/**
	 * Same id and arguments as the first load; restartLoader discards the previous result.
	 */
	private void restartLoader() {
		getLoaderManager().restartLoader(0, getArguments(), this);
	}

	private void showDate() {
		// With no date set the field keeps whatever it shows.
		if (date > 0) {
			String formatedDate = DateUtils.formatDateTime(getActivity(), date,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			dateEdit.setText(formatedDate);
		}
	}

	/**
	 * Returns null on success or the caught exception, which onPostExecute checks.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Read by onDestroy, which dismisses it before cancelling.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.wait_saving));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;

			Activity activity = getActivity();
			// The ids come from the category and breed adapters; breed 0 is the default entry.
			int petCategoryId = (int) categorySpinner.getSelectedItemId();
			int petBreedId = (int) breedSpinner.getSelectedItemId();

			// The spinner position is turned back into the 1-based status.
			lostFound.status = statusSpinner.getSelectedItemPosition() + 1;
			lostFound.petCategoryId = petCategoryId;
			lostFound.petCategoryName = PetCategory.getCategoryName(activity,
					lostFound.petCategoryId);
			lostFound.petBreedId = petBreedId;
			// Breed 0 (the default entry) stores no breed name.
			lostFound.petBreedName = petBreedId > 0 ? PetBreed.getBreedName(
					activity, lostFound.petCategoryId, petBreedId) : null;
			lostFound.gender = genderSpinner.getSelectedItemPosition();
			// A java.sql.Date built from the millisecond value.
			lostFound.lostFoundDate = new Date(date);
			lostFound.description = moreEdit.getEditableText().toString();

			try {
				Account account = UserAccountUtils.getAccount(activity);
				AccountManager am = AccountManager.get(activity);
				// blockingGetAuthToken waits for the token, so it belongs on this background
				// thread; false means a failed login is not posted as a notification.
				String authToken = am.blockingGetAuthToken(account,
						"br.com.pellevik", false);

				PelleVikWS ws = PelleVikWS.getInstance(activity);
				ws.lostFoundUpdate(authToken, lostFound);
			} catch (Exception e) {
				// Any failure, from the token or the web service, is returned and not thrown.
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			dialog.dismiss();

			// On failure the message goes into an alert dialog; on success a toast confirms and
			// the host, which must be a UserLostActivity, reloads its list.
			if (result instanceof Exception) {
				AlertSupportDialog alert = new AlertSupportDialog();
				Exception e = (Exception) result;
				alert.setArguments(e.getMessage());
				alert.show(getFragmentManager(), "dialog");
			} else {
				ToastHelper.show(getActivity(), R.string.success_saved,
						Toast.LENGTH_LONG);
				((UserLostActivity) getActivity()).reloadList();
			}
		}
	}
}
