// Stand-in for Google Play services' Plus: sign-in is for one stand-in person, whose e-mail the
// system property pellevik.signin.email sets.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Plus {

	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static class AccountApi {
		public static String getAccountName(GoogleApiClient client) {
			return System.getProperty("pellevik.signin.email", "pet.lover@example.com");
		}
	}
}
