/*
 * Holds the values of a filter form (category, status, start and end date) in protected fields,
 * and leaves loading defaults and storing results to subclasses through restoreDefaults and
 * savePreferences. createViews must run after the layout is set; it looks up the views and opens a
 * dialog fragment per row. Each nested dialog writes its choice back into the hosting activity
 * through getActivity() and refreshes that row's subtitle. OK validates the dates, saves, sets
 * RESULT_OK and finishes, while cancel and home finish without saving. Each onStart sends an
 * analytics screen view named after the concrete class.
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
import br.com.pellevik.app.dialog.PetCategorySingleChoiceDialog;
import br.com.pellevik.app.dialog.PickerDateDialog;
import br.com.pellevik.app.dialog.SingleChoiceDialog;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class AbstractUserFilterActivity extends AppCompatActivity {

    protected int category;
    /**
     * Index into R.array.status_all_options; showStatusSubtitle reads it directly, so it must stay
     * within that array's bounds.
     */
    protected int status;
    /**
     * Epoch milliseconds, where 0 or less means unset, both for the subtitle and for validadeForm.
     */
    protected long dateIni;
    protected long dateEnd;

    protected TextView categorySubtitle;
    protected TextView statusSubtitle;
    protected TextView dateIniSubtitle;
    protected TextView dateEndSubtitle;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown menu items return false so the framework can still handle them.
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menu_clear:
                // Resetting the fields is up to the subclass.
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
     * The layout must contain every id used here, or findViewById returns null and the listener
     * setup throws. The subtitle methods use the fields assigned here.
     */
    protected void createViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On failed validation nothing is saved and the screen stays open.
                if (validadeForm()) {
                    // Saving happens before finish, so the stored filter exists when the caller
                    // sees RESULT_OK.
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

        statusSubtitle = (TextView) findViewById(R.id.statusSubtitle);
        categorySubtitle = (TextView) findViewById(R.id.categorySubtitle);
        dateIniSubtitle = (TextView) findViewById(R.id.dateIniSubtitle);
        dateEndSubtitle = (TextView) findViewById(R.id.dateEndSubtitle);

        findViewById(R.id.statusLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StatusDialog dialogFragment = new StatusDialog();
                // The status dialog and showStatusSubtitle use the same array, so the picked index
                // maps to the shown label.
                dialogFragment.setArguments(R.string.Status, R.array.status_all_options, status);
                dialogFragment.show(getSupportFragmentManager(), "status");
            }
        });


        findViewById(R.id.categoryLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CategoryDialog dialogFragment = new CategoryDialog();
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

        findViewById(R.id.clearIniButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 0 marks the date unset, and the refresh blanks its subtitle.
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

    /**
     * This form has no breed row, so a category change needs no visibility toggle or breed reset.
     */
    protected void showCategorySubtitle() {
        String categoryName = PetCategory.getCategoryName(this, category);
        categorySubtitle.setText(categoryName);
    }

    protected void showDateEndSubtitle() {
        // A null text empties the TextView; the date is shown with its year and no time.
        String dateSubtitle = dateEnd <= 0 ? null : DateUtils.formatDateTime(this, dateEnd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateEndSubtitle.setText(dateSubtitle);
    }

    protected void showDateIniSubtitle() {
        String dateSubtitle = dateIni <= 0 ? null : DateUtils.formatDateTime(this, dateIni, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateIniSubtitle.setText(dateSubtitle);
    }

    protected void showStatusSubtitle() {
        String[] statusList = getResources().getStringArray(R.array.status_all_options);
        // Throws ArrayIndexOutOfBoundsException if status is outside the array.
        String statusName = statusList[status];
        statusSubtitle.setText(statusName);
    }

    protected abstract void restoreDefaults();

    protected abstract void savePreferences();

    /**
     * Fails only when an end date is set and the start is later. An unset end (0) accepts any
     * start, and equal dates pass.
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
            AbstractUserFilterActivity activity = (AbstractUserFilterActivity) getActivity();
            // Re-picking the current category skips the refresh.
            if (activity.category != id) {
                activity.category = id;
                activity.showCategorySubtitle();
            }
            dialog.dismiss();
        }
    }

    // DatePicker
    public static class DateIniDialog extends PickerDateDialog {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker's zero-based month matches Calendar's. The result is midnight of the
            // picked day in the default time zone.
            Calendar c = new GregorianCalendar(year, month, day);

            AbstractUserFilterActivity activity = (AbstractUserFilterActivity) getActivity();
            activity.dateIni = c.getTimeInMillis();
            activity.showDateIniSubtitle();
        }
    }

    // DatePicker
    public static class DateEndDialog extends PickerDateDialog {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Midnight of the picked day, so the end value marks the start of that day.
            Calendar c = new GregorianCalendar(year, month, day);

            AbstractUserFilterActivity activity = (AbstractUserFilterActivity) getActivity();
            activity.dateEnd = c.getTimeInMillis();
            activity.showDateEndSubtitle();
        }
    }

    public static class StatusDialog extends SingleChoiceDialog {

        @Override
        public void onSelected(DialogInterface dialog, int id) {
            AbstractUserFilterActivity activity = (AbstractUserFilterActivity) getActivity();
            // The picked list index is stored directly as the status.
            activity.status = id;
            activity.showStatusSubtitle();
            dialog.dismiss();
        }
    }
}
