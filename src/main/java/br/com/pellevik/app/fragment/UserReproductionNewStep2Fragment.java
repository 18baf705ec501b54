/*
 * Shows the breeds of the pet's category as a list of tappable rows, with a "not defined" row
 * first and a divider above and below every row. Each row stores its breed id as its view tag, and
 * the "not defined" row stores 0. A tap writes the chosen id and name into the Pet shared by
 * UserReproductionNewActivity and moves the wizard on at once, so this step has no next button.
 * Every lifecycle method casts getActivity() to that activity, so the fragment must be hosted by
 * it.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;

import java.util.List;

public class UserReproductionNewStep2Fragment extends Fragment implements OnClickListener {

	/**
	 * The activity's Pet, cached in onCreate. onCreateView reads its petCategoryId to choose which
	 * breeds to list.
	 */
	private Pet pet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
		pet = activity.pet;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Activity activity = getActivity();

		// Retrieve the breeds of the pet category
		List<PetBreed> breeds = PetBreed.getListByCategory(activity, pet.petCategoryId);

		// Main form layout
		View view = inflater.inflate(R.layout.pellevik_new_breed, container, false);

		// Get the default android listPreferredItemHeight value
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's preferred list item height. With resolveRefs true a reference is
		// followed to its final dimension, and getDimension(metrics) then turns it into pixels;
		// for example, 64dp at density 2.0 gives 128 px.
		activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

		// Display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Dinamically create layout params
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) typedValue.getDimension(metrics));
		// The divider height is 1 raw pixel, not 1dp, so it stays a hairline at any density.
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

		// View
		ViewGroup listLayout = (ViewGroup) view.findViewById(R.id.listLayout);

		// Add divider at the beginning
		View divider = inflater.inflate(R.layout.simple_divider, null);
		// This leading divider plus the divider after each row gives 2n + 3 children for n breeds;
		// for example, 4 breeds give 11 children.
		listLayout.addView(divider, dividerParams);

		// Show the Not Defined row
		TextView textView = (TextView) inflater.inflate(R.layout.simple_text_option, null);
		textView.setOnClickListener(this);
		// Tag 0 is the value onClick reads as "no breed". Any breed id of 0 or less would also be
		// read that way.
		textView.setTag(0);
		textView.setText(R.string.Not_define);
		listLayout.addView(textView, textParams);

		// Add divider
		divider = inflater.inflate(R.layout.simple_divider, null);
		listLayout.addView(divider, dividerParams);

		for (PetBreed breed : breeds) {
			// Add the option
			textView = (TextView) inflater.inflate(R.layout.simple_text_option, null);
			textView.setOnClickListener(this);
			textView.setTag(breed.id);
			textView.setText(breed.name);
			listLayout.addView(textView, textParams);

			// Add divider
			divider = inflater.inflate(R.layout.simple_divider, null);
			listLayout.addView(divider, dividerParams);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
		Pet pet = activity.pet;
		// The cast holds because onCreateView tags every row with an Integer.
		Integer breedId = (Integer) v.getTag();

		// Only positive ids count as a real breed. The name is looked up by category and id, not
		// taken from the row text.
		if (breedId > 0) {
			// Set according to the selected option
			pet.petBreedId = breedId;
			pet.petBreedName = PetBreed.getBreedName(activity, pet.petCategoryId, pet.petBreedId);
		} else {
			// No breed defined
			pet.petBreedId = 0;
			// An id of 0 together with a null name marks the pet as having no breed.
			pet.petBreedName = null;
		}

		// Go to the next step
		activity.nextStep();
	}
}
