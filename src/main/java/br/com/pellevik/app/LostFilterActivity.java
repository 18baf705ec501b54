/*
 * Drives the lost-pet filter form. After the inherited views are built, the category, breed, date
 * range and order fields are filled, and each subtitle is then refreshed from those fields. On
 * recreation the values come from the saved instance state; otherwise they come from the stored
 * filter preferences. onSaveInstanceState and savePreferences write the same five keys, while
 * restoreDefaults only resets the fields and redraws the form without persisting anything.
 */
package br.com.pellevik.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import br.com.pellevik.R;
import br.com.pellevik.content.preferences.LostFilterPreferences;

/**
 * NOTA: Essa activity utiliza o layout lost_found_filter
 * 
 * <p>
 */
public class LostFilterActivity extends AbstractFilterActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lost_found_filter);
        this.createViews();
        // Recupera os valores para popular o formulário. Os dados devem vir via Bundle
        // ou SharedPreferences. Bundle tem prioridade em relação ao SharedPreferences
        if (savedInstanceState == null) {
            // SharedPreferences
            final LostFilterPreferences prefs = LostFilterPreferences.getInstance(this);
            this.category = prefs.getPetCategory();
            this.breed = prefs.getPetBreed();
            this.dateIni = prefs.getDateIni();
            this.dateEnd = prefs.getDateEnd();
            this.order = prefs.getOrder();
        } else {
            // Bundle
            this.category = savedInstanceState.getInt("category");
            // These keys match the ones written in onSaveInstanceState; a missing key reads as 0.
            this.breed = savedInstanceState.getInt("breed");
            this.dateIni = savedInstanceState.getLong("dateIni");
            this.dateEnd = savedInstanceState.getLong("dateEnd");
            this.order = savedInstanceState.getInt("order");
        }
        // Atualiza os subtítulos com os valores
        this.showCategorySubtitle();
        this.showBreedSubtitle();
        this.showDateIniSubtitle();
        this.showDateEndSubtitle();
        this.showOrderSubtitle();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("category", this.category);
        outState.putInt("breed", this.breed);
        outState.putLong("dateIni", this.dateIni);
        outState.putLong("dateEnd", this.dateEnd);
        outState.putInt("order", this.order);
    }

    @Override
    protected void restoreDefaults() {
        // The reset sets category, breed and both dates to 0 and order to 1. The subtitles are
        // redrawn, but nothing is stored until savePreferences runs.
        this.category = 0;
        this.breed = 0;
        this.dateIni = 0l;
        this.dateEnd = 0l;
        this.order = 1;
        this.showCategorySubtitle();
        this.showBreedSubtitle();
        this.showDateIniSubtitle();
        this.showDateEndSubtitle();
        this.showOrderSubtitle();
    }

    @Override
    protected void savePreferences() {
        // Obtém as preferências do filtro e grava os valores atuais
        final LostFilterPreferences prefs = LostFilterPreferences.getInstance(this);
        // clear() removes every existing key in these preferences before the five current values
        // are written, so no other entry survives a save.
        final SharedPreferences.Editor editor = prefs.getEditor().clear();
        editor.putInt("category", this.category);
        editor.putInt("breed", this.breed);
        editor.putLong("dateIni", this.dateIni);
        editor.putLong("dateEnd", this.dateEnd);
        editor.putInt("order", this.order);
        // commit writes to storage synchronously before returning, so the saved filter is in place
        // once this method ends.
        editor.commit();
    }

}
