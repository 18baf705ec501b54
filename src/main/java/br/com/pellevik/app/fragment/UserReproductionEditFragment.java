/*
 * Edits one reproduction record: it loads a Pet through ReproductionLoader using the ARG_ID
 * argument, fills the status, category, breed and gender spinners and the description field, and
 * on the save menu item writes the form back into that same Pet and sends it with PelleVikWS on a
 * background SaveTask. The pet field is shared state: the loader result or the restored instance
 * state sets it, the breed spinner reads its breed id, and saving is ignored while it is null. The
 * layout's ViewSwitcher starts on a loading page (progress, error text, retry button) and moves to
 * the form once a pet is present. After a successful save the host activity is cast to
 * UserReproductionActivity and asked to reload its list.
 */
package br.com.pellevik.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.app.UserReproductionActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.ReproductionLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.view.ToastHelper;
import br.com.pellevik.widget.PetBreedAdapter;
import br.com.pellevik.widget.PetCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserReproductionEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Pet> {

	/**
	 * Bundle keys for the form state written in onSaveInstanceState and read in onActivityCreated;
	 * a non-null value under KEY_PET shows the pet had been loaded before the recreation.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY = "category";
	private static final String KEY_PET_BREED = "breed";
	private static final String KEY_MORE = "more";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_PET = "pet";
	private Spinner statusSpinner;
	private Spinner categorySpinner;
	private Spinner breedSpinner;
	private Spinner genderSpinner;
	private EditText moreEdit;
	/**
	 * Null until the loader delivers a record or saved state restores one; SaveTask changes this
	 * same object in place before sending it.
	 */
	private Pet pet;
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ID = "id";
	/**
	 * Root layout, kept for the later lookups of the switcher, progress bar, error text and retry
	 * button outside onCreateView.
	 */
	private View view;
	/**
	 * Latest save started, kept so onDestroy can dismiss its dialog and cancel it.
	 */
	private SaveTask saveTask;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public UserReproductionEditFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the save item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On restore after the pet was loaded, the pet and the form are refilled from the saved
		// state and the form is shown. Otherwise onLoadFinished fills them.
		if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_PET) != null) {
			pet = (Pet) savedInstanceState.getSerializable(KEY_PET);
			// Status, category and gender are restored by position, so they match only while their
			// lists are built in the same order as when the state was saved.
			statusSpinner.setSelection(savedInstanceState.getInt(KEY_STATUS));
			categorySpinner.setSelection(savedInstanceState
					.getInt(KEY_PET_CATEGORY));
			// The category listener rebuilds the breed list and then selects pet.petBreedId.
			pet.petBreedId = savedInstanceState.getInt(KEY_PET_BREED);
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			moreEdit.setText(savedInstanceState.getString(KEY_MORE));
			((ViewSwitcher) view.findViewById(R.id.switcher)).showNext();
		} else {
			// Loader id 0 is the one restartLoader reuses; the fragment arguments must carry
			// ARG_ID for onCreateLoader.
			getLoaderManager().initLoader(0, getArguments(), this);
		}
	}

	@Override
	public Loader<Pet> onCreateLoader(int id, Bundle args) {
		// Bundle.getLong gives 0 when ARG_ID is absent, so the loader then asks for id 0.
		return new ReproductionLoader(getActivity(), args.getLong(ARG_ID));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Activity activity = getActivity();
		view = inflater.inflate(R.layout.pellevik_edit, container, false);

		// status
		ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(
				activity, R.array.status_options,
				android.R.layout.simple_spinner_item);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner) view.findViewById(R.id.statusSpinner);
		statusSpinner.setAdapter(statusAdapter);

		// gender
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(
				activity, R.array.gender_pet_options,
				android.R.layout.simple_spinner_item);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(genderAdapter);

		// category
		List<PetCategory> petCategoryList = new ArrayList<PetCategory>(
				PetCategory.getList(activity));
		// The list is copied first, so removing its first entry changes only the choices offered
		// here and not the list PetCategory returned.
		petCategoryList.remove(0);
		PetCategoryAdapter spinnerAdapter = new PetCategoryAdapter(activity,
				android.R.layout.simple_spinner_item, petCategoryList);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
		categorySpinner.setAdapter(spinnerAdapter);
		categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The adapter's item id is taken as the category id, the same value
						// SaveTask reads back with getSelectedItemId.
						manageBreedSpinner(activity, (int) id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		breedSpinner = (Spinner) view.findViewById(R.id.breedSpinner);
		moreEdit = (EditText) view.findViewById(R.id.moreEdit);

		// The layout is shared with a form that has a date field; this form does not edit a date,
		// so it is hidden.
		view.findViewById(R.id.dateEdit).setVisibility(View.GONE);

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard, using the window token of a view of this form.
		imm.hideSoftInputFromWindow(statusSpinner.getWindowToken(), 0);
		// A save still running is cancelled with its dialog, so it reports to no dead screen;
		// the restored form can be saved again.
		if (saveTask != null) {
			saveTask.dialog.dismiss();
			saveTask.cancel(true);
		}
	}

	@Override
	public void onLoadFinished(Loader<Pet> loader, Pet data) {
		// A failed load is reported through the loader's exception and not through data, so it is
		// checked first.
		Exception exception = ((ReproductionLoader) loader).getException();
		if (exception != null) {
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);

			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(exception.getMessage());
			errorText.setVisibility(View.VISIBLE);

			Button tryButton = (Button) view.findViewById(R.id.tryButton);
			tryButton.setVisibility(View.VISIBLE);
			tryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry hides itself and the error, shows the progress bar again, and restarts
					// loader 0, whose result comes back to this method.
					v.setVisibility(View.GONE);
					view.findViewById(R.id.errorText).setVisibility(View.GONE);
					view.findViewById(R.id.progressBar).setVisibility(
							View.VISIBLE);
					restartLoader();
				}
			});
		} else if (data == null) {
			// No exception but no record means the id was not found; no retry is offered here.
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);

			TextView errorText = (TextView) view.findViewById(R.id.errorText);
			errorText.setText(R.string.error_record_not_found);
			errorText.setVisibility(View.VISIBLE);

		} else {
			this.pet = data;

			// set values
			PetCategoryAdapter catAdapter = (PetCategoryAdapter) categorySpinner
					.getAdapter();
			// The category position is looked up with a PetCategory built only from the stored id.
			int posCat = catAdapter.getPosition(new PetCategory(
					data.petCategoryId));
			categorySpinner.setSelection(posCat);
			// The listener only runs when the position changes: after a recreation while loading it
			// ran before pet was there, so the breed list is built here as well.
			manageBreedSpinner(getActivity(), data.petCategoryId);
			// Gender and status are stored from 1 and positions count from 0: a stored gender of 2
			// selects position 1, and SaveTask adds 1 back.
			genderSpinner.setSelection(data.gender - 1);
			statusSpinner.setSelection(data.status - 1);
			moreEdit.setText(data.description);
			
			((ViewSwitcher) view.findViewById(R.id.switcher)).showNext();

		}
	}

	@Override
	public void onLoaderReset(Loader<Pet> loader) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True only for the save item, so other items stay with other handlers.
		boolean retorno = false;

		switch (item.getItemId()) {
		case R.id.menu_save:
			// Nothing is saved before the pet is loaded.
			if (pet != null) {
				saveTask = new SaveTask();
				saveTask.execute();
			}
			retorno = true;
			break;
		default:
			break;
		}

		return retorno;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pet is null while still loading; onActivityCreated then starts the loader again
		// instead of restoring the form.
		outState.putSerializable(KEY_PET, pet);
		outState.putInt(KEY_STATUS, statusSpinner.getSelectedItemPosition());
		outState.putInt(KEY_PET_CATEGORY,
				categorySpinner.getSelectedItemPosition());
		// The breed by id (0 when none), as its list is only rebuilt once the category is selected.
		outState.putInt(KEY_PET_BREED, (int) breedSpinner.getSelectedItemId());
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}

	private void manageBreedSpinner(Context context, int newCategoryId) {
		// The old breed list is removed first, so a category without breeds keeps no breed from
		// the previous one.
		breedSpinner.setAdapter(null);
		breedSpinner.setSelection(0);
		// only dogs, cats and birds have breeds
		if (newCategoryId == PetCategory.CATEGORY_DOG
				|| newCategoryId == PetCategory.CATEGORY_CAT
				|| newCategoryId == PetCategory.CATEGORY_BIRD) {
			PetBreedAdapter spinnerAdapter = getBreedAdapter(context,
					newCategoryId);

			this.breedSpinner.setVisibility(View.VISIBLE);
			this.breedSpinner.setAdapter(spinnerAdapter);
			// A breed id of 0 means no breed, which leaves the "Not defined" entry at position 0
			// selected, as it does before the pet is loaded.
			if (pet != null && pet.petBreedId > 0) {
				// Example: pet.petBreedId 12 in the dog category selects the entry equal to
				// PetBreed(dog, 12); an id of 0 skips this lookup.
				int pos = spinnerAdapter.getPosition(new PetBreed(newCategoryId,
						pet.petBreedId));
				this.breedSpinner.setSelection(pos);
			}
		} else {
			// Other categories have no breed choice, so the spinner is hidden and its adapter
			// stays null.
			this.breedSpinner.setVisibility(View.GONE);
		}
	}

	private PetBreedAdapter getBreedAdapter(Context context, int categoryId) {
		List<PetBreed> listBreeds = new ArrayList<PetBreed>(
				PetBreed.getListByCategory(context, categoryId));
		// Inserting the "Not defined" entry with id 0 at the top makes position 0 mean no breed,
		// which SaveTask saves as breed id 0 with no name.
		listBreeds
				.add(0, new PetBreed(categoryId, 0, getString(R.string.Not_define)));

		PetBreedAdapter spinnerAdapter = new PetBreedAdapter(context,
				android.R.layout.simple_spinner_item, listBreeds);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}

	private void restartLoader() {
		// Discards the previous result and loads the same id again under loader id 0.
		getLoaderManager().restartLoader(0, getArguments(), this);
	}

	private class SaveTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Shown for the whole save; closed in onPostExecute, or in onDestroy if the fragment goes
		 * first.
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
			Exception exception = null;

			Activity activity = getActivity();

			// Category and breed are saved by the adapters' item ids, not by position; the "Not
			// defined" breed yields 0.
			int categoryId = (int) categorySpinner.getSelectedItemId();
			int breedId = (int) breedSpinner.getSelectedItemId();

			// Positions count from 0 and stored values from 1, the inverse of onLoadFinished:
			// position 0 is saved as 1.
			pet.status = statusSpinner.getSelectedItemPosition() + 1;
			pet.petCategoryId = categoryId;
			pet.petCategoryName = PetCategory.getCategoryName(activity,
					pet.petCategoryId);
			pet.petBreedId = breedId;
			// Only a real breed id gets a name; breed id 0 clears the name to null.
			pet.petBreedName = breedId > 0 ? PetBreed.getBreedName(activity,
					pet.petCategoryId, breedId) : null;
			pet.gender = genderSpinner.getSelectedItemPosition() + 1;
			pet.description = moreEdit.getEditableText().toString();

			try {
				String authToken;
				Account account = UserAccountUtils.getAccount(activity);
				AccountManager am = AccountManager.get(activity);

				// Blocks this background thread until the account's token is available; this and
				// any failure of the update request are caught and returned.
				authToken = am.blockingGetAuthToken(account, "br.com.pellevik", false);

				PelleVikWS service = PelleVikWS.getInstance(activity);

				service.reproductionUpdate(authToken, pet);
			} catch (Exception e) {
				exception = e;
			}
			// Null means success; the result is typed Object so onPostExecute can tell the two
			// cases apart with instanceof.
			return exception;
		}

		@Override
		protected void onPostExecute(Object result) {

			dialog.dismiss();

			// A failure shows the exception message in an AlertSupportDialog and keeps the form
			// open for another try.
			if (result instanceof Exception) {

				AlertSupportDialog d = new AlertSupportDialog();
				d.setArguments(((Exception) result).getMessage());
				d.show(getFragmentManager(), "dialog");

			} else {

				// On success the host's list is reloaded, which requires the host to be a
				// UserReproductionActivity.
				ToastHelper.show(getActivity(), R.string.success_saved,
						Toast.LENGTH_LONG);
				((UserReproductionActivity) getActivity()).reloadList();
			}
		}
	}
}
