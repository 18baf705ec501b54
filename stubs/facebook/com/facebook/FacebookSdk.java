// Stand-in for the Facebook SDK's FacebookSdk: nothing to set up, no app id is read.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
