/*
 * Edits an existing lost/found pet record. The record is loaded by the id argument through
 * LostFoundLoader, then status, category, breed, gender, date and description are filled in. The
 * layout's ViewSwitcher shows a progress or error page until the record arrives, then flips to the
 * form. The breed spinner follows the category: selecting a category rebuilds the breed list and
 * preselects the record's breed. The save menu item runs SaveTask, which copies the form into the
 * record, sends the update, and then shows a toast and reloads the hosting activity's list. The
 * record itself goes into the saved bundle, so recreation after loading skips the loader.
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
import br.com.pellevik.app.UserFoundActivity;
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

public class UserFoundEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Pet>, DatePickerDialog.OnDateSetListener {

	/**
	 * The fragment's arguments are handed to the loader as they are, so they must carry this
	 * record id.
	 */
	public static final String ARG_ID = "id";

	/**
	 * Bundle keys. Spinners are saved by position, except the breed, which is saved by id.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY = "category";
	private static final String KEY_PET_BREED = "breed";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_DATE = "date";
	private static final String KEY_MORE = "more";
	private static final String KEY_LOST_FOUND = "lostFound";

	/**
	 * Null until the loader delivers a record; save and breed preselection both wait on it.
	 */
	private Pet lostFound;

	private View view;
	private Spinner statusSpinner;
	private Spinner categorySpinner;
	private Spinner breedSpinner;
	private Spinner genderSpinner;
	private EditText moreEdit;
	private EditText dateEdit;
	/**
	 * The chosen date in epoch milliseconds; 0 means none, so showDate writes nothing and the
	 * picker opens on today.
	 */
	private long date;

	private SaveTask saveTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to add the save item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On recreation after the record was loaded, the record and the form are refilled from the
		// bundle and the form is shown; otherwise the loader is started (again).
		if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_LOST_FOUND) != null) {

			lostFound = (Pet) savedInstanceState.getSerializable(KEY_LOST_FOUND);
			statusSpinner.setSelection(savedInstanceState.getInt(KEY_STATUS));
			categorySpinner.setSelection(savedInstanceState.getInt(KEY_PET_CATEGORY));
			// The category listener rebuilds the breed list and then selects lostFound.petBreedId.
			lostFound.petBreedId = savedInstanceState.getInt(KEY_PET_BREED);
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			date = savedInstanceState.getLong(KEY_DATE);
			moreEdit.setText(savedInstanceState.getString(KEY_MORE));

			showDate();
			((ViewSwitcher) view.findViewById(R.id.switcher)).showNext();

		} else {

			// Loader id 0 is shared with restartLoader. initLoader reuses an existing loader and
			// delivers its last result again.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Activity activity = getActivity();
		view = inflater.inflate(R.layout.pellevik_edit, container, false);

		// Status
		ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(activity, 
				R.array.status_options, android.R.layout.simple_spinner_item);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner) view.findViewById(R.id.statusSpinner);
		statusSpinner.setAdapter(statusAdapter);

		// Gender
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity, 
				R.array.gender_pet_select_options, android.R.layout.simple_spinner_item);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(genderAdapter);

		// Category
		List<PetCategory> categories = new ArrayList<>(PetCategory.getList(activity));
		// The first entry of the category list is not offered here; removing it from the copy
		// leaves the shared list unchanged.
		categories.remove(0);

		PetCategoryAdapter categoryAdapter = new PetCategoryAdapter(activity, android.R.layout.simple_spinner_item, categories);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The adapter's item id is taken as the category id.
				manageBreedSpinner(activity, (int) id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});

		// Breed
		breedSpinner = (Spinner) view.findViewById(R.id.breedSpinner);

		// More
		moreEdit = (EditText) view.findViewById(R.id.moreEdit);

		// Date of found
		dateEdit = (EditText) view.findViewById(R.id.dateEdit);
		dateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});

		// The hint is set on the parent, so the layout must wrap dateEdit in a TextInputLayout or
		// this cast fails.
		TextInputLayout til = (TextInputLayout) dateEdit.getParent();
		til.setHint(getString(R.string.Date_of_found));
		
		return view;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// monthOfYear is zero based, as Calendar expects, and the time is local midnight of that
		// day.
		Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

		date = calendar.getTimeInMillis();
		showDate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard that may still be open for this window.
		imm.hideSoftInputFromWindow(statusSpinner.getWindowToken(), 0);

		// A save still running is cancelled with its dialog, so it reports to no dead screen; the
		// restored form can be saved again.
		if (saveTask != null) {
			saveTask.dialog.dismiss();
			saveTask.cancel(true);
		}
	}

	@Override
	public void onLoadFinished(Loader<Pet> loader, Pet data) {

		// The loader reports failure through getException rather than null data, and a failure is
		// checked first.
		Exception e = ((LostFoundLoader) loader).getException();

		if (e != null) {

			view.findViewById(R.id.progressBar).setVisibility(View.GONE);

			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(e.getMessage());
			errorText.setVisibility(View.VISIBLE);

			Button button = (Button) view.findViewById(R.id.tryButton);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					view.findViewById(R.id.errorText).setVisibility(View.GONE);
					view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					// Unlike initLoader, this drops the failed result and loads again.
					restartLoader();
				}
			});

		} else if (data == null) {

			view.findViewById(R.id.progressBar).setVisibility(View.GONE);

			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(R.string.error_record_not_found);
			errorText.setVisibility(View.VISIBLE);

		} else {

			lostFound = data;

			PetCategoryAdapter adapter = (PetCategoryAdapter) categorySpinner.getAdapter();
			// The record's category is found by comparing a PetCategory built from its id.
			int index = adapter.getPosition(new PetCategory(data.petCategoryId));
			categorySpinner.setSelection(index);
			// The listener only runs when the position changes: after a recreation while loading it
			// ran before lostFound was there, so the breed list is built here as well.
			manageBreedSpinner(getActivity(), data.petCategoryId);

			genderSpinner.setSelection(data.gender);

			// The status is stored 1 based and the spinner is 0 based, so status 2 selects
			// position 1; SaveTask adds the 1 back.
			statusSpinner.setSelection(data.status - 1);

			moreEdit.setText(data.description);

			// Kept in milliseconds so the picker and showDate share one value.
			date = data.lostFoundDate.getTime();
			showDate();

			ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
			switcher.showNext();
		}
	}

	@Override
	public void onLoaderReset(Loader<Pet> loader) {
		// Do nothing at the moment
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The save item is reported as handled even before the record is loaded.
		boolean ret = false;

		switch (item.getItemId()) {

		case R.id.menu_save:
			// Nothing is saved before the record is loaded.
			if (lostFound != null) {
				saveTask = new SaveTask();
				saveTask.execute();
			}
			ret = true;
			break;

		default:
			// Do nothing
		}

		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null before loading, which makes onActivityCreated start the loader again instead of
		// restoring the form.
		outState.putSerializable(KEY_LOST_FOUND, lostFound);
		outState.putInt(KEY_STATUS, statusSpinner.getSelectedItemPosition());
		outState.putInt(KEY_PET_CATEGORY, categorySpinner.getSelectedItemPosition());
		// The breed by id (0 when none), as its list is only rebuilt once the category is selected.
		outState.putInt(KEY_PET_BREED, (int) breedSpinner.getSelectedItemId());
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		outState.putLong(KEY_DATE, date);
		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}

	private PetBreedAdapter getBreedAdapter(Context context, int categoryId) {

		List<PetBreed> data = new ArrayList<>(PetBreed.getListByCategory(context, categoryId));
		// A "Not define" entry with breed id 0 always sits first, so 0 stands for no breed
		// throughout.
		data.add(0, new PetBreed(categoryId, 0, getString(R.string.Not_define)));
		PetBreedAdapter adapter = new PetBreedAdapter(context, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	private void manageBreedSpinner(Context context, int categoryId) {

		// The old adapter is cleared first, so a category without breeds keeps no breed from the
		// previous category.
		breedSpinner.setAdapter(null);
		breedSpinner.setSelection(0);

		// Only categories 1, 2 and 3 have breeds
		boolean withoutBreeds = !(categoryId == PetCategory.CATEGORY_DOG || categoryId == PetCategory.CATEGORY_CAT || categoryId == PetCategory.CATEGORY_BIRD);

		if (withoutBreeds) {

			breedSpinner.setVisibility(View.GONE);

		} else {

			PetBreedAdapter adapter = getBreedAdapter(context, categoryId);
			breedSpinner.setVisibility(View.VISIBLE);
			breedSpinner.setAdapter(adapter);

			// The stored breed is preselected only when the record is loaded and has one; otherwise
			// "Not define" stays selected.
			if (lostFound != null && lostFound.petBreedId > 0) {

				// Finds the position of the entry with this category and breed id.
				int expectedPos = adapter.getPosition(new PetBreed(categoryId, lostFound.petBreedId));
				breedSpinner.setSelection(expectedPos);
			}
		}
	}

	private void openDatePicker() {

		Calendar calendar = Calendar.getInstance();

		// With no date chosen the picker opens on the current day.
		if (date > 0) {

			calendar.setTimeInMillis(date);
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// This fragment receives the picked date in onDateSet.
		DatePickerDialog picker = new DatePickerDialog(getActivity(), UserFoundEditFragment.this, year, month, day);
		picker.show();
	}

	private void restartLoader() {

		getLoaderManager().restartLoader(0, getArguments(), UserFoundEditFragment.this);
	}

	private void showDate() {

		if (date > 0) {

			// Shows day, month and year in the device's format; the time part is dropped.
			String formatedDate = DateUtils.formatDateTime(getActivity(), date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			dateEdit.setText(formatedDate);
		}
	}

	/**
	 * Shows a progress dialog, copies the form into lostFound, sends the update with a fresh
	 * token, and returns null or the caught exception.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Left package visible so onDestroy can dismiss it.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.wait_saving));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Object doInBackground(Void... params) {

			Exception e = null;
			Activity activity = getActivity();

			int category = (int) categorySpinner.getSelectedItemId();
			// With no adapter, the selected id is AdapterView.INVALID_ROW_ID (Long.MIN_VALUE),
			// whose int cast is 0. A category without breeds therefore saves breed 0 and no breed
			// name.
			int breed = (int) breedSpinner.getSelectedItemId();

			// Turns position 0 back into status 1.
			lostFound.status = statusSpinner.getSelectedItemPosition() + 1;
			lostFound.petCategoryId = category;
			lostFound.petCategoryName = PetCategory.getCategoryName(activity, lostFound.petCategoryId);
			lostFound.petBreedId = breed;
			lostFound.petBreedName = breed > 0 ? PetBreed.getBreedName(activity, lostFound.petCategoryId, breed) : null;
			lostFound.gender = genderSpinner.getSelectedItemPosition();
			lostFound.lostFoundDate = new Date(date);
			lostFound.description = moreEdit.getEditableText().toString();

			try {
				Account account = UserAccountUtils.getAccount(activity);
				AccountManager am = AccountManager.get(activity);
				// Blocks this background thread while the account manager supplies a token; with
				// false, no failure notification is shown, and errors end up in the catch below.
				String authToken = am.blockingGetAuthToken(account, "br.com.pellevik", false);

				PelleVikWS.getInstance(activity).lostFoundUpdate(authToken, lostFound);

			} catch (Exception ex) {

				e = ex;
			}

			return e;
		}

		@Override
		protected void onPostExecute(Object result) {

			dialog.dismiss();

			// On failure the message is shown in a dialog, and the form keeps its values for
			// another save.
			if (result instanceof Exception) {

				AlertSupportDialog supportDialog = new AlertSupportDialog();
				supportDialog.setArguments(((Exception) result).getMessage());
				supportDialog.show(getFragmentManager(), "dialog");

			} else {

				// On success the hosting activity, which must be a UserFoundActivity, reloads its
				// list.
				ToastHelper.show(getActivity(), R.string.success_saved, Toast.LENGTH_LONG);
				((UserFoundActivity) getActivity()).reloadList();
			}
		}

	}
}
