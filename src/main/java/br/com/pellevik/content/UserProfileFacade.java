/*
 * Reads the device owner's profile from the contacts provider's profile data rows and collects a
 * display name, email, phone number and photo URI into a UserProfile. A single query selects rows
 * of the four mime types, with primary rows first, and each row fills the field that matches its
 * mime type. A field that no row supplies stays null.
 */
package br.com.pellevik.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Profile;

public class UserProfileFacade {

	public static class UserProfile {

		public String displayName;
		public Uri photoUri;
		public String email;
		public String phone;
	}

	@SuppressLint("NewApi")
	public static UserProfile get(Context context) {

		ContentResolver cr = context.getContentResolver();

		// Profile data rows live under the profile URI followed by the "data" path segment.
		Uri profileUri = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
		Cursor c = cr.query(
				profileUri,
				PROJECTION,
				"mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?",
				new String[] { CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
						CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
				        "is_primary DESC");

		UserProfile userProfile = new UserProfile();

		while(c.moveToNext()) {

			String mimeType = c.getString(COLUMN_MIME_TYPE);

			if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

				// With rows a (primary) and then b (not primary), a is stored, and b is skipped
				// because email is already set and its primary flag is 0. A later primary row
				// would still replace the stored value.
				if (userProfile.email == null || c.getInt(COLUMN_IS_PRIMARY_EMAIL) > 0)
					userProfile.email = c.getString(COLUMN_EMAIL);
			}
			else if (mimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

				// No check guards this branch, so when there are several name rows the last one
				// read sets displayName.
				String givenName = c.getString(COLUMN_GIVEN_NAME);
				String familyName = c.getString(COLUMN_FAMILY_NAME);
				// A missing part leaves just the other one.
				userProfile.displayName = givenName == null ? familyName
						: familyName == null ? givenName : givenName + " " + familyName;
			}
			else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

				if (userProfile.phone == null || c.getInt(COLUMN_IS_PRIMARY_PHONE_NUMBER) > 0)
					userProfile.phone = c.getString(COLUMN_PHONE_NUMBER);
			}
			else if (mimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				String uriTxt = c.getString(COLUMN_PHOTO);
				// A photo row without a URI leaves any URI already stored from an earlier row.
				if (uriTxt != null)
					userProfile.photoUri = Uri.parse(uriTxt);
			}
		}

		c.close();

		return userProfile;
	}

	/**
	 * Positions in this array must match the COLUMN_ constants below; reordering one without the
	 * other makes the reads pick up the wrong columns.
	 */
	private static final String[] PROJECTION = new String[] {
			CommonDataKinds.Email.ADDRESS, // email
			CommonDataKinds.Email.IS_PRIMARY, // isPrimaryEmail
			CommonDataKinds.StructuredName.FAMILY_NAME, // familyName
			CommonDataKinds.StructuredName.GIVEN_NAME, // givenName
			CommonDataKinds.Phone.NUMBER, // phoneNumber
			CommonDataKinds.Phone.IS_PRIMARY, // isPrimaryPhoneNumber
			"photo_uri", // photo
			CommonDataKinds.StructuredName.MIMETYPE };

	private static final int COLUMN_EMAIL = 0;
	private static final int COLUMN_IS_PRIMARY_EMAIL = 1;
	private static final int COLUMN_FAMILY_NAME = 2;
	private static final int COLUMN_GIVEN_NAME = 3;
	private static final int COLUMN_PHONE_NUMBER = 4;
	private static final int COLUMN_IS_PRIMARY_PHONE_NUMBER = 5;
	private static final int COLUMN_PHOTO = 6;
	private static final int COLUMN_MIME_TYPE = 7;
}
