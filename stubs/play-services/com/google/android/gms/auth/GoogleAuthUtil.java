// Stand-in for Google Play services' GoogleAuthUtil: the token of the stand-in person, which the
// web-service replacement reads.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) {
		return "stand-in-token:" + accountName;
	}
}
