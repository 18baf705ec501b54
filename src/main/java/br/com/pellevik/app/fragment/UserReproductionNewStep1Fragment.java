/*
 * First step of creating a reproduction record: it shows the pet categories, writes the chosen
 * category id and its name into the Pet held by the host UserReproductionNewActivity, and then
 * moves the host to its next step. The host must be that activity and its pet must already exist,
 * as onClick casts and changes it directly.
 */
package br.com.pellevik.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetCategory;

public class UserReproductionNewStep1Fragment extends Fragment
		implements
			View.OnClickListener {

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public UserReproductionNewStep1Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pellevik_new_pet, container, false);

		((TextView) view.findViewById(R.id.title))
				.setText(R.string.title_new_pet_reproduction);

		// Every option shares onClick, which tells them apart by view id.
		view.findViewById(R.id.dogOption).setOnClickListener(this);
		view.findViewById(R.id.catOption).setOnClickListener(this);
		view.findViewById(R.id.birdOption).setOnClickListener(this);
		view.findViewById(R.id.rabbitOption).setOnClickListener(this);
		view.findViewById(R.id.iguanaOption).setOnClickListener(this);
		view.findViewById(R.id.turtleOption).setOnClickListener(this);
		view.findViewById(R.id.horseOption).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		final UserReproductionNewActivity act = (UserReproductionNewActivity) getActivity();
		Pet pet = act.pet;
		// category ids: 1 dog, 2 cat, 3 bird, 4 rabbit, 5 iguana, 6 turtle, 7 horse
		switch (v.getId()) {
			case R.id.dogOption :
				pet.petCategoryId = PetCategory.CATEGORY_DOG;
				break;
			case R.id.catOption :
				pet.petCategoryId = PetCategory.CATEGORY_CAT;
				break;
			case R.id.birdOption :
				pet.petCategoryId = PetCategory.CATEGORY_BIRD;
				break;
			case R.id.rabbitOption :
				pet.petCategoryId = PetCategory.CATEGORY_RABBIT;
				break;
			case R.id.iguanaOption :
				pet.petCategoryId = PetCategory.CATEGORY_IGUANA;
				break;
			case R.id.turtleOption :
				pet.petCategoryId = PetCategory.CATEGORY_TURTLE;
				break;
			case R.id.horseOption :
				pet.petCategoryId = PetCategory.CATEGORY_HORSE;
				break;
		}
		// The name is looked up from the id just set, so the id and name saved in the pet always
		// agree.
		pet.petCategoryName = PetCategory.getCategoryName(act, pet.petCategoryId);

		// Called only after the pet holds the category, so the next step can read it.
		act.nextStep();

	}
}
