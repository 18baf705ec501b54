// Stand-in for Google Play services' analytics HitBuilders: the parameters of a hit.
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			return Collections.singletonMap("hitType", "appview");
		}
	}
}
