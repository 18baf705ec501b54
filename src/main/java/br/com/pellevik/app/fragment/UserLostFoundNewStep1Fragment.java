/*
 * Shows the first step of the new lost-or-found report: a title chosen from the report type, and
 * seven animal options. Tapping an option writes the matching category id and its name into the
 * activity's shared pet, then asks the activity to advance. The pet is read from the hosting
 * activity, so this fragment must be attached to a UserLostFoundNewActivity whose pet is set
 * before onCreate.
 */
package br.com.pellevik.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetCategory;

public class UserLostFoundNewStep1Fragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Captured once in onCreate and used only to pick the title. onClick reads activity.pet again
	 * into a local of the same name.
	 */
	private Pet lostFound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		lostFound = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pellevik_new_pet, container, false);

		TextView title = (TextView) view.findViewById(R.id.title);
		// Only REPORT_FOUND gives the found title; any other report value falls back to the lost
		// title.
		title.setText(lostFound.report == Pet.REPORT_FOUND ? R.string.title_new_pet_found
				: R.string.title_new_pet_lost);

		// All seven options share this fragment as their listener, and onClick tells them apart by
		// view id.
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
		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();
		Pet lostFound = activity.pet;

		switch (v.getId()) {
		case R.id.dogOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_DOG;
			break;
		case R.id.catOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_CAT;
			break;
		case R.id.birdOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_BIRD;
			break;
		case R.id.rabbitOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_RABBIT;
			break;
		case R.id.iguanaOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_IGUANA;
			break;
		case R.id.turtleOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_TURTLE;
			break;
		case R.id.horseOption:
			lostFound.petCategoryId = PetCategory.CATEGORY_HORSE;
			break;
		}

		// The name is derived after the switch, so it matches whichever id was just set.
		lostFound.petCategoryName = PetCategory.getCategoryName(activity,
				lostFound.petCategoryId);

		activity.nextStep();
	}
}
