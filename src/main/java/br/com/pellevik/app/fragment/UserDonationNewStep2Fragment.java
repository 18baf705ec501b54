/*
 * Builds a tappable list of breeds for the pet's category and records the chosen breed on the pet
 * that UserDonationNewActivity holds. onCreate takes the activity's pet. onCreateView inflates one
 * text row per option, with one-pixel dividers between rows, and tags each row with the breed id
 * that onClick reads back. A tap writes the choice to the pet and advances the wizard at once, so
 * this step needs no next button.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;

import java.util.List;

public class UserDonationNewStep2Fragment extends Fragment implements OnClickListener {
	
	/**
	 * This is the same Pet reference the activity holds, so what this step writes is visible to
	 * the other steps through the activity.
	 */
	private Pet pet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		pet = activity.pet;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final Activity activity = getActivity();
		List<PetBreed> petBreeds = PetBreed.getListByCategory(activity, pet.petCategoryId);
		
		View rootView = inflater.inflate(R.layout.pellevik_new_breed, container, false);
		
		// Row height follows the theme's preferred list item height, converted to pixels with the
		// display metrics, so rows match standard list rows at any density.
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)typedValue.getDimension(metrics));
		LayoutParams divParams = new 	LayoutParams(LayoutParams.MATCH_PARENT, 1);
		
		ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.listLayout);
		
		View divider = inflater.inflate(R.layout.simple_divider, null);
		layout.addView(divider, divParams);
		
		// The first row always means "not defined" and carries tag 0, which onClick treats as no
		// breed.
		TextView textView, opButton = (TextView) inflater.inflate(R.layout.simple_text_option, null);
		opButton.setOnClickListener(this);
		opButton.setTag(Integer.valueOf(0));
		opButton.setText(R.string.Not_define);
		layout.addView(opButton, params);
		
		divider = inflater.inflate(R.layout.simple_divider, null);
		layout.addView(divider, divParams);
		
		for (PetBreed petBreed: petBreeds) {
			textView = (TextView) inflater.inflate(R.layout.simple_text_option, null);
			textView.setOnClickListener(this);
			textView.setTag(Integer.valueOf(petBreed.id));
			textView.setText(petBreed.name);
			layout.addView(textView, params);
			
			divider = inflater.inflate(R.layout.simple_divider, null);
			layout.addView(divider, divParams);
		}
		
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		Pet pet = activity.pet;
		
		Integer id = (Integer) v.getTag();
		
		// Tag 0 clears both the breed id and the name. A positive tag stores the id and looks up
		// its display name within the pet's category.
		if (id > 0) {
			pet.petBreedId = id;
			pet.petBreedName = PetBreed.getBreedName(activity, pet.petCategoryId, pet.petBreedId);
		} else {
			pet.petBreedId = 0;
			pet.petBreedName = null;
		}
		
    	activity.nextStep();
	}
}
