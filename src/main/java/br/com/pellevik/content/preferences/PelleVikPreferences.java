/*
 * Reads app-wide settings from the private "PelleVik" preferences file, covering the evaluate
 * index and status, the map start mode and four map coordinates, the navigation report type, and
 * two suggestion flags. The single instance comes from getInstance, writes go through the editor
 * from getEditor under the PREF_ keys, and each getter supplies its own default for a missing key.
 */
package br.com.pellevik.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.pellevik.content.model.Pet;

/**
 * App-wide settings in the "PelleVik" file.
 */
public class PelleVikPreferences {

	/**
	 * Public, unlike the filter classes' file names, so code outside this class can open this same
	 * file by name.
	 */
	public static final String PREFS_APP = "PelleVik";
	
	public static final String PREF_EVALUATE_INDEX = "evaluateIndex";
	public static final String PREF_EVALUATE_STATUS = "evaluateStatus";
	public static final String PREF_MAP_INIT_POSITION = "mapInitPosition";
	public static final String PREF_MAP_NE_LATITUDE = "mapNeLatitude";
	public static final String PREF_MAP_NE_LONGITUDE = "mapNeLongitude";
	public static final String PREF_MAP_SW_LATITUDE = "mapSwLatitude";
	public static final String PREF_MAP_SW_LONGITUDE = "mapSwLongitude";
	public static final String PREF_NAVIGATION_REPORT = "navigationReport";
	public static final String PREF_SUGGEST_ACCOUNT = "suggestAccount";
	public static final String PREF_SUGGEST_TURN_ON_LOCATION = "suggestTurnOnLocation";

	/**
	 * The two values stored under PREF_MAP_INIT_POSITION; the last-position one is returned when
	 * nothing is saved.
	 */
	public static final String VALUE_MAP_INIT_CURRENT_POSITION = "currentPosition";
	public static final String VALUE_MAP_INIT_LAST_POSITION = "lastPosition";

	private static PelleVikPreferences me;
	private SharedPreferences preferences;

	/**
	 * To avoid new instantiation of this class
	 */
	private PelleVikPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
	}

	/**
	 * Get singleton me.
	 * 
	 * @return Instance of this class
	 */
	public static PelleVikPreferences getInstance(Context context) {
		// The first caller's context opens the file; the same instance is returned afterwards
		// regardless of the context passed.
		if (me == null) {
			me = new PelleVikPreferences(context);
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

	public int getEvaluateIndex() {
		return preferences.getInt(PREF_EVALUATE_INDEX, 0);
	}

	public String getEvaluateStatus() {
		// Returns "NOK" when no status has been saved.
		return preferences.getString(PREF_EVALUATE_STATUS, "NOK");
	}
	
	public String getMapInitPosition() {
		return preferences.getString(PREF_MAP_INIT_POSITION, VALUE_MAP_INIT_LAST_POSITION);
	}
	
	public float getMapNeLatitude() {
		// Each of the four map coordinates reads as 0 when missing, so an unsaved value and a
		// saved 0 look the same to callers.
		return preferences.getFloat(PREF_MAP_NE_LATITUDE, 0);
	}
	
	public float getMapNeLongitude() {
		return preferences.getFloat(PREF_MAP_NE_LONGITUDE, 0);
	}
	
	public float getMapSwLatitude() {
		return preferences.getFloat(PREF_MAP_SW_LATITUDE, 0);
	}

	public float getMapSwLongitude() {
		return preferences.getFloat(PREF_MAP_SW_LONGITUDE, 0);
	}

	public int getNavigationReport() {
		// Defaults to found when never saved.
		return preferences.getInt(PREF_NAVIGATION_REPORT, Pet.REPORT_FOUND);
	}
	
	public boolean getSuggestAccount() {
		return preferences.getBoolean(PREF_SUGGEST_ACCOUNT, true);
	}
	
	public boolean getSuggestTurnOnLocation() {
		return preferences.getBoolean(PREF_SUGGEST_TURN_ON_LOCATION, true);
	}
}
