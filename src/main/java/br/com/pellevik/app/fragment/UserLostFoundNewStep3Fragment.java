/*
 * Third step of the lost-or-found wizard: the user must pick a date before going on. The date is
 * kept in millis, with 0 meaning unset. It is restored from saved state or from the shared pet,
 * shown after each pick, and written to the pet only when the next button passes the check.
 */
package br.com.pellevik.app.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.model.Pet;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Third wizard step. It collects the required date when the pet was lost or found.
 */
public class UserLostFoundNewStep3Fragment extends Fragment implements
		DatePickerDialog.OnDateSetListener {

	private static final String KEY_DATE = "date";

	/**
	 * The same Pet object the activity holds, so the other steps see what this one writes.
	 */
	private Pet lostFound;

	private EditText dateEdit;
	/**
	 * Milliseconds since the epoch.
	 */
	private long date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		// Taken in onCreate because the activity restores its pet before super.onCreate, where
		// this runs again on recreation.
		lostFound = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pellevik_new_when, container,
				false);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(lostFound.report == Pet.REPORT_FOUND ? R.string.title_new_when_found
				: R.string.title_new_when_lost);

		dateEdit = (EditText) view.findViewById(R.id.dateEdit);
		dateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});

		view.findViewById(R.id.nextButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextStep();
					}
				});

		view.findViewById(R.id.previousButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((UserLostFoundNewActivity) getActivity())
								.previousStep();
					}
				});

		// A date of 0 means not set.
		if (savedInstanceState != null) {
			// After rotation the saved value wins, so a date picked but not yet confirmed with
			// next survives.
			date = savedInstanceState.getLong(KEY_DATE);
		} else if (lostFound.lostFoundDate != null) {
			date = lostFound.lostFoundDate.getTime();
		}
		// Leaves the field empty while no date is set.
		showDate();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(KEY_DATE, date);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Local midnight of the picked day, with a zero-based month: (2025, 2, 14) is 14 March.
		Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		this.date = cal.getTimeInMillis();
		showDate();
	}

	private void openDatePicker() {
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today while no date is set.
		if (date > 0) {
			calendar.setTimeInMillis(date);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				year, month, day);
		dialog.show();
	}

	private void showDate() {
		if (date > 0) {
			// For example, a date in March shows as the localized day, month and year, with no
			// time of day.
			String formatedDate = DateUtils.formatDateTime(getActivity(), date,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			dateEdit.setText(formatedDate);
		}
	}

	private void nextStep() {
		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		// 0 is the only value treated as missing.
		if (date == 0) {
			String error = getString(R.string.validate_required);
			// The edit text's direct parent must be a TextInputLayout, or this cast throws.
			TextInputLayout textInputLayout = (TextInputLayout) dateEdit.getParent();
			textInputLayout.setError(error);
		} else {
			// The pet gets the date only here. The previous button leaves the pet's lostFoundDate
			// as it was.
			activity.pet.lostFoundDate = new Date(date);

			activity.nextStep();
		}
	}
}
