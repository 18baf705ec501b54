/*
 * Edits the reproduction filter, which adds a gender choice to the inherited status, category and
 * date fields of AbstractUserFilterActivity. Tapping the gender row opens GenderDialog; its
 * selection writes straight into this activity's gender field and refreshes that subtitle. Values
 * come from UserReproductionFilterPreferences or the saved Bundle, and savePreferences,
 * onSaveInstanceState and restoreDefaults each handle gender along with the four shared fields.
 */
package br.com.pellevik.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.dialog.SingleChoiceDialog;
import br.com.pellevik.content.preferences.UserReproductionFilterPreferences;

public class UserReproductionFilterActivity extends AbstractUserFilterActivity {

	/**
	 * Index into R.array.gender_pet_all_options; 0, the default, is the first option.
	 */
	private int gender;

	/**
	 * Found after setContentView; showGenderSubtitle needs it to be set before it is called.
	 */
	private TextView genderSubtitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_reproduction_filter);
		createViews();

		// get views
		genderSubtitle = (TextView) findViewById(R.id.genderSubtitle);

		// set list item listener
		findViewById(R.id.genderLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// show dialog
				final GenderDialog dialog = new GenderDialog();
				// The current gender goes to the dialog together with the title and the same
				// option array used for the subtitle.
				dialog.setArguments(R.string.Gender, R.array.gender_pet_all_options, gender);
				dialog.show(getSupportFragmentManager(), "gender");
			}
		});

		// On a fresh start the stored filter is used; after recreation the Bundle keeps changes
		// that are not yet saved, gender included.
		if (savedInstanceState == null) {
			final UserReproductionFilterPreferences prefs = UserReproductionFilterPreferences
					.getInstance(this);

			status = prefs.getStatus();
			category = prefs.getPetCategory();
			gender = prefs.getGender();
			dateIni = prefs.getDateIni();
			dateEnd = prefs.getDateEnd();
		} else {
			status = savedInstanceState.getInt("status");
			category = savedInstanceState.getInt("category");
			gender = savedInstanceState.getInt("gender");
			dateIni = savedInstanceState.getLong("dateIni");
			dateEnd = savedInstanceState.getLong("dateEnd");
		}

		showStatusSubtitle();
		showCategorySubtitle();
		showGenderSubtitle();
		showDateIniSubtitle();
		showDateEndSubtitle();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("status", status);
		outState.putInt("category", category);
		// Gender must be saved under the same key that onCreate reads, or it comes back as 0.
		outState.putInt("gender", gender);
		outState.putLong("dateIni", dateIni);
		outState.putLong("dateEnd", dateEnd);
	}

	@Override
	protected void restoreDefaults() {
		status = 0;
		category = 0;
		// Zeroing gender selects the first option, so the subtitle shows that entry after the
		// reset.
		gender = 0;
		dateIni = 0;
		dateEnd = 0;

		showStatusSubtitle();
		showCategorySubtitle();
		showGenderSubtitle();
		showDateIniSubtitle();
		showDateEndSubtitle();
	}

	@Override
	protected void savePreferences() {
		final UserReproductionFilterPreferences prefs = UserReproductionFilterPreferences
				.getInstance(this);
		// clear() removes every existing key in the preferences behind this editor, so the five
		// values written here become the whole stored filter once commit writes it synchronously.
		final SharedPreferences.Editor editor = prefs.getEditor().clear();

		editor.putInt("status", status);
		editor.putInt("category", category);
		editor.putInt("gender", gender);
		editor.putLong("dateIni", dateIni);
		editor.putLong("dateEnd", dateEnd);

		editor.commit();
	}

	private void showGenderSubtitle() {
		// gender is used directly as an index, so it must lie within the array; for example, 0
		// shows the first option.
		final String subtitle = getResources().getStringArray(R.array.gender_pet_all_options)[gender];

		genderSubtitle.setText(subtitle);
	}

	/**
	 * Static and nested, so the framework can recreate the dialog after a configuration change; it
	 * reaches the activity through getActivity() instead of holding a reference.
	 */
	public static class GenderDialog extends SingleChoiceDialog {

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			// The cast assumes the dialog was shown by this activity; which, the index of the
			// chosen option, is stored as gender unchanged.
			final UserReproductionFilterActivity activity = (UserReproductionFilterActivity) getActivity();
			activity.gender = which;
			activity.showGenderSubtitle();

			dialog.dismiss();
		}
	}
}
