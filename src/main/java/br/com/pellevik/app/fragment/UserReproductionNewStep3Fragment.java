/*
 * Collects the gender and a required description for the Pet shared by
 * UserReproductionNewActivity. The gender spinner is filled from a string-array resource, and
 * position p maps to pet.gender p + 1. On first creation the fields are filled from the Pet. After
 * the fragment is recreated they come from the Bundle written in onSaveInstanceState, so edits not
 * yet written to the Pet are kept. Next writes to the Pet only when validation passes; Previous
 * goes back without writing anything.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.pellevik.R;
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.content.model.Pet;

public class UserReproductionNewStep3Fragment extends Fragment {

	/**
	 * Bundle keys pairing onSaveInstanceState with the restore branch in onCreateView.
	 */
	private static final String KEY_GENDER = "gender";
	private static final String KEY_MORE = "more";

	// Reproduction
	private Pet pet;

	// Views
	private Spinner genderSpinner;
	private EditText moreEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
		pet = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Activity activity = getActivity();
		View view = inflater.inflate(R.layout.pellevik_new_more, container, false);

		// Create an ArrayAdapter using the layout to populate the spinner
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity, R.array.gender_pet_options,
				android.R.layout.simple_spinner_item);

		// Specify the layout to use when the list of choices appears
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(genderAdapter);

		// Get the reference of description
		moreEdit = (EditText) view.findViewById(R.id.moreEdit);

		// Buttons
		view.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		view.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
				activity.previousStep();
			}
		});

		// Saved state wins over the Pet, because edits made on this screen reach the Pet only
		// after a successful Next.
		if (savedInstanceState != null) {
			// Restore the saved state
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			moreEdit.setText(savedInstanceState.getString(KEY_MORE));
		} else {
			// Set according to the pet properties
			genderSpinner.setSelection(pet.gender - 1);
			moreEdit.setText(pet.description);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		// The text is saved untrimmed, exactly as typed, and restored the same way.
		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}

	/**
	 * Hides the keyboard, checks that the trimmed description is not empty, and only then copies
	 * the gender and description into the shared Pet and advances. On failure the screen stays as
	 * it is and shows the error.
	 */
	private void nextStep() {
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
		Pet pet = activity.pet;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(moreEdit.getWindowToken(), 0);
		boolean error = false;

		// Validate empty fields
		String description = moreEdit.getEditableText().toString().trim();
		// Because the text is trimmed first, a description of only spaces such as "   " fails as
		// empty.
		if (TextUtils.isEmpty(description)) {
			error = true;
			// The error is set on the parent view, so the layout must place moreEdit directly
			// inside a TextInputLayout or this cast throws.
			String errorDescription = getString(R.string.validate_required);
			((TextInputLayout) moreEdit.getParent()).setError(errorDescription);
		}

		// Proceed if no erros
		if (!error) {
			// Set according to the selected option
			pet.gender = genderSpinner.getSelectedItemPosition() + 1;
			// Uses the same trimmed text that was validated above, so the stored description never
			// has leading or trailing spaces.
			pet.description = moreEdit.getEditableText().toString().trim();

			// Go to the next step
			activity.nextStep();
		}
	}
}
