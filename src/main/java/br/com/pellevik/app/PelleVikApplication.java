package br.com.pellevik.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the analytics tracker that every screen reports its views to.
 */
public class PelleVikApplication extends Application {

	private Tracker tracker;

	/**
	 * The tracker is created on the first call and shared afterwards.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker("pellevik");
		}
		return tracker;
	}
}
