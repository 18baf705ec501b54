/*
 * Collects the pet's gender and a required free-text description in the fourth step of the report
 * wizard. The view is filled from saved instance state when the fragment is recreated, and from
 * the activity's shared pet otherwise. Next validates the description and only then writes both
 * values to the pet and advances. Previous goes back without storing anything.
 */
package br.com.pellevik.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.model.Pet;

public class UserLostFoundNewStep4Fragment extends Fragment {

	/**
	 * Bundle keys for the spinner position and the unconfirmed description text.
	 */
	private static final String KEY_GENDER = "gender";
	private static final String KEY_MORE = "more";

	private Pet lostFound;

	private Spinner genderSpinner;
	private EditText moreEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		lostFound = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();

		View view = inflater.inflate(R.layout.pellevik_new_more, container,
				false);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				activity, R.array.gender_pet_select_options,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(adapter);

		moreEdit = (EditText) view.findViewById(R.id.moreEdit);

		view.findViewById(R.id.nextButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextStep();
					}
				});

		view.findViewById(R.id.previousButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((UserLostFoundNewActivity) getActivity())
								.previousStep();
					}
				});

		if (savedInstanceState != null) {
			// Saved state takes priority over the pet, so edits not yet confirmed with Next
			// survive recreation.
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));

			moreEdit.setText(savedInstanceState.getString(KEY_MORE));
		} else {
			// The pet's gender is used directly as a spinner position, so its values must line up
			// with the order of gender_pet_select_options.
			genderSpinner.setSelection(lostFound.gender);

			moreEdit.setText(lostFound.description);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());

		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}

	private void nextStep() {
		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();
		Pet lostFound = activity.pet;

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden on every Next tap, whether or not validation passes.
		imm.hideSoftInputFromWindow(moreEdit.getWindowToken(), 0);

		String text = moreEdit.getEditableText().toString().trim();

		// Trimming first means a description of only spaces counts as empty and is rejected.
		if (TextUtils.isEmpty(text)) {
			String error = getString(R.string.validate_required);
			// The error goes on the field's direct parent, so the layout must wrap moreEdit in a
			// TextInputLayout or this cast fails.
			TextInputLayout textInputLayout = (TextInputLayout) moreEdit.getParent();
			textInputLayout.setError(error);
		} else {
			lostFound.gender = genderSpinner.getSelectedItemPosition();
			// Stored trimmed, so '  black cat ' becomes 'black cat'.
			lostFound.description = moreEdit.getEditableText().toString().trim();

			activity.nextStep();
		}
	}
}
