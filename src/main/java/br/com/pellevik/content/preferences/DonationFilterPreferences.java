/*
 * Stores the donation list filter in the private "FilterDonation" preferences file. Callers take
 * the shared instance from getInstance, write values under the PREF_ keys through the editor from
 * getEditor, and read them with the typed getters. Both date bounds are saved as epoch
 * milliseconds, where 0 stands for no bound.
 */
package br.com.pellevik.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class DonationFilterPreferences {

	private static final String PREFS_FILTER = "FilterDonation";
	
	public static final String PREF_DATE_INI = "dateIni";
	public static final String PREF_DATE_END = "dateEnd";
	public static final String PREF_PET_CATEGORY = "category";
	public static final String PREF_PET_BREED = "breed";
	public static final String PREF_ORDER = "order";

	private static DonationFilterPreferences me;
	private SharedPreferences preferences;

	/**
	 * To avoid new instantiation of this class
	 */
	private DonationFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER, Context.MODE_PRIVATE);
	}

	/**
	 * Get singleton me.
	 * 
	 * @return Instance of this class
	 */
	public static DonationFilterPreferences getInstance(Context context) {
		// Only the first call's context opens the file; later calls ignore their context and
		// return the same instance.
		if (me == null) {
			me = new DonationFilterPreferences(context);
		}
		return me;
	}

	/**
	 * Allows the sharing of preferences command.
	 * 
	 * @return Instance of the SharedPreferences.Editor
	 */
	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	public long getDateEnd() {
		return preferences.getLong(PREF_DATE_END, 0);
	}

	public java.sql.Date getDateEndAsDate() {
		long dateEnd = getDateEnd();
		// A stored 0, which is also the default for a missing key, yields null; 86400000 yields
		// one day after the epoch.
		java.sql.Date date = dateEnd == 0 ? null : new java.sql.Date(dateEnd);
		return date;
	}

	public long getDateIni() {
		return preferences.getLong(PREF_DATE_INI, 0);
	}

	public java.sql.Date getDateIniAsDate() {
		long dateIni = getDateIni();
		java.sql.Date date = dateIni == 0 ? null : new java.sql.Date(dateIni);
		return date;
	}
	
	public int getOrder() {
		return preferences.getInt(PREF_ORDER, 1);
	}
	
	public int getPetBreed() {
		return preferences.getInt(PREF_PET_BREED, 0);
	}

	public int getPetCategory() {
		return preferences.getInt(PREF_PET_CATEGORY, 0);
	}
}
