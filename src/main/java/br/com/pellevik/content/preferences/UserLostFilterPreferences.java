/*
 * Holds a lost-pet filter of date bounds, category and status in the private "UserFilterLost"
 * preferences file. Callers obtain the shared instance via getInstance, write under the PREF_ keys
 * through getEditor, then read with the getters. Dates live as epoch milliseconds, and the AsDate
 * getters map the 0 default to null.
 */
package br.com.pellevik.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserLostFilterPreferences {

	private static final String PREFS_FILTER = "UserFilterLost";
	
	public static final String PREF_DATE_INI = "dateIni";
	public static final String PREF_DATE_END = "dateEnd";
	public static final String PREF_PET_CATEGORY = "category";
	public static final String PREF_STATUS = "status";

	private static UserLostFilterPreferences me;
	private SharedPreferences preferences;

	/**
	 * To avoid new instantiation of this class
	 */
	private UserLostFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER, Context.MODE_PRIVATE);
	}

	/**
	 * Get singleton me.
	 * 
	 * @return Instance of this class
	 */
	public static UserLostFilterPreferences getInstance(Context context) {
		// Built once from the first context passed; later contexts have no effect.
		if (me == null) {
			me = new UserLostFilterPreferences(context);
		}
		return me;
	}

	/**
	 * Allows the sharing of preferences command.
	 * 
	 * @return Instance of the SharedPreferences.Editor
	 */
	public SharedPreferences.Editor getEditor() {
		// Each call hands out a separate editor.
		return preferences.edit();
	}

	public long getDateEnd() {
		return preferences.getLong(PREF_DATE_END, 0);
	}

	public java.sql.Date getDateEndAsDate() {
		long dateEnd = getDateEnd();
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
	
	public int getPetCategory() {
		return preferences.getInt(PREF_PET_CATEGORY, 0);
	}

	public int getStatus() {
		// Returns 1 when no status has been saved; category returns 0.
		return preferences.getInt(PREF_STATUS, 1);
	}
}
