/*
 * Serializable saved search holding an Sw/Ne coordinate box, a pet filter, a report type, a date
 * range, a sort key and an e-mail flag. Two helpers turn the filter and the report type into
 * localized labels through a Context supplied by the caller.
 */
package br.com.pellevik.content.model;

import android.content.Context;
import android.text.TextUtils;

import br.com.pellevik.R;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class UserSavedSearch implements Serializable {

	private static final long serialVersionUID = 6762993018554838433L;

	public static final int REPORT_LOST = 1; 
	public static final int REPORT_FOUND = 2;
	public static final int REPORT_DONATION = 3;
	public static final int REPORT_REPRODUCTION = 5;
	

	public long id;
	public String title;
	
	public double latitudeSw;
	public double longitudeSw;
	public double latitudeNe;
	public double longitudeNe;
	
	/**
	 * These filters are boxed, so they can stay null, unlike report, which is a primitive int that
	 * defaults to 0.
	 */
	public Integer petCategoryId;
	public String petCategoryName;
	public Integer petBreedId;
	public String petBreedName;
	public Integer gender;
	public int report;
	
	public Date dateIni;
	public Date dateEnd;
	
	public String sort;
	public boolean sendEmail;
	
	public Timestamp createdDate;

	/**
	 * The breed name is appended only when a category name is present; without a category name the
	 * breed is ignored and the all-pets text is used.
	 */
	public String getPetFilterName(Context context) {
		String name;
		
		if (!TextUtils.isEmpty(petCategoryName)) {
			name = petCategoryName;
			if (!TextUtils.isEmpty(petBreedName)) {
				name += " " + petBreedName;
			}
		} else {
			// All pets selected
			name = context.getString(R.string.All_pets);
		}
		
		return name;
	}

	/**
	 * Switches on Pet's report constants, which have the same values as this class's own; any
	 * other report value, such as 0 or 4, returns null.
	 */
	public String getReportName(Context context) {
		String reportName;
		switch (report) {
		case Pet.REPORT_LOST:
			reportName = context.getString(R.string.Lost_pets);
			break;
		case Pet.REPORT_FOUND:
			reportName = context.getString(R.string.Found_pets);
			break;
		case Pet.REPORT_DONATION:
			reportName = context.getString(R.string.Pets_for_donation);
			break;
		case Pet.REPORT_REPRODUCTION:
			reportName = context.getString(R.string.Pets_for_reproduction);
			break;
		default:
			reportName = null;
		}
		return reportName;
	}
	
}
