/*
 * Robolectric tests for the settings and about screens that the map board's drawer opens. start()
 * builds the board and waits for its first load to finish. drawer() fires a navigation entry and
 * returns the intent the board started, which each test then hands to a newly built activity. The
 * settings test seeds saved map bounds and turns location off, changes two settings, and starts
 * the board a second time to check that those settings take effect.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTestCase {

	private PelleVikActivity start() {
		PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		// Reading the camera or the fragments before this wait and settle could see a board that
		// is still loading.
		waitFor(() -> board.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		settle();
		return board;
	}

	private static LatLng camera(PelleVikActivity board) {
		// The map fragment's camera target is the board's current centre.
		return ((SupportMapFragment) board.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
	}

	/** Picks the drawer's entry, as a tap on it does. */
	private static Intent drawer(PelleVikActivity board, int entry) {
		((NavigationView) board.findViewById(R.id.navigation)).getMenu().performIdentifierAction(entry, 0);
		// Taking the next started activity removes it from the shadow's queue, so each drawer pick
		// yields its own intent.
		return Shadows.shadowOf(board).getNextStartedActivity();
	}

	@Test
	public void settingsChosenFromTheDrawerRuleTheNextStart() {
		// The last session left the map over Rio de Janeiro; location is off
		context.getSharedPreferences("PelleVik", Context.MODE_PRIVATE).edit().putFloat("mapNeLatitude", -22.90f)
				.putFloat("mapNeLongitude", -43.15f).putFloat("mapSwLatitude", -22.95f).putFloat("mapSwLongitude", -43.20f).commit();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PelleVikActivity board = start();
		// -22.925 is the midpoint of the saved SW and NE latitudes (-22.95 and -22.90), so the
		// first start centres the map on the saved bounds.
		assertEquals(-22.925, camera(board).latitude, 1e-3);
		// With both providers disabled, the board shows the "turnOnLocation" prompt fragment.
		assertNotNull(board.getSupportFragmentManager().findFragmentByTag("turnOnLocation"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, drawer(board, R.id.menu_settings)).setup().get();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The first row opens a list dialog, and picking its item 1 stores "currentPosition" as
		// mapInitPosition.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog positions = ShadowAlertDialog.getLatestAlertDialog();
		positions.getListView().performItemClick(null, 1, 1);
		positions.dismiss(); // the dismissal the pick posts to the dialog's window, which this host never runs
		// The second row stores suggestTurnOnLocation as false, as the asserts below check.
		list.performItemClick(list.getChildAt(1), 1, 1);
		settle();
		SharedPreferences prefs = context.getSharedPreferences("PelleVik", Context.MODE_PRIVATE);
		assertEquals("currentPosition", prefs.getString("mapInitPosition", null));
		assertFalse(prefs.getBoolean("suggestTurnOnLocation", true));

		// On the second start the camera goes to the test base's LATITUDE and LONGITUDE rather
		// than the saved bounds, and no location prompt appears.
		board = start();
		assertEquals(LATITUDE, camera(board).latitude, 1e-4);
		assertEquals(LONGITUDE, camera(board).longitude, 1e-4);
		assertNull(board.getSupportFragmentManager().findFragmentByTag("turnOnLocation"));
	}

	@Test
	public void aboutShowsTheNameAndVersionAndUpReturns() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, drawer(start(), R.id.menu_about)).setup().get();
		assertNotNull(findByText(about.getWindow().getDecorView(), "PelleVik"));
		assertEquals("Version 1.0", text(about, R.id.versionText));
		// The up (home) item finishes the about screen.
		Shadows.shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
