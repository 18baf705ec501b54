/*
 * Filter screen for lost and found listings. It holds category, breed, date range and order in the
 * base filter activity's fields. These are loaded from the stored found filter on a fresh start,
 * or from the bundle after recreation, and shown as subtitles. restoreDefaults resets them, and
 * savePreferences writes them back to storage.
 */
package br.com.pellevik.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import br.com.pellevik.R;
import br.com.pellevik.content.preferences.FoundFilterPreferences;

public class FoundFilterActivity extends AbstractFilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lost_found_filter);

        createViews();

        // Storage is read only on a fresh start; a recreated screen keeps the user's unsaved
        // choices from the bundle.
        if (savedInstanceState == null) {

            FoundFilterPreferences preferences =
                    FoundFilterPreferences.getInstance(this);
            category = preferences.getPetCategory();
            breed = preferences.getPetBreed();
            dateIni = preferences.getDateIni();
            dateEnd = preferences.getDateEnd();
            order = preferences.getOrder();
        } else {

            category = savedInstanceState.getInt("category");
            breed = savedInstanceState.getInt("breed");
            dateIni = savedInstanceState.getLong("dateIni");
            dateEnd = savedInstanceState.getLong("dateEnd");
            order = savedInstanceState.getInt("order");
        }

        // All five fields are set before any subtitle is refreshed.
        showCategorySubtitle();
        showBreedSubtitle();
        showDateIniSubtitle();
        showDateEndSubtitle();
        showOrderSubtitle();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("category", category);
        outState.putInt("breed", breed);
        outState.putLong("dateIni", dateIni);
        outState.putLong("dateEnd", dateEnd);
        outState.putInt("order", order);
    }

    @Override
    protected void restoreDefaults() {
        category = 0;
        breed = 0;
        dateIni = 0;
        dateEnd = 0;
        // All criteria go back to 0 except order, which is 1; the subtitles are refreshed to
        // match.
        order = 1;
        showCategorySubtitle();
        showBreedSubtitle();
        showDateIniSubtitle();
        showDateEndSubtitle();
        showOrderSubtitle();
    }

    @Override
    protected void savePreferences() {

        FoundFilterPreferences preferences =
                FoundFilterPreferences.getInstance(this);
        SharedPreferences.Editor editor = preferences.getEditor();
        // Old keys are cleared before the five are written under the same names the bundle uses;
        // commit() writes synchronously.
        editor.clear();
        editor.putInt("category", category);
        editor.putInt("breed", breed);
        editor.putLong("dateIni", dateIni);
        editor.putLong("dateEnd", dateEnd);
        editor.putInt("order", order);
        editor.commit();
    }

}
