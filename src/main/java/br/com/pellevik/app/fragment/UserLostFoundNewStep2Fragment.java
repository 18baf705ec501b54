/*
 * Builds the breed step at runtime. It loads the breeds for the category picked in step one and
 * adds one tappable row per breed to listLayout, after a leading 'not defined' row. Each row
 * carries its breed id as its tag. onClick reads that tag and either stores the id and looked-up
 * name on the activity's shared pet or clears both, then advances the wizard. Step one must have
 * set petCategoryId before this view is created.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;

import java.util.List;

public class UserLostFoundNewStep2Fragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Read in onCreate; its petCategoryId decides which breeds are listed.
	 */
	private Pet lostFound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		lostFound = activity.pet;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Activity activity = getActivity();

		List<PetBreed> breeds = PetBreed.getListByCategory(activity,
				lostFound.petCategoryId);

		View view = inflater.inflate(R.layout.pellevik_new_breed, container,
				false);

		// parametros da linha do item da lista

		int height;
		// The theme's list item height is resolved to pixels so every row matches the platform
		// list height. For example, a 64dp value on a density-2.0 display gives 128 px.
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, typedValue, true);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = (int) typedValue.getDimension(metrics);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);

		LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);

		ViewGroup listLayout = (ViewGroup) view.findViewById(R.id.listLayout);

		// Rows are inflated without a parent and get their size from params at addView. The
		// resulting order is divider, 'not defined' row, divider, then a row plus a divider per
		// breed, so two breeds give seven children.
		View divider = inflater.inflate(R.layout.simple_divider, null);
		listLayout.addView(divider, paramsDivider);

		TextView textView = (TextView) inflater.inflate(
				R.layout.simple_text_option, null);
		textView.setOnClickListener(this);
		// Tag 0 marks the 'not defined' choice, which onClick turns into a cleared breed.
		textView.setTag(0);
		textView.setText(R.string.Not_define);
		listLayout.addView(textView, params);

		divider = inflater.inflate(R.layout.simple_divider, null);
		listLayout.addView(divider, paramsDivider);

		for (PetBreed breed : breeds) {

			textView = (TextView) inflater.inflate(R.layout.simple_text_option,
					null);
			textView.setOnClickListener(this);
			textView.setTag(breed.id);
			textView.setText(breed.name);
			listLayout.addView(textView, params);

			divider = inflater.inflate(R.layout.simple_divider, null);
			listLayout.addView(divider, paramsDivider);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();
		Pet lostFound = activity.pet;

		Integer breedId = (Integer) v.getTag();

		// Any tag not above zero, not just the 0 row, clears both the breed id and the name.
		if (breedId > 0) {
			lostFound.petBreedId = breedId;
			lostFound.petBreedName = PetBreed.getBreedName(activity,
					lostFound.petCategoryId, lostFound.petBreedId);
		} else {
			lostFound.petBreedId = 0;
			lostFound.petBreedName = null;
		}

		activity.nextStep();
	}
}
