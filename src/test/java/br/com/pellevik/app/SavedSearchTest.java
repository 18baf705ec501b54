/*
 * Tests saved searches against the web service reached through PelleVikWS. The flows are saving
 * the board's filter and map area from a form; listing, editing and deleting searches from the
 * drawer's screen; and launching one back onto the board. login creates the user and sets token,
 * which save and direct deletes use. Some tests put an invalid token in the device account to
 * force failures, then restore it. Filters live in SharedPreferences per report kind, which tests
 * preset or read back. Loads and saves end asynchronously, so steps waitFor or settle before
 * asserting, and several tests recreate activities mid-load or mid-save.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.sql.Date;
import java.util.List;
import java.util.TreeMap;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.UserSavedSearchListLoader;
import br.com.pellevik.content.loader.UserSavedSearchLoader;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.content.preferences.DonationFilterPreferences;
import br.com.pellevik.content.preferences.FoundFilterPreferences;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class SavedSearchTest extends AppTestCase {

	/**
	 * The real session token of the user made by login.
	 */
	private String token;

	/**
	 * Saving from the board's menu opens the form with the found list's filter and the map bounds
	 * as extras; the title is required, and the stored record carries them all.
	 */
	@Test
	public void saveMenuSavesTheListsFilterAndBoundsWithATitle() throws Exception {
		login();
		// Found list filter preset: category 1 and breed 5, read back as Dog and Beagle, and order
		// 2, which the record reports as sort oldest.
		FoundFilterPreferences.getInstance(context).getEditor().putInt("category", 1).putInt("breed", 5).putInt("order", 2).commit();
		PelleVikActivity board = board().get();
		menu(board, R.id.menu_save);
		Intent intent = shadowOf(board).getNextStartedActivity();
		assertEquals(UserSavedSearchNewActivity.class.getName(), intent.getComponent().getClassName());
		UserSavedSearchNewActivity form = Robolectric.buildActivity(UserSavedSearchNewActivity.class, intent).setup().get();
		// The first save, with an empty title, only sets the field's error.
		menu(form, R.id.menu_save);
		EditText title = (EditText) form.findViewById(R.id.titleEdit);
		assertEquals("Required field", ((TextInputLayout) title.getParent()).getError().toString());
		title.setText("Beagles found");
		form.findViewById(R.id.sendEmailCheck).performClick();
		menu(form, R.id.menu_save);
		// The form closes once the server has accepted the save.
		waitFor(form::isFinishing);
		List<UserSavedSearch> saved = new UserSavedSearchListLoader(context).loadInBackground();
		assertEquals(1, saved.size());
		UserSavedSearch s = new UserSavedSearchLoader(context, saved.get(0).id).loadInBackground();
		assertEquals("Beagles found|2|1|Dog|5|Beagle|oldest|true", s.title + "|" + s.report + "|" + s.petCategoryId + "|"
				+ s.petCategoryName + "|" + s.petBreedId + "|" + s.petBreedName + "|" + s.sort + "|" + s.sendEmail);
		// The stored bounds equal the extras the board sent, and the next line checks they contain
		// the test location from AppTestCase.
		assertEquals(intent.getDoubleExtra("br.com.pellevik.latitudeNe", 0), s.latitudeNe, 1e-9);
		assertEquals(intent.getDoubleExtra("br.com.pellevik.longitudeSw", 0), s.longitudeSw, 1e-9);
		assertTrue(s.latitudeSw < LATITUDE && LATITUDE < s.latitudeNe && s.longitudeSw < LONGITUDE && LONGITUDE < s.longitudeNe);
	}

	/** Saving before any area is known (location off, first start) saves the area the map shows. */
	@Test
	public void saveBeforeAnyAreaIsKnownSavesTheVisibleMap() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both location providers are off, so the board knows no position.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PelleVikActivity board = board().get();
		((android.support.design.widget.NavigationView) board.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.menu_reproduction, 0);
		// The drawer switches to the reproduction list first, which the extra reports as kind 5.
		menu(board, R.id.menu_save);
		Intent intent = shadowOf(board).getNextStartedActivity();
		assertEquals(5, intent.getIntExtra("br.com.pellevik.report", 0));
		// The extras must equal the map's visible region.
		LatLngBounds shown = ((SupportMapFragment) board.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getProjection().getVisibleRegion().latLngBounds;
		assertEquals(shown.northeast.latitude, intent.getDoubleExtra("br.com.pellevik.latitudeNe", 0), 1e-9);
		assertEquals(shown.southwest.longitude, intent.getDoubleExtra("br.com.pellevik.longitudeSw", 0), 1e-9);
	}

	/** A list that failed to load (the session had expired) loads again on "try again" once the user is logged in. */
	@Test
	public void tryAgainLoadsTheListAgain() throws Exception {
		login();
		save("Beagles", 5, 1, 5, null);
		Account account = UserAccountUtils.getAccount(context);
		// An invalid token makes the list load fail with a Not authorized row.
		AccountManager.get(context).setAuthToken(account, "br.com.pellevik", "expired");
		UserSavedSearchActivity screen = Robolectric.buildActivity(UserSavedSearchActivity.class).setup().get();
		View decor = screen.getWindow().getDecorView();
		waitFor(() -> findByText(decor, "Not authorized") != null);
		// The real token is restored before the row's parent, the try-again target, is clicked.
		AccountManager.get(context).setAuthToken(account, "br.com.pellevik", token);
		((View) findByText(decor, "Not authorized").getParent()).performClick();
		waitFor(() -> findByText(decor, "Beagles") != null);
	}

	/**
	 * The drawer opens the list, whose rows show title, kind label and category with breed;
	 * tapping a row opens the edit form, and delete asks first.
	 */
	@Test
	public void drawerListsSearchesARowIsEditedAndDeletedAfterAsking() throws Exception {
		login();
		save("Beagles", 5, 1, 5, null);
		PelleVikActivity board = board().get();
		UserSavedSearchActivity screen = openSavedSearches(board);
		View decor = screen.getWindow().getDecorView();
		waitFor(() -> findByText(decor, "Beagles") != null);
		assertNotNull(findByText(decor, "Pets for reproduction"));
		assertNotNull(findByText(decor, "Dog Beagle"));
		long id = openRow(screen, "Beagles");
		Spinner gender = (Spinner) screen.findViewById(R.id.genderSpinner);
		// The gender spinner is shown for the reproduction kind, and a search without gender shows
		// All.
		assertTrue(gender.isShown());
		assertEquals("All", gender.getSelectedItem().toString());
		((EditText) screen.findViewById(R.id.titleEdit)).setText("Beagles nearby");
		menu(screen, R.id.menu_save);
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		UserSavedSearch edited = new UserSavedSearchLoader(context, id).loadInBackground();
		// Only the title changed; latitudeNe keeps the -23.5 that save stored.
		assertEquals("Beagles nearby|-23.5", edited.title + "|" + edited.latitudeNe);
		// Back from the form returns to the list, which reloads with the new title.
		screen.onBackPressed();
		waitFor(() -> findByText(decor, "Beagles nearby") != null);
		openRow(screen, "Beagles nearby");
		Spinner breed = (Spinner) screen.findViewById(R.id.breedSpinner);
		// The breed spinner puts All first, then the breeds, and keeps the saved breed selected.
		assertEquals("Beagle|All|Afghan Hound", ((PetBreed) breed.getSelectedItem()).name + "|"
				+ ((PetBreed) breed.getItemAtPosition(0)).name + "|" + ((PetBreed) breed.getItemAtPosition(1)).name);

		menu(screen, R.id.menu_delete);
		settle();
		// The confirm dialog belongs to a DialogFragment tagged confirm; until it is confirmed the
		// search still exists.
		AlertDialog confirm = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
		assertNotNull(findByText(confirm.getWindow().getDecorView(), "Delete this search?"));
		assertEquals(1, new UserSavedSearchListLoader(context).loadInBackground().size());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming deletes on the server, then the form leaves the back stack and the row
		// disappears.
		waitFor(() -> new UserSavedSearchListLoader(context).loadInBackground().isEmpty());
		waitFor(() -> screen.getSupportFragmentManager().getBackStackEntryCount() == 0 && findByText(decor, "Beagles nearby") == null);
	}

	/**
	 * Launching a search from the screen the board started for a result switches the board to the
	 * search's kind, writes its filter and moves the map to its area.
	 */
	@Test
	public void launchButtonSwitchesTheBoardToTheSearchsKindFilterAndArea() throws Exception {
		login();
		save("Cats", 3, 2, null, null);
		ActivityController<PelleVikActivity> controller = board();
		PelleVikActivity board = controller.get();
		UserSavedSearchActivity screen = openSavedSearches(board);
		// openSavedSearches only peeked at this request, so it can still be taken here and
		// answered.
		ShadowActivity.IntentForResult request = shadowOf(board).getNextStartedActivityForResult();
		launch(screen, "Cats");
		// The result is delivered between pause and resume, as on return from another screen.
		controller.pause();
		shadowOf(board).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		controller.resume();
		waitFor(() -> "Pets for donation".contentEquals(board.getSupportActionBar().getTitle()));
		assertEquals(2, DonationFilterPreferences.getInstance(context).getPetCategory());
		SupportMapFragment map = (SupportMapFragment) board.getSupportFragmentManager().findFragmentById(R.id.map);
		// The camera goes to the centre of the saved bounds: (-46.65 + -46.75) / 2 = -46.7 and
		// (-23.5 + -23.6) / 2 = -23.55.
		waitFor(() -> Math.abs(map.getMap().getCameraPosition().target.longitude + 46.7) < 0.01);
		assertEquals(-23.55, map.getMap().getCameraPosition().target.latitude, 0.01);
	}

	/**
	 * For each kind, launching replaces the kind's stored filter entirely with the search's
	 * values.
	 */
	@Test
	public void applyingReplacesTheKindsFilterWithTheSearchs() throws Exception {
		login();
		// Preference file names indexed by report kind; indexes 0 and 4 are not used here.
		String[] files = {null, "FilterLost", "FilterFound", "FilterDonation", null, "FilterReproduction"};
		for (int kind : new int[] {1, 2, 3, 5}) {
			save("Kind " + kind, kind, 1, 5, kind == 5 ? 2 : null);
			SharedPreferences prefs = context.getSharedPreferences(files[kind], 0);
			// Stale dateEnd and gender are written first, so the check below shows that applying
			// removed them.
			prefs.edit().putLong("dateEnd", 1).putInt("gender", 1).commit();
			UserSavedSearchActivity screen = Robolectric.buildActivity(UserSavedSearchActivity.class).setup().get();
			launch(screen, "Kind " + kind);
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(kind + "|-23.6", result.getIntExtra("br.com.pellevik.report", 0) + "|" + result.getDoubleExtra("br.com.pellevik.latitudeSw", 0));
			// TreeMap sorts the keys, fixing the string's order; gender 2 appears only for kind 5,
			// where save passed it, and sort nearest becomes order 0.
			assertEquals("{breed=5, category=1, dateIni=" + Date.valueOf("2026-01-10").getTime() + (kind == 5 ? ", gender=2" : "")
					+ ", order=0}", new TreeMap<>(prefs.getAll()).toString());
		}
	}

	/**
	 * A search deleted on the server after the list loaded fails with a dialog on launch, and
	 * another search still launches afterwards.
	 */
	@Test
	public void aSearchThatFailedToLoadLeavesTheNextOneToLoad() throws Exception {
		login();
		save("Gone", 2, 1, null, null);
		save("Cats", 3, 2, null, null);
		UserSavedSearchActivity screen = Robolectric.buildActivity(UserSavedSearchActivity.class).setup().get();
		View decor = screen.getWindow().getDecorView();
		waitFor(() -> findByText(decor, "Gone") != null);
		for (UserSavedSearch s : new UserSavedSearchListLoader(context).loadInBackground()) {
			if (s.title.equals("Gone")) {
				// Deleted straight on the server, so the screen's row for Gone is stale.
				PelleVikWS.getInstance(context).userSavedSearchDelete(token, s.id);
			}
		}
		((View) findByText(decor, "Gone").getParent().getParent()).findViewById(R.id.launchButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		ShadowDialog.getLatestDialog().dismiss();
		launch(screen, "Cats");
		assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("br.com.pellevik.report", 0));
	}

	/**
	 * A recreation during a failing save or during a delete must leave the new screen usable.
	 */
	@Test
	public void aRotationWhileSavingOrDeletingASearchLeavesTheNewScreenWorking() throws Exception {
		login();
		save("Beagles", 2, 1, 5, null);
		// The stale token makes the saves below fail.
		AccountManager.get(context).setAuthToken(UserAccountUtils.getAccount(context), "br.com.pellevik", "stale-token");
		ActivityController<UserSavedSearchNewActivity> controller = Robolectric.buildActivity(UserSavedSearchNewActivity.class,
				new Intent(context, UserSavedSearchNewActivity.class).putExtra("br.com.pellevik.report", 2)).setup();
		((EditText) controller.get().findViewById(R.id.titleEdit)).setText("Beagles found");
		menu(controller.get(), R.id.menu_save);
		// Recreated while the first save is running; the typed title must survive.
		UserSavedSearchNewActivity form = controller.recreate().get();
		settle();
		assertEquals("Beagles found", text(form, R.id.titleEdit));
		menu(form, R.id.menu_save);
		// The second save fails as well, and the form shows a fragment tagged dialog.
		waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("dialog") != null);

		// The real token is restored so the delete on the list can go through.
		AccountManager.get(context).setAuthToken(UserAccountUtils.getAccount(context), "br.com.pellevik", token);
		ActivityController<UserSavedSearchActivity> list = Robolectric.buildActivity(UserSavedSearchActivity.class).setup();
		openRow(list.get(), "Beagles");
		menu(list.get(), R.id.menu_delete);
		settle();
		((AlertDialog) ((DialogFragment) list.get().getSupportFragmentManager().findFragmentByTag("confirm")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs exactly one queued main-looper task, so the delete is still under way when the list
		// is recreated.
		shadowOf(Looper.getMainLooper()).runOneTask();
		UserSavedSearchActivity screen = list.recreate().get();
		settle();
		assertFalse(screen.isFinishing());
	}

	/**
	 * Recreating while the edit form loads still fills it, and recreating during a save keeps the
	 * typed title and the breed; a later save then shows up in the list.
	 */
	@Test
	public void theEditFormLoadsAfterARotationWhileLoadingAndKeepsItsTitleAcrossOneThatCutsASave() throws Exception {
		login();
		save("Beagles", 5, 1, 5, null);
		ActivityController<UserSavedSearchActivity> controller = Robolectric.buildActivity(UserSavedSearchActivity.class).setup();
		waitFor(() -> findByText(controller.get().getWindow().getDecorView(), "Beagles") != null);
		ListView list = (ListView) controller.get().findViewById(android.R.id.list);
		// Recreated right after the row is tapped, while the search is still loading.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		controller.recreate();
		waitFor(() -> "Beagles".equals(text(controller.get(), R.id.titleEdit)));
		((EditText) controller.get().findViewById(R.id.titleEdit)).setText("Beagles nearby");
		menu(controller.get(), R.id.menu_save);
		// The save's progress dialog, held before recreation; its closing marks the end of that
		// save.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.recreate();
		waitFor(() -> !progress.isShowing());
		settle();
		Spinner breed = (Spinner) controller.get().findViewById(R.id.breedSpinner);
		assertEquals("Beagles nearby|Beagle", text(controller.get(), R.id.titleEdit) + "|" + ((PetBreed) breed.getSelectedItem()).name);
		// Saved from the restored form, the list restored behind it reloads with the new title.
		menu(controller.get(), R.id.menu_save);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.get().onBackPressed();
		waitFor(() -> findByText(controller.get().getWindow().getDecorView(), "Beagles nearby") != null);
	}

	/** Creates a user in the replacement and adds the account as a log-in does. */
	private void login() throws Exception {
		// nanoTime gives each test a new email, hence a user with no saved searches.
		String email = "saver" + System.nanoTime() + "@example.com";
		token = register(email, "secret1");
		addAccount(email, "secret1", token);
	}

	/**
	 * Saves directly on the server with a fixed start date, sort nearest and bounds; category is
	 * unboxed for the name (1 gives Dog, any other value Cat), so it must not be null, and any
	 * breed is named Beagle.
	 */
	private void save(String title, int report, Integer category, Integer breed, Integer gender) throws Exception {
		UserSavedSearch s = new UserSavedSearch();
		s.title = title;
		s.report = report;
		s.petCategoryId = category;
		s.petCategoryName = category == 1 ? "Dog" : "Cat";
		s.petBreedId = breed;
		s.petBreedName = breed == null ? null : "Beagle";
		s.gender = gender;
		s.dateIni = Date.valueOf("2026-01-10");
		s.sort = "nearest";
		s.latitudeNe = -23.5;
		s.longitudeNe = -46.65;
		s.latitudeSw = -23.6;
		s.longitudeSw = -46.75;
		PelleVikWS.getInstance(context).userSavedSearchSave(token, s);
	}

	/**
	 * Waits until the board's progress bar is no longer visible, that is, until its first load is
	 * done.
	 */
	private ActivityController<PelleVikActivity> board() {
		ActivityController<PelleVikActivity> controller = Robolectric.buildActivity(PelleVikActivity.class).setup();
		waitFor(() -> controller.get().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		return controller;
	}

	/** The drawer's saved-searches entry, then the screen it starts. */
	private UserSavedSearchActivity openSavedSearches(PelleVikActivity board) {
		((android.support.design.widget.NavigationView) board.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.menu_saved_searches, 0);
		// Peeking leaves the request queued for a later getNextStartedActivityForResult.
		ShadowActivity.IntentForResult request = shadowOf(board).peekNextStartedActivityForResult();
		assertEquals(UserSavedSearchActivity.class.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserSavedSearchActivity.class, request.intent).setup().get();
	}

	/** Clicks the launch button on the (visible) row titled so and waits for the screen to hand back its result. */
	private static void launch(UserSavedSearchActivity screen, String title) {
		View decor = screen.getWindow().getDecorView();
		waitFor(() -> findByText(decor, title) != null);
		((View) findByText(decor, title).getParent().getParent()).findViewById(R.id.launchButton).performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** Clicks the list's first row, whose title is given, and waits for the edit form to show it. */
	private static long openRow(UserSavedSearchActivity screen, String title) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Always clicks the first row; the title is only checked once the form shows it, and the
		// id returned is that row's.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		waitFor(() -> screen.findViewById(R.id.titleEdit) != null && title.equals(text(screen, R.id.titleEdit)));
		return list.getItemIdAtPosition(0);
	}

	/**
	 * Settles pending main-looper work before the toolbar's menu is used.
	 */
	private static void menu(Activity activity, int id) {
		settle();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}
}
