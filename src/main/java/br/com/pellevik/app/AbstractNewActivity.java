package br.com.pellevik.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AskUserAccountDialog;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Hosts a new report wizard. The steps are shown one at a time in the same container and share
 * the pet of this activity. Step 2 is always the breed step.
 */
public abstract class AbstractNewActivity extends AppCompatActivity {

	private static final String KEY_PET = "pet";
	private static final String KEY_STEP = "step";

	public Pet pet;

	private final Class<?>[] steps;
	private int step;

	protected AbstractNewActivity(Class<?>... steps) {
		this.steps = steps;
	}

	/**
	 * Returns a new pet for a report of this wizard.
	 */
	protected abstract Pet newPet();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps take the pet in their onCreate, which runs inside super.onCreate on
		// recreation, so the pet must be restored first.
		if (savedInstanceState != null) {
			pet = (Pet) savedInstanceState.getSerializable(KEY_PET);
			step = savedInstanceState.getInt(KEY_STEP);
		} else {
			pet = newPet();
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_content);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// With no account, only the dialog appears and no step is shown.
		if (UserAccountUtils.getAccount(this) == null) {
			AskUserAccountDialog dialog = new AskUserAccountDialog();
			dialog.show(getSupportFragmentManager(), "account");
		} else if (savedInstanceState == null) {
			showStep(1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_PET, pet);
		outState.putInt(KEY_STEP, step);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Back leads to the previous step. The publish step has no way back, so a report can't be
	 * sent twice.
	 */
	@Override
	public void onBackPressed() {
		if (step == steps.length) {
			finish();
		} else {
			previousStep();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void nextStep() {
		int next = step + 1;
		if (next == 2 && !hasBreeds()) {
			next = 3;
		}
		showStep(next);
	}

	public void previousStep() {
		int previous = step - 1;
		if (previous == 2 && !hasBreeds()) {
			previous = 1;
		}
		if (previous < 1) {
			finish();
		} else {
			showStep(previous);
		}
	}

	/**
	 * Starts over with a new pet of the same report.
	 */
	public void newDisclose() {
		pet = newPet();
		showStep(1);
	}

	/**
	 * Only categories 1, 2 and 3 have breeds.
	 */
	private boolean hasBreeds() {
		return PetBreed.getListByCategory(this, pet.petCategoryId) != null;
	}

	private void showStep(int step) {
		this.step = step;
		Fragment fragment = Fragment.instantiate(this, steps[step - 1].getName());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameLayout, fragment).commit();
	}
}
