/*
 * Holds the values of a filter form (category, breed, start and end date, sort order) in protected
 * fields, and leaves loading defaults and storing results to subclasses through restoreDefaults
 * and savePreferences. A subclass must call createViews after its layout is set, because that
 * method looks up every view and wires each row to a dialog fragment. The nested dialogs write the
 * picked value straight into the hosting activity's fields through getActivity() and then refresh
 * the matching subtitle. OK runs validadeForm, then savePreferences, RESULT_OK and finish, while
 * cancel and the home button close the screen without saving.
 */
package br.com.pellevik.app;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.dialog.PetBreedSingleChoiceDialog;
import br.com.pellevik.app.dialog.PetCategorySingleChoiceDialog;
import br.com.pellevik.app.dialog.PickerDateDialog;
import br.com.pellevik.app.dialog.SingleChoiceDialog;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class AbstractFilterActivity extends AppCompatActivity {

    /**
     * Category id, compared with the PetCategory constants; changing it through CategoryDialog
     * also resets breed to 0.
     */
    protected int category;
    /**
     * Breed id within the current category; showCategorySubtitle forces it to 0 for categories
     * without breeds.
     */
    protected int breed;
    /**
     * Dates are epoch milliseconds, and 0 or less means unset: the subtitle stays blank and
     * validadeForm ignores an unset end date.
     */
    protected long dateIni;
    protected long dateEnd;
    /**
     * Index into R.array.list_order; showOrderSubtitle reads it directly, so it must stay within
     * that array's bounds.
     */
    protected int order;

    protected TextView categorySubtitle;
    protected TextView breedSubtitle;
    protected TextView dateIniSubtitle;
    protected TextView dateEndSubtitle;
    protected TextView orderSubtitle;
    protected View breedLayout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown items lets the framework keep handling them.
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menu_clear:
                // The subclass resets the fields; refreshing the subtitles is up to its
                // implementation.
                restoreDefaults();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Get tracker.
        Tracker t = ((PelleVikApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName(getClass().getName());
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Every id looked up here must exist in the subclass layout, or findViewById returns null and
     * the calls below throw. The show*Subtitle methods depend on the fields assigned here, so they
     * must run after this.
     */
    protected void createViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On failed validation nothing is saved and the screen stays open so the dates can
                // be fixed.
                if (validadeForm()) {
                    // Preferences are written before finish, so the stored filter already exists
                    // when the caller receives RESULT_OK.
                    savePreferences();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        categorySubtitle = (TextView) findViewById(R.id.categorySubtitle);
        breedSubtitle = (TextView) findViewById(R.id.breedSubtitle);
        dateIniSubtitle = (TextView) findViewById(R.id.dateIniSubtitle);
        dateEndSubtitle = (TextView) findViewById(R.id.dateEndSubtitle);
        orderSubtitle = (TextView) findViewById(R.id.orderSubtitle);

        findViewById(R.id.categoryLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CategoryDialog dialogFragment = new CategoryDialog();
                // The current category is passed in so the dialog opens with it checked.
                dialogFragment.setArguments(R.string.Pet, category);
                dialogFragment.show(getSupportFragmentManager(), "category");
            }
        });

        findViewById(R.id.dateIniLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateIniDialog dialogFragment = new DateIniDialog();
                dialogFragment.setArguments(R.string.Date_from, dateIni);
                dialogFragment.show(getSupportFragmentManager(), "dateIni");
            }
        });

        findViewById(R.id.dateEndLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateEndDialog dialogFragment = new DateEndDialog();
                dialogFragment.setArguments(R.string.Date_until, dateEnd);
                dialogFragment.show(getSupportFragmentManager(), "dateEnd");
            }
        });

        findViewById(R.id.orderLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OrderDialog dialogFragment = new OrderDialog();
                // Uses the same array as showOrderSubtitle, so the picked index and the displayed
                // label line up.
                dialogFragment.setArguments(R.string.Order, R.array.list_order, order);
                dialogFragment.show(getSupportFragmentManager(), "order");
            }
        });

        breedLayout = findViewById(R.id.breedLayout);
        breedLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BreedDialog dialogFragment = new BreedDialog();
                // The checked position is the breed's index in the category's list plus one. If
                // the breed is not in the list, indexOf returns -1 and the position becomes 0. For
                // example, a breed at index 2 opens with position 3 checked.
                dialogFragment.setArguments(R.string.Breed, category, PetBreed.getListByCategory(AbstractFilterActivity.this, category).indexOf(new PetBreed(category, breed)) + 1);
                dialogFragment.show(getSupportFragmentManager(), "breed");
            }
        });

        findViewById(R.id.clearIniButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting to 0 marks the date as unset, and the refresh blanks its subtitle.
                dateIni = 0;
                showDateIniSubtitle();
            }
        });

        findViewById(R.id.clearEndButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateEnd = 0;
                showDateEndSubtitle();
            }
        });
    }

    protected void showBreedSubtitle() {
        String breedName = PetBreed.getBreedName(this, category, breed);
        breedSubtitle.setText(breedName);
    }

    protected void showCategorySubtitle() {
        String categoryName = PetCategory.getCategoryName(this, category);
        categorySubtitle.setText(categoryName);

        // Only categories 1, 2 and 3 have breeds
        if (category == PetCategory.CATEGORY_DOG || category == PetCategory.CATEGORY_CAT || category == PetCategory.CATEGORY_BIRD) {
            breedLayout.setVisibility(View.VISIBLE);
        } else {
            // Clearing breed when the row is hidden keeps a breed from an earlier category from
            // being saved with a category that has none.
            breedLayout.setVisibility(View.GONE);
            breed = 0;
        }
    }

    protected void showDateEndSubtitle() {
        // A null text empties the TextView. The flags show the date with its year and no time.
        String dateSubtitle = dateEnd <= 0 ? null : DateUtils.formatDateTime(this, dateEnd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateEndSubtitle.setText(dateSubtitle);
    }

    protected void showDateIniSubtitle() {
        String dateSubtitle = dateIni <= 0 ? null : DateUtils.formatDateTime(this, dateIni, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateIniSubtitle.setText(dateSubtitle);
    }

    protected void showOrderSubtitle() {
        String[] orderList = getResources().getStringArray(R.array.list_order);
        // Throws ArrayIndexOutOfBoundsException if order is negative or past the end of
        // list_order.
        String orderName = orderList[order];
        orderSubtitle.setText(orderName);
    }

    protected abstract void restoreDefaults();

    protected abstract void savePreferences();

    /**
     * Rejects the form only when an end date is set and the start is later. For example, a start
     * of 10 March with an end of 5 March shows the toast and returns false, while a start of 10
     * March with end 0 returns true. Equal dates pass.
     */
    protected boolean validadeForm() {

        boolean valid = false;
        if (dateEnd > 0 && dateIni > dateEnd) {
            ToastHelper.show(this, R.string.validate_date_inverted, Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }

        return valid;
    }

    // Categories Dialog
    public static class CategoryDialog extends PetCategorySingleChoiceDialog {

        @Override
        public void onSelected(DialogInterface dialog, int id) {
            // The cast assumes the dialog was shown from a subclass of this activity.
            AbstractFilterActivity activity = (AbstractFilterActivity) getActivity();
            // Re-picking the same category keeps the current breed.
            if (activity.category != id) {
                activity.category = id;
                // Breed ids belong to a category, so the old breed is dropped;
                // showCategorySubtitle then shows or hides the breed row for the new category.
                activity.breed = 0;
                activity.showCategorySubtitle();
                activity.showBreedSubtitle();
            }
            dialog.dismiss();
        }
    }

    // Breed Dialog
    public static class BreedDialog extends PetBreedSingleChoiceDialog {

        @Override
        public void onSelected(DialogInterface dialog, int id) {
            AbstractFilterActivity activity = (AbstractFilterActivity) getActivity();
            activity.breed = id;
            activity.showBreedSubtitle();
            dialog.dismiss();
        }
    }

    // DatePicker
    public static class DateIniDialog extends PickerDateDialog {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months are zero-based like Calendar's, so they pass through unchanged.
            // The result is midnight of the picked day in the default time zone.
            Calendar c = new GregorianCalendar(year, month, day);

            AbstractFilterActivity activity = (AbstractFilterActivity) getActivity();
            activity.dateIni = c.getTimeInMillis();
            activity.showDateIniSubtitle();
        }
    }

    // DatePicker
    public static class DateEndDialog extends PickerDateDialog {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Midnight of the picked day, so the stored end value is the start of that day.
            Calendar c = new GregorianCalendar(year, month, day);

            AbstractFilterActivity activity = (AbstractFilterActivity) getActivity();
            activity.dateEnd = c.getTimeInMillis();
            activity.showDateEndSubtitle();
        }
    }

    public static class OrderDialog extends SingleChoiceDialog {

        @Override
        public void onSelected(DialogInterface dialog, int id) {
            AbstractFilterActivity activity = (AbstractFilterActivity) getActivity();
            // The picked list index becomes the order directly, matching the array passed in
            // createViews.
            activity.order = id;
            activity.showOrderSubtitle();
            dialog.dismiss();
        }
    }
}
