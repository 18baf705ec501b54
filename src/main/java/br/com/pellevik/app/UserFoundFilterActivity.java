/*
 * Edits the found-pet filter (status, pet category, start and end date), using the inherited
 * fields and subtitle helpers of AbstractUserFilterActivity and the layout it shares with the
 * lost-pet filter. The values come from UserFoundFilterPreferences on a fresh start or from the
 * Bundle after recreation. savePreferences replaces the stored set with the current one.
 */
package br.com.pellevik.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import br.com.pellevik.R;
import br.com.pellevik.content.preferences.UserFoundFilterPreferences;

public class UserFoundFilterActivity extends AbstractUserFilterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_lost_found_filter);
		createViews();

		// With no saved state the persisted filter applies; after rotation the Bundle keeps
		// changes the user has not yet saved.
		if (savedInstanceState == null) {
			final UserFoundFilterPreferences prefs = UserFoundFilterPreferences.getInstance(this);

			status = prefs.getStatus();
			category = prefs.getPetCategory();
			dateIni = prefs.getDateIni();
			dateEnd = prefs.getDateEnd();
		} else {
			status = savedInstanceState.getInt("status");
			category = savedInstanceState.getInt("category");
			dateIni = savedInstanceState.getLong("dateIni");
			dateEnd = savedInstanceState.getLong("dateEnd");
		}

		showStatusSubtitle();
		showCategorySubtitle();
		showDateIniSubtitle();
		showDateEndSubtitle();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Must use the same keys as onCreate; an absent key would read back as 0.
		outState.putInt("status", status);
		outState.putInt("category", category);
		outState.putLong("dateIni", dateIni);
		outState.putLong("dateEnd", dateEnd);
	}

	@Override
	protected void restoreDefaults() {
		// Resets every field to 0 and redraws the subtitles so they match the cleared state.
		status = 0;
		category = 0;
		dateIni = 0;
		dateEnd = 0;

		showStatusSubtitle();
		showCategorySubtitle();
		showDateIniSubtitle();
		showDateEndSubtitle();
	}

	@Override
	protected void savePreferences() {
		final UserFoundFilterPreferences prefs = UserFoundFilterPreferences.getInstance(this);
		// clear() wipes every existing key in the preferences behind this editor before the new
		// values go in; commit then writes the set synchronously.
		final SharedPreferences.Editor editor = prefs.getEditor().clear();

		editor.putInt("status", status);
		editor.putInt("category", category);
		editor.putLong("dateIni", dateIni);
		editor.putLong("dateEnd", dateEnd);

		editor.commit();
	}

}
