/*
 * Serializable pet report that carries report type, status, location, animal and picture data,
 * plus helpers that turn those fields into display text. The report and status codes are the
 * constants declared here. getReportSummary reads report, lostFoundDate and gender, and
 * setStatusName writes a label and a color into a TextView supplied by the caller. Helpers that
 * need resources take an Android Context or view from the caller instead of holding one.
 */
package br.com.pellevik.content.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.TextView;

import br.com.pellevik.R;

import java.io.File;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Pet implements Serializable {

	public static final int STATUS_ON_GOING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_QUIT = 3;
	
	public static final int REPORT_LOST = 1; 
	public static final int REPORT_FOUND = 2;
	public static final int REPORT_DONATION = 3;
	public static final int REPORT_REPRODUCTION = 5;
	
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	private static final long serialVersionUID = -669583803316104658L;

	public int id;
	public int status;
	public int userId;
	public String contactPhone;
	public Date lostFoundDate;
	public String description;
	
	// Address
	public String neighborhood;
	public String city;
	public String state;
	public int geoAddressId;

	public String address;
	public double latitude;
	public double longitude;
	
	public Timestamp createdDate;
	public int report;
	
	// Animal
	public int petCategoryId;
	public String petCategoryName;
	public int petBreedId;
	public String petBreedName;
	public int gender;

	// Files
	public ArrayList<File> files;
	public String thumbUrl;
	public String url;
	public String[] pictures;
	
	/**
	 * Builds "neighborhood, city - state" and drops the neighborhood part or the state part when
	 * it is empty; neighborhood A, city B and state C give "A, B - C", and no neighborhood gives
	 * "B - C".
	 */
	public String getFormattedAddress() {
		StringBuilder address = new StringBuilder();
		if (!TextUtils.isEmpty(neighborhood)) {
			address.append(neighborhood);
			address.append(", ");
		}
		address.append(city);
		if (!TextUtils.isEmpty(state)) {
			address.append(" - ");
			address.append(state);
		}
		return address.toString();
	}

	/**
	 * Category name, followed by a space and the breed name only when the breed name is non-empty.
	 */
	public String getPetTitle() {
		String name = petCategoryName;
		if (!TextUtils.isEmpty(petBreedName)) {
			name += " " + petBreedName;
		}
		return name;
	}
	
	/**
	 * Lost and found reports format lostFoundDate with the device's date format; any report value
	 * outside the four cases returns null.
	 */
	public String getReportSummary(Context context) {
		String summary = null;
		
		switch(report) {
		case Pet.REPORT_LOST:
			String date = DateFormat.getDateFormat(context).format(lostFoundDate);
			summary = context.getString(R.string.Lost_on, date);
			break;
		case Pet.REPORT_FOUND:
			date = DateFormat.getDateFormat(context).format(lostFoundDate);
			summary = context.getString(R.string.Found_on, date);
			break;
		case Pet.REPORT_DONATION:
			summary = context.getString(R.string.For_donation);
			break;
		case Pet.REPORT_REPRODUCTION:
			String gender;
			// Any gender other than GENDER_MALE, including an unset 0, gets the female text.
			if (this.gender == Pet.GENDER_MALE) {
				gender = context.getString(R.string.Male_pet);
			} else {
				gender = context.getString(R.string.Female_pet);
			}
			summary = gender + " " + context.getString(R.string.for_reproduction);
			break;
		}
		return summary;
	}
	
	/**
	 * A status outside the three constants leaves the TextView's text and color untouched.
	 */
	public void setStatusName(TextView statusName) {
		switch(status) {
		case Pet.STATUS_ON_GOING:
			statusName.setText(R.string.On_going);
			statusName.setTextColor(statusName.getResources().getColor(R.color.colorPositive));
			break;
		case Pet.STATUS_SUCCESS:
			statusName.setText(R.string.Closed_success);
			statusName.setTextColor(Color.RED);
			break;
		case Pet.STATUS_QUIT:
			statusName.setText(R.string.Closed_quit);
			statusName.setTextColor(Color.RED);
			break;
		}
	}

}
