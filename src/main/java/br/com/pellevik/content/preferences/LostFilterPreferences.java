/*
 * Keeps the lost-pet list filter in the private "FilterLost" preferences file. getInstance creates
 * the single instance on first use and caches the file handle; callers write through getEditor
 * using the PREF_ keys and read back with the getters. Dates are epoch milliseconds with 0 meaning
 * unset, so a bound saved as exactly the epoch instant reads back as no bound.
 */
package br.com.pellevik.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class LostFilterPreferences {

	private static final String PREFS_FILTER = "FilterLost";
	
	public static final String PREF_DATE_INI = "dateIni";
	public static final String PREF_DATE_END = "dateEnd";
	public static final String PREF_PET_CATEGORY = "category";
	public static final String PREF_PET_BREED = "breed";
	public static final String PREF_ORDER = "order";

	private static LostFilterPreferences me;
	private SharedPreferences preferences;

	/**
	 * To avoid new instantiation of this class
	 */
	private LostFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER, Context.MODE_PRIVATE);
	}

	/**
	 * Get singleton me.
	 * 
	 * @return Instance of this class
	 */
	public static LostFilterPreferences getInstance(Context context) {
		// The context matters only on the first call, when it opens the file.
		if (me == null) {
			me = new LostFilterPreferences(context);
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
		// Returns 1 rather than 0 when no order has been saved.
		return preferences.getInt(PREF_ORDER, 1);
	}
	
	public int getPetBreed() {
		return preferences.getInt(PREF_PET_BREED, 0);
	}

	public int getPetCategory() {
		return preferences.getInt(PREF_PET_CATEGORY, 0);
	}
}
