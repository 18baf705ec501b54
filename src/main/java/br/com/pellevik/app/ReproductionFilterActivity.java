/*
 * Drives the reproduction filter form, which has the same category, breed, date range and order
 * fields as the lost filter plus a gender choice. On creation the values come from the saved
 * instance state during recreation, or from the reproduction filter preferences otherwise, and
 * every subtitle is then refreshed. The gender row opens GenderDialog, whose selection is written
 * back into the activity's gender field and subtitle. onSaveInstanceState and savePreferences
 * store the same six keys, and restoreDefaults resets all six fields without storing them.
 */
package br.com.pellevik.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.dialog.SingleChoiceDialog;
import br.com.pellevik.content.preferences.ReproductionFilterPreferences;

/**
 * Extends the shared filter form with a gender field that is saved and restored under the key
 * "gender", next to the inherited fields.
 */
public class ReproductionFilterActivity extends AbstractFilterActivity {

    /**
     * Assigned in onCreate before any call to showGenderSubtitle, which writes to it.
     */
    private TextView genderSubtitle;

    /**
     * Index into the gender_pet_all_options array, also used as the preselected item in
     * GenderDialog.
     */
    private int gender;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.reproduction_filter);
        this.createViews();
        // Tratamento do microforme gender
        this.genderSubtitle = (TextView) findViewById(R.id.genderSubtitle);
        // Each click creates a new GenderDialog preselected with the current gender and shows it
        // with the tag "gender". The result comes back through GenderDialog.onSelected, not
        // through this listener.
        this.findViewById(R.id.genderLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GenderDialog dialog = new GenderDialog();
                dialog.setArguments(R.string.Gender, R.array.gender_pet_all_options, gender);
                dialog.show(ReproductionFilterActivity.this.getSupportFragmentManager(), "gender");
            }
        });
        // Recupera os valores para popular o formulário. Os dados devem vir via Bundle
        // ou SharedPreferences. Bundle tem prioridade em relação ao SharedPreferences
        if (savedInstanceState == null) {
            // SharedPreferences
            final ReproductionFilterPreferences prefs = ReproductionFilterPreferences.getInstance(this);
            this.category = prefs.getPetCategory();
            this.breed = prefs.getPetBreed();
            this.gender = prefs.getGender();
            this.dateIni = prefs.getDateIni();
            this.dateEnd = prefs.getDateEnd();
            this.order = prefs.getOrder();
        } else {
            // Bundle
            this.category = savedInstanceState.getInt("category");
            this.breed = savedInstanceState.getInt("breed");
            // A missing key reads as 0, which selects the first gender option.
            this.gender = savedInstanceState.getInt("gender");
            this.dateIni = savedInstanceState.getLong("dateIni");
            this.dateEnd = savedInstanceState.getLong("dateEnd");
            this.order = savedInstanceState.getInt("order");
        }
        // Atualiza os subtítulos com os valores
        this.showCategorySubtitle();
        this.showBreedSubtitle();
        this.showGenderSubtitle();
        this.showDateIniSubtitle();
        this.showDateEndSubtitle();
        this.showOrderSubtitle();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("category", this.category);
        outState.putInt("breed", this.breed);
        outState.putInt("gender", this.gender);
        outState.putLong("dateIni", this.dateIni);
        outState.putLong("dateEnd", this.dateEnd);
        outState.putInt("order", this.order);
    }

    @Override
    protected void restoreDefaults() {
        this.category = 0;
        this.breed = 0;
        // Gender 0 is the first entry of the options array, so the reset subtitle shows that
        // entry.
        this.gender = 0;
        this.dateIni = 0l;
        this.dateEnd = 0l;
        this.order = 1;
        this.showCategorySubtitle();
        this.showBreedSubtitle();
        this.showGenderSubtitle();
        this.showDateIniSubtitle();
        this.showDateEndSubtitle();
        this.showOrderSubtitle();
    }

    @Override
    protected void savePreferences() {
        // Obtém as preferências do filtro e grava os valores atuais
        final ReproductionFilterPreferences prefs = ReproductionFilterPreferences.getInstance(this);
        // clear() removes all existing keys first, so only these six values remain after the
        // commit.
        final SharedPreferences.Editor editor = prefs.getEditor().clear();
        editor.putInt("category", this.category);
        editor.putInt("breed", this.breed);
        editor.putInt("gender", this.gender);
        editor.putLong("dateIni", this.dateIni);
        editor.putLong("dateEnd", this.dateEnd);
        editor.putInt("order", this.order);
        // commit is synchronous, so the preferences are written before savePreferences returns.
        editor.commit();
    }

    private void showGenderSubtitle() {
        // gender is used directly as an array index and must lie within the array; for example,
        // with three options only 0, 1 and 2 are valid.
        String subtitle = this.getResources().getStringArray(R.array.gender_pet_all_options)[this.gender];
        this.genderSubtitle.setText(subtitle);
    }

    /**
     * Classe do diálogo que exibe a lista de opções de gêneros para o usuário selecionar.
     * <p>
     */
    public static class GenderDialog extends SingleChoiceDialog {
        /**
         * Writes the chosen index into the host activity's gender field and refreshes its
         * subtitle, so the cast assumes the dialog is shown only from ReproductionFilterActivity.
         * Being static lets the fragment manager recreate the dialog without an enclosing
         * instance.
         */
        @Override
        public void onSelected(DialogInterface dialog, int which) {
            final ReproductionFilterActivity activity = (ReproductionFilterActivity) getActivity();
            activity.gender = which;
            activity.showGenderSubtitle();
            dialog.dismiss();
        }
    }

}
