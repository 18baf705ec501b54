/*
 * Second form step that collects the pet's gender and a required free-text description, then
 * writes them into the activity's shared pet. onCreateView fills the widgets from the saved bundle
 * after recreation, or from the pet otherwise. onSaveInstanceState keeps input that has not been
 * submitted. nextStep validates the input before copying it and advancing, while the previous
 * button goes back without saving anything.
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
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.content.model.Pet;

public class UserDonationNewStep3Fragment extends Fragment {

	/**
	 * Bundle keys for the spinner position and the text that have not been submitted yet, written
	 * in onSaveInstanceState and read in onCreateView.
	 */
	private static final String KEY_GENDER = "gender";
	private static final String KEY_MORE = "more";
	
	private Spinner genderSpinner;
	private EditText moreEdit;
	
	private Pet pet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		pet = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Activity activity = getActivity();
		View rootView = inflater.inflate(R.layout.pellevik_new_more, container, false);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				R.array.gender_pet_select_options, 
				android.R.layout.simple_spinner_item);
		
		adapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		genderSpinner = (Spinner) rootView.findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(adapter);
		
		moreEdit = (EditText) rootView.findViewById(R.id.moreEdit);
		
		rootView.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		
		rootView.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
				activity.previousStep();
			}
		});
		
		if (savedInstanceState != null) {
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			moreEdit.setText(savedInstanceState.getString(KEY_MORE));
		} else {
			// pet.gender is stored as a spinner position, so it is an index into
			// gender_pet_select_options and must stay within that array's range.
			genderSpinner.setSelection(pet.gender);
			moreEdit.setText(pet.description);
		}
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
	}
	
	private void nextStep() {
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		Pet pet = activity.pet;
		
		// The keyboard is hidden first, whether or not validation then passes.
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(moreEdit.getWindowToken(), 0);
		
		String description = moreEdit.getEditableText().toString().trim();
		
		// A description of only spaces counts as empty after trim. For example, "   " shows the
		// required error and leaves the pet unchanged.
		if (TextUtils.isEmpty(description)) {
			String error = getString(R.string.validate_required);
			// The error is set on the edit's parent, so the layout must keep moreEdit as a direct
			// child of a TextInputLayout or this cast fails.
			TextInputLayout layout = (TextInputLayout) moreEdit.getParent();
			layout.setError(error);
		} else {
			pet.gender = genderSpinner.getSelectedItemPosition();
			pet.description = moreEdit.getEditableText().toString().trim();
			
			activity.nextStep();
		}
	}
}
