/*
 * Fills the AbstractNewActivity wizard with seven lost-or-found steps, taking the report kind of
 * each new pet from the starting intent.
 */
package br.com.pellevik.app;

import br.com.pellevik.app.fragment.UserLostFoundNewStep1Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep2Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep3Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep4Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep5Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep6Fragment;
import br.com.pellevik.app.fragment.UserLostFoundNewStep7Fragment;
import br.com.pellevik.content.model.Pet;

/**
 * Wizard for a new lost or found report. The extra "br.com.pellevik.report" tells which: 1 for
 * lost, 2 for found.
 */
public class UserLostFoundNewActivity extends AbstractNewActivity {

	public UserLostFoundNewActivity() {
		// Step 2 is skipped for categories without breeds. On the seventh step, Back finishes the
		// activity.
		super(UserLostFoundNewStep1Fragment.class, UserLostFoundNewStep2Fragment.class,
				UserLostFoundNewStep3Fragment.class, UserLostFoundNewStep4Fragment.class,
				UserLostFoundNewStep5Fragment.class, UserLostFoundNewStep6Fragment.class,
				UserLostFoundNewStep7Fragment.class);
	}

	@Override
	protected Pet newPet() {
		Pet pet = new Pet();
		// Without the extra, the report falls back to lost. newDisclose re-reads the same intent,
		// so a restarted report keeps its kind.
		pet.report = getIntent().getIntExtra("br.com.pellevik.report", Pet.REPORT_LOST);
		return pet;
	}
}
