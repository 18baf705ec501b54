/*
 * Fills the AbstractNewActivity wizard with six donation steps and starts every new pet as a
 * donation report.
 */
package br.com.pellevik.app;

import br.com.pellevik.app.fragment.UserDonationNewStep1Fragment;
import br.com.pellevik.app.fragment.UserDonationNewStep2Fragment;
import br.com.pellevik.app.fragment.UserDonationNewStep3Fragment;
import br.com.pellevik.app.fragment.UserDonationNewStep4Fragment;
import br.com.pellevik.app.fragment.UserDonationNewStep5Fragment;
import br.com.pellevik.app.fragment.UserDonationNewStep6Fragment;
import br.com.pellevik.content.model.Pet;

/**
 * Wizard for a new report of a pet for donation.
 */
public class UserDonationNewActivity extends AbstractNewActivity {

	public UserDonationNewActivity() {
		// Steps 1 to 6 run in this order. The second is skipped when the pet's category has no
		// breeds, and Back on the sixth finishes the activity.
		super(UserDonationNewStep1Fragment.class, UserDonationNewStep2Fragment.class,
				UserDonationNewStep3Fragment.class, UserDonationNewStep4Fragment.class,
				UserDonationNewStep5Fragment.class, UserDonationNewStep6Fragment.class);
	}

	@Override
	protected Pet newPet() {
		Pet pet = new Pet();
		// newDisclose calls this again, so a restarted report stays a donation.
		pet.report = Pet.REPORT_DONATION;
		return pet;
	}
}
