package br.com.pellevik.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the "Contact" preference file. Each getter returns null until its key has been
 * saved through an editor.
 */
public class ContactPreferences {

	private static final String PREFS_CONTACT = "Contact";
	
	public static final String PREF_NAME = "name";
	public static final String PREF_EMAIL = "email";
	public static final String PREF_PHONE = "phone";
	public static final String PREF_MESSAGE = "message";

	private static ContactPreferences me;
	private SharedPreferences preferences;

	/**
	 * To avoid new instantiation of this class
	 */
	private ContactPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_CONTACT, Context.MODE_PRIVATE);
	}

	/**
	 * Get singleton me.
	 * 
	 * @return Instance of this class
	 */
	public static ContactPreferences getInstance(Context context) {
		// Only the first caller's context opens the file; contexts passed on later calls are
		// ignored.
		if (me == null) {
			me = new ContactPreferences(context);
		}
		return me;
	}

	/**
	 * Allows the sharing of preferences command.
	 * 
	 * @return Instance of the SharedPreferences.Editor
	 */
	public SharedPreferences.Editor getEditor() {
		// Each call returns a new editor; writes take effect only after commit or apply on that
		// same editor.
		return preferences.edit();
	}

	public String getEmail() {
		return preferences.getString(PREF_EMAIL, null);
	}

	public String getMessage() {
		return preferences.getString(PREF_MESSAGE, null);
	}

	public String getName() {
		return preferences.getString(PREF_NAME, null);
	}
	
	public String getPhone() {
		return preferences.getString(PREF_PHONE, null);
	}
}
