/*
 * First step of a new donation: each of seven option views sets the category id and name on the
 * pet held by the hosting UserDonationNewActivity, then advances with nextStep. The host must be
 * that activity, as the cast in onClick requires.
 */
package br.com.pellevik.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetCategory;

public class UserDonationNewStep1Fragment extends Fragment implements View.OnClickListener
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.pellevik_new_pet, container, false);

    ((TextView)view.findViewById(R.id.title)).setText(R.string.title_new_pet_donation);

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
  public void onClick(View v)
  {
    UserDonationNewActivity act = (UserDonationNewActivity)getActivity();
    
    Pet pet = act.pet;
    
    // The listener is set on these seven views alone, so each click matches one case.
    switch(v.getId())
    {
      case R.id.dogOption:
        pet.petCategoryId = PetCategory.CATEGORY_DOG;
        break;

      case R.id.catOption:
        pet.petCategoryId = PetCategory.CATEGORY_CAT;
        break;
        
      case R.id.birdOption:
        pet.petCategoryId = PetCategory.CATEGORY_BIRD;
        break;
        
      case R.id.rabbitOption:
        pet.petCategoryId = PetCategory.CATEGORY_RABBIT;
        break;
        
      case R.id.iguanaOption:
        pet.petCategoryId = PetCategory.CATEGORY_IGUANA;
        break;
        
      case R.id.turtleOption:
        pet.petCategoryId = PetCategory.CATEGORY_TURTLE;
        break;
        
      case R.id.horseOption:
        pet.petCategoryId = PetCategory.CATEGORY_HORSE;
        break;
    }

    // The name is looked up from the id set above, for every option.
    pet.petCategoryName = PetCategory.getCategoryName(act, pet.petCategoryId);
    
    // Runs after the pet holds the category, so the next step sees it.
    act.nextStep();
  }
}
