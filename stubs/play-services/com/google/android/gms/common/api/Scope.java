// Stand-in for Google Play services' Scope: an OAuth 2.0 scope asked of a GoogleApiClient.
package com.google.android.gms.common.api;

public class Scope {

	public Scope(String scopeUri) {
	}
}
