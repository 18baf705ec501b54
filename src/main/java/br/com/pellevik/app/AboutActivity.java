/*
 * Shows the about screen: a toolbar whose up arrow closes the screen, and the version name read
 * from the package manager and put into the R.string.Version format. Each start sends a screen
 * view, named after the class, to the application's shared analytics tracker.
 */
package br.com.pellevik.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import br.com.pellevik.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the app name and version.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// setSupportActionBar just above is what makes getSupportActionBar non-null here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView versionText = (TextView) findViewById(R.id.versionText);
			versionText.setText(getString(R.string.Version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// When the lookup fails, versionText keeps whatever the layout gives it.
			Log.e("PelleVik", "Package not found.", e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		// The class name is the screen name, so each activity reports under its own name.
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
