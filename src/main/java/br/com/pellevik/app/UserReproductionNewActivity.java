/*
 * Fills the AbstractNewActivity wizard with six reproduction steps and starts each pet as a
 * reproduction offer with a preset gender.
 */
package br.com.pellevik.app;

import br.com.pellevik.app.fragment.UserReproductionNewStep1Fragment;
import br.com.pellevik.app.fragment.UserReproductionNewStep2Fragment;
import br.com.pellevik.app.fragment.UserReproductionNewStep3Fragment;
import br.com.pellevik.app.fragment.UserReproductionNewStep4Fragment;
import br.com.pellevik.app.fragment.UserReproductionNewStep5Fragment;
import br.com.pellevik.app.fragment.UserReproductionNewStep6Fragment;
import br.com.pellevik.content.model.Pet;

/**
 * Wizard for a new reproduction offer.
 */
public class UserReproductionNewActivity extends AbstractNewActivity {

	public UserReproductionNewActivity() {
		// The order here is the step order. Step 2 is left out for pets whose category has no
		// breeds.
		super(UserReproductionNewStep1Fragment.class, UserReproductionNewStep2Fragment.class,
				UserReproductionNewStep3Fragment.class, UserReproductionNewStep4Fragment.class,
				UserReproductionNewStep5Fragment.class, UserReproductionNewStep6Fragment.class);
	}

	/**
	 * The gender starts at male, because step 3 has no "undefined" option.
	 */
	@Override
	protected Pet newPet() {
		Pet pet = new Pet();
		pet.report = Pet.REPORT_REPRODUCTION;
		// Without this, the pet would keep whatever gender Pet starts with.
		pet.gender = Pet.GENDER_MALE;
		return pet;
	}
}
