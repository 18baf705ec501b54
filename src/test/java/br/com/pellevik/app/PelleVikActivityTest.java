/*
 * Drives the main board screen end to end under Robolectric: reports are created through the app's
 * PelleVikWS against the stub web service, the device location is set to a gazetteer centre, and
 * PelleVikActivity is started and read through its list header, list rows and map markers. The
 * tests cover loading by map area, the drawer's list kinds, camera-move reloads and paging,
 * expanding and collapsing the map, filters, address search and suggestions, shared links,
 * restoring the last state, the rate prompt and the location prompt. The helpers keep the last
 * built ActivityController in a field, so start or ratePrompt must come before stop or newIntent
 * on it. Waiting goes through until and waitHeader, which also idle the main looper so layout and
 * animations run.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.content.preferences.PelleVikPreferences;
import br.com.pellevik.utils.AppUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import stubs.webservice.WebService;

public class PelleVikActivityTest extends AppTestCase {

	/** Gazetteer places (id, centre) that only these tests put reports in. */
	private static final int BATEL = 21, BOA_VIAGEM = 38, PETROPOLIS = 28, SAVASSI = 30, LOURDES = 31, PAMPULHA = 33,
			BARRA = 36, COPACABANA = 13, BRASILIA = 34;
	/**
	 * Rows of id, latitude and longitude; start picks a row by comparing its first cell, a double,
	 * with the int id, so an id left out here leaves the location as it was.
	 */
	private static final double[][] CENTRE = {{21, -25.4420, -49.2880}, {38, -8.1320, -34.9000},
			{28, -30.0400, -51.1850}, {30, -19.9380, -43.9350}, {31, -19.9330, -43.9440}, {33, -19.8510, -43.9730},
			{36, -13.0094, -38.5300}, {13, -22.9711, -43.1822}, {34, -15.7939, -47.8828}};

	/**
	 * Set by start and ratePrompt, used by stop and by tests that send new intents; it refers to
	 * the last board built.
	 */
	private ActivityController<PelleVikActivity> controller;

	/** Job 1: found pets inside the visible area: count header, rows with picture, title and place, markers. */
	@Test
	public void boardLoadsTheFoundPetsInsideTheMapArea() throws Exception {
		// Two found reports and one lost report in one place; the board opens on found pets, so
		// the header counts two.
		String token = newUser();
		report(token, Pet.REPORT_FOUND, BATEL, 1, 5, 0, "2024-03-01");
		report(token, Pet.REPORT_FOUND, BATEL, 2, 0, 0, "2024-03-02");
		report(token, Pet.REPORT_LOST, BATEL, 3, 0, 0, "2024-03-03");
		PelleVikActivity board = start(BATEL);
		assertEquals("Found pets", board.getSupportActionBar().getTitle().toString());
		waitHeader(board, "2 pets found");
		// Titles add the breed only when the report has one: category 1 with breed 5 reads Dog
		// Beagle, category 2 with breed 0 reads Cat, since report passes a null breed name for 0.
		assertEquals(Arrays.asList("Cat | Batel, Curitiba - PR", "Dog Beagle | Batel, Curitiba - PR"), rows(board));
		assertEquals(2, markers(board));
		ListView list = (ListView) board.findViewById(android.R.id.list);
		// The first child is the count header, so the first pet row is child 1.
		until(() -> list.getChildCount() > 1 && ((ImageView) list.getChildAt(1).findViewById(R.id.thumbView)).getDrawable() != null);
		// The rows on screen show their pictures, read through the image loader's files, each closed once decoded.
		until(() -> {
			for (int i = 1; i < list.getChildCount(); i++) {
				ImageView thumb = (ImageView) list.getChildAt(i).findViewById(R.id.thumbView);
				if (thumb != null && thumb.getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		String cache = context.getCacheDir().getCanonicalPath();
		// Lists the process's open file descriptors through Linux /proc and counts those whose
		// target lies under the app cache directory; none may remain once the pictures are shown.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertEquals(0, open.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(cache);
				} catch (IOException gone) {
					return false;
				}
			}).count());
		}
	}

	/** Job 2: the drawer switches the list kind and the title. */
	@Test
	public void drawerSwitchesTheListKind() throws Exception {
		String token = newUser();
		report(token, Pet.REPORT_LOST, BOA_VIAGEM, 1, 0, 0, "2024-01-01");
		report(token, Pet.REPORT_FOUND, BOA_VIAGEM, 2, 0, 0, "2024-01-01");
		// One report of each kind, each of a different category, so the first row's title tells
		// which kind is listed; donation and reproduction reports pass no date.
		report(token, Pet.REPORT_DONATION, BOA_VIAGEM, 3, 0, 0, null);
		report(token, Pet.REPORT_REPRODUCTION, BOA_VIAGEM, 7, 0, 1, null);
		PelleVikActivity board = start(BOA_VIAGEM);
		waitFor(() -> rows(board).equals(Arrays.asList("Cat | Boa Viagem, Recife - PE")));
		String[][] kinds = {{"Lost pets", "Dog"}, {"Pets for donation", "Bird"}, {"Pets for reproduction", "Horse"},
				{"Found pets", "Cat"}};
		// The order ends on found pets, the kind the board opened on, so switching back is checked
		// too.
		for (String[] kind : kinds) {
			drawer(board, kind[0]);
			assertEquals(kind[0], board.getSupportActionBar().getTitle().toString());
			waitFor(() -> header(board).equals("1 pet found") && rows(board).size() == 1
					&& rows(board).get(0).startsWith(kind[1]));
		}
	}

	/** Job 3: moves past 30 % of the visible span or zoom changes reload; load more brings the next page. */
	@Test
	public void cameraMovesReloadByTheThirtyPercentRuleAndLoadMorePages() throws Exception {
		String token = newUser();
		// Twenty-one reports, one more than the 20 rows of the first page, so a Load more row
		// appears.
		for (int i = 0; i < 21; i++) {
			report(token, Pet.REPORT_FOUND, PETROPOLIS, 1, 0, 0, "2024-02-01");
		}
		PelleVikActivity board = start(PETROPOLIS);
		waitHeader(board, "21 pets found");
		assertEquals(20, rows(board).size());
		ListView list = (ListView) board.findViewById(android.R.id.list);
		// Scrolling to the last position brings the footer into view; until idles the looper so it
		// is laid out before it is looked for.
		list.setSelection(list.getCount() - 1);
		until(() -> findByText(list, "Load more") != null);
		click(list, "Load more");
		waitFor(() -> rows(board).size() == 21);
		// After the last page the footer is gone from the whole window, not just the list.
		assertNull(findByText(board.getWindow().getDecorView(), "Load more"));

		GoogleMap map = map(board);
		report(token, Pet.REPORT_FOUND, PETROPOLIS, 1, 0, 0, "2024-02-01");
		// Zooming out one level at the same target reloads and picks up the report added just
		// before, giving 22.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom - 1));
		waitHeader(board, "22 pets found");
		report(token, Pet.REPORT_FOUND, PETROPOLIS, 1, 0, 0, "2024-02-01");
		pan(map, 0.2, 0);
		pan(map, 0, 0.25);
		// A 20 % pan north and a 25 % pan east are each under 30 % from the loaded position, so no
		// reload happens and the header keeps 22 though another report exists; the next pan is
		// measured from the last load, not from the previous pan.
		settle();
		assertEquals("22 pets found", header(board));
		pan(map, 0.2, 0); // 40 % from where the list was loaded
		waitHeader(board, "23 pets found");
		report(token, Pet.REPORT_FOUND, PETROPOLIS, 1, 0, 0, "2024-02-01");
		// A 35 % pan west from the position of the last load reloads again.
		pan(map, 0, -0.35);
		waitHeader(board, "24 pets found");
	}

	/** Job 3: a failed further page keeps the listed pets' markers; the footer row, picked with keys, opens nothing. */
	@Test
	public void aFailedFurtherPageKeepsTheMarkersAndTheFooterRowOpensNoReport() throws Exception {
		String token = newUser();
		for (int i = 0; i < 21; i++) {
			report(token, Pet.REPORT_FOUND, BRASILIA, 1, 0, 0, "2024-02-01");
		}
		PelleVikActivity board = start(BRASILIA);
		waitHeader(board, "21 pets found");
		ListView list = (ListView) board.findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		until(() -> findByText(list, "Load more") != null);
		// The stub's HttpServer sits in a private field, read by reflection so a failing context
		// can be added for the list path.
		Field field = WebService.class.getDeclaredField("server");
		field.setAccessible(true);
		HttpServer server = (HttpServer) field.get(webService());
		// Answers 500 with no body, length -1, on the list path while it is registered.
		HttpContext down = server.createContext("/lost_found_list.php", exchange -> { // the service fails a while
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		try {
			click(list, "Load more");
			until(() -> findByText(list, "Internal Server Error") != null);
		} finally {
			// Removed in finally so later requests reach the stub again even if the wait fails.
			server.removeContext(down);
		}
		// The markers of the 20 rows already listed stay after the failed page.
		assertEquals(20, markers(board));

		drawer(board, "Pets for donation");
		waitHeader(board, "No pet found");
		ListView donations = (ListView) board.findViewById(android.R.id.list);
		// Leaving touch mode lets the list hold a selection, which key navigation needs.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a keyboard or a D-pad
		donations.requestFocus();
		// One DOWN per item is enough to reach the last position, the footer row.
		for (int i = 0; i < donations.getCount(); i++) {
			key(board, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals(donations.getCount() - 1, donations.getSelectedItemPosition());
		key(board, KeyEvent.KEYCODE_ENTER);
		// ENTER on the footer row starts no activity.
		assertNull(shadowOf(board).getNextStartedActivity());
	}

	/** Job 3: the header, a swipe and Back expand and collapse the map; my-location centres on the device. */
	@Test
	public void headerSwipeAndBackExpandAndCollapseTheMap() throws Exception {
		PelleVikActivity board = start(LOURDES);
		View list = board.findViewById(R.id.listLayout), myLocation = board.findViewById(R.id.myLocationButton);
		ListView listView = (ListView) board.findViewById(android.R.id.list);
		// The count header sits inside the list; clicking it expands the map, hiding the list and
		// showing the my-location button.
		listView.findViewById(R.id.recordsView).performClick();
		animate();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, myLocation.getVisibility());
		GoogleMap map = map(board);
		// Moves the camera away so the my-location click has to bring it back to the centre start
		// set from CENTRE.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-19.95, -43.90)));
		myLocation.performClick();
		assertEquals(-19.9330, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-43.9440, map.getCameraPosition().target.longitude, 1e-6);
		// Back collapses the map again.
		board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		animate();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, myLocation.getVisibility());

		long now = SystemClock.uptimeMillis();
		// The touch starts on the list's last pixel row, below the rows, then drags 400 pixels
		// down; the downward swipe hides the list.
		int y = listView.getHeight() - 1; // below the rows, the list itself
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, y + 300, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, y + 400, 0));
		animate();
		assertEquals(View.GONE, list.getVisibility());
		// onKeyDown returns true, so Back is taken by the collapse rather than closing the board.
		assertTrue(board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		animate();
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/** Job 4: the filter screens (category, breed, dates, order; gender for reproduction) reload the list. */
	@Test
	public void filterScreensReloadTheList() throws Exception {
		String token = newUser();
		// Three found reports, two dogs of different breeds and dates and one cat, plus two
		// reproduction reports that differ only in gender.
		report(token, Pet.REPORT_FOUND, COPACABANA, 1, 5, 0, "2024-01-10");
		report(token, Pet.REPORT_FOUND, COPACABANA, 1, 7, 0, "2024-03-05");
		report(token, Pet.REPORT_FOUND, COPACABANA, 2, 0, 0, "2024-02-01");
		report(token, Pet.REPORT_REPRODUCTION, COPACABANA, 7, 0, 1, null);
		report(token, Pet.REPORT_REPRODUCTION, COPACABANA, 7, 0, 2, null);
		PelleVikActivity board = start(COPACABANA);
		waitHeader(board, "3 pets found");

		Activity filter = openFilter(board, FoundFilterActivity.class);
		choose(filter, R.id.categoryLayout, "Dog");
		choose(filter, R.id.orderLayout, "Oldest first");
		// Category Dog drops the cat; oldest first puts the earlier beagle before the boxer.
		apply(board, filter);
		waitFor(() -> rows(board).equals(Arrays.asList("Dog Beagle | Copacabana, Rio de Janeiro - RJ",
				"Dog Boxer | Copacabana, Rio de Janeiro - RJ")));

		filter = openFilter(board, FoundFilterActivity.class);
		assertEquals("Dog", text(filter, R.id.categorySubtitle));
		choose(filter, R.id.breedLayout, "Boxer");
		// Months are zero-based, so the range runs from the second month to the last day of the
		// year; the boxer's date lies inside, and the breed choice leaves only it.
		date(filter, R.id.dateIniLayout, 2024, 1, 1);
		date(filter, R.id.dateEndLayout, 2024, 11, 31);
		apply(board, filter);
		waitFor(() -> rows(board).equals(Arrays.asList("Dog Boxer | Copacabana, Rio de Janeiro - RJ")));

		drawer(board, "Pets for reproduction");
		waitHeader(board, "2 pets found");
		// The fab opens the filter of the kind now listed.
		filter = openFilter(board, ReproductionFilterActivity.class);
		choose(filter, R.id.genderLayout, "Female");
		apply(board, filter);
		waitHeader(board, "1 pet found");
	}

	/** Job 5: the toolbar's search moves the map to the address and reloads; an unknown one says so. */
	@Test
	public void toolbarSearchMovesTheMapToTheAddress() throws Exception {
		// The report lies at Savassi while the board starts at Pampulha, so it shows only once the
		// map moves there.
		report(newUser(), Pet.REPORT_FOUND, SAVASSI, 4, 0, 0, "2024-05-05");
		PelleVikActivity board = start(PAMPULHA);
		waitHeader(board, "No pet found");
		Toolbar toolbar = (Toolbar) board.findViewById(R.id.toolbar);
		SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search));
		assertEquals("Search an address", search.getQueryHint().toString());
		// The search reaches the running board as a new ACTION_SEARCH intent, as the search view
		// would send it.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "savassi"));
		waitHeader(board, "1 pet found");
		assertEquals(-19.9380, map(board).getCameraPosition().target.latitude, 0.001);
		assertEquals(Arrays.asList("Rabbit | Savassi, Belo Horizonte - MG"), rows(board));

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Nowhere Land"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Address not found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// An unknown address leaves the camera where the last search put it.
		assertEquals(-19.9380, map(board).getCameraPosition().target.latitude, 0.001);
	}

	/** Job 6: picking a suggestion (the VIEW intent the search view sends) moves the map there. */
	@Test
	public void pickedSuggestionMovesTheMap() throws Exception {
		PelleVikActivity board = start(PAMPULHA);
		// The last path segment is the gazetteer id, Barra here.
		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("content://br.com.pellevik.provider.suggestion/address/" + BARRA)));
		waitFor(() -> Math.abs(map(board).getCameraPosition().target.latitude - -13.0094) < 0.001);
		assertEquals(-38.5300, map(board).getCameraPosition().target.longitude, 0.001);
	}

	/** Job 7: a shared report link opens that report's screen. */
	@Test
	public void sharedLinksOpenTheReportScreen() throws Exception {
		Object[][] kinds = {{Pet.REPORT_LOST, LostViewActivity.class}, {Pet.REPORT_FOUND, FoundViewActivity.class},
				{Pet.REPORT_DONATION, DonationViewActivity.class}, {Pet.REPORT_REPRODUCTION, ReproductionViewActivity.class}};
		for (Object[] kind : kinds) {
			// A new user for each kind, so the user list's only row is the report just made.
			String token = newUser();
			int report = (Integer) kind[0];
			report(token, report, BARRA, 1, 0, 2, "2024-06-01");
			PelleVikWS ws = PelleVikWS.getInstance(context);
			// Kinds up to 2 use the lost and found calls, 3 the donation calls, the rest the
			// reproduction calls; a page of one row from the user's own list gives the new
			// report's id.
			InputStream mine = report <= 2 ? ws.lostFoundUserList(token, 0, 1, null, null, null, null, null)
					: report == 3 ? ws.donationUserList(token, 0, 1, null, null, null, null)
					: ws.reproductionUserList(token, 0, 1, null, null, null, null, null);
			int id = json(mine).getJSONArray("list").getJSONObject(0).getInt("id");
			// The get call's data object carries the report's url.
			String link = json(report <= 2 ? ws.lostFoundGet(id) : report == 3 ? ws.donationGet(id) : ws.reproductionGet(id))
					.getJSONObject("data").getString("url");
			// Opening the board with that url as a VIEW intent starts the matching view screen
			// with the id as a long extra.
			PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
			Intent view = shadowOf(board).getNextStartedActivity();
			assertEquals(link, ((Class<?>) kind[1]).getName(), view.getComponent().getClassName());
			assertEquals(link, id, view.getLongExtra("br.com.pellevik.id", 0));
		}
	}

	/** The link rule: the first segment picks the kind, the last is the id; anything else opens nothing. */
	@Test
	public void linkParsing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The middle segments of /doacao/a/b/9 are ignored; a lone kind segment, a non-numeric
		// last segment, an unknown first segment and the root start nothing.
		String[][] cases = {{"/perdido/cachorro-beagle-barra/42", "LostViewActivity", "42"},
				{"/encontrado/7", "FoundViewActivity", "7"}, {"/doacao/a/b/9", "DonationViewActivity", "9"},
				{"/reproducao/cavalo/15", "ReproductionViewActivity", "15"}, {"/perdido"}, {"/perdido/beagle"},
				{"/adocao/x/3"}, {"/"}};
		for (String[] c : cases) {
			AppUtils.startViewActivity(activity, Uri.parse("http://www.animal-board.example" + c[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			// One-element rows are the cases that must start nothing.
			if (c.length == 1) {
				assertNull(c[0], started);
			} else {
				assertEquals(c[0], "br.com.pellevik.app." + c[1], started.getComponent().getClassName());
				assertEquals(c[0], Long.parseLong(c[2]), started.getLongExtra("br.com.pellevik.id", 0));
			}
		}
	}

	/** Job 8: the map area and the list kind come back on the next start, or the current position, per setting. */
	@Test
	public void mapAreaAndListKindComeBackOnTheNextStart() throws Exception {
		// The only donation report, at Savassi, away from the start place.
		report(newUser(), Pet.REPORT_DONATION, SAVASSI, 6, 0, 0, null);
		PelleVikActivity board = start(PAMPULHA);
		drawer(board, "Pets for donation");
		waitHeader(board, "No pet found");
		map(board).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-19.9380, -43.9350)));
		waitHeader(board, "1 pet found");
		// The board is destroyed so the next start reads what it kept.
		stop();

		// Started at Pampulha again, yet the title and the camera come back from the last run.
		PelleVikActivity again = start(PAMPULHA);
		assertEquals("Pets for donation", again.getSupportActionBar().getTitle().toString());
		waitHeader(again, "1 pet found");
		assertEquals(-19.9380, map(again).getCameraPosition().target.latitude, 0.002);
		stop();

		// With mapInitPosition set to currentPosition the camera goes to the device location,
		// while the list kind is still restored.
		PelleVikPreferences.getInstance(context).getEditor().putString("mapInitPosition", "currentPosition").commit();
		PelleVikActivity third = start(PAMPULHA);
		assertEquals("Pets for donation", third.getSupportActionBar().getTitle().toString());
		waitHeader(third, "No pet found");
		assertEquals(-19.8510, map(third).getCameraPosition().target.latitude, 1e-6);
	}

	/** Job 9: the rate prompt on the fourth start; "later" asks again three starts on, "rate" and "no" stop it. */
	@Test
	public void ratePromptOnTheFourthStart() {
		// Each answer runs on the start count the one before left; only No, thanks begins from
		// cleared preferences.
		for (String answer : new String[] {"Later", "Rate now", "No, thanks"}) {
			if (answer.equals("No, thanks")) {
				context.getSharedPreferences("PelleVik", 0).edit().clear().commit(); // a fresh install
			}
			// Three starts with no prompt; for Rate now these are the three starts after Later, so
			// the prompt then comes on the fourth.
			for (int i = 0; i < 3; i++) {
				assertNull(ratePrompt());
			}
			AlertDialog dialog = ratePrompt();
			assertEquals("Rate the app", shadowOf(dialog).getTitle().toString());
			click(dialog.getWindow().getDecorView(), answer);
			assertFalse(dialog.isShowing());
			if (answer.equals("Rate now")) {
				assertEquals("market://details?id=br.com.pellevik",
						shadowOf(controller.get()).getNextStartedActivity().getDataString());
			}
			// After Later the next answer's three starts are the check; after Rate now or No,
			// thanks four more starts must show no prompt.
			for (int i = 0; i < (answer.equals("Later") ? 0 : 4); i++) {
				assertNull(ratePrompt());
			}
		}
	}

	/** Job 10: the turn-location-on prompt when location is off, and "do not ask again". */
	@Test
	public void turnLocationOnPrompt() {
		LocationManager lm = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
		// With both providers off location counts as off, and the prompt shows at start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Location is off", shadowOf(dialog).getTitle().toString());
		// The positive button opens the location settings screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(board).getNextStartedActivity().getAction());

		board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The neutral button stops the prompt: the next board shows no new dialog, so the latest
		// dialog is still this one.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		Robolectric.buildActivity(PelleVikActivity.class).setup();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	// The board as a user drives it

	private PelleVikActivity start(int place) {
		// Compares each row's first cell with the place id; a place missing from CENTRE leaves the
		// previous location.
		for (double[] c : CENTRE) {
			if (c[0] == place) {
				setLocation(c[1], c[2]);
			}
		}
		controller = Robolectric.buildActivity(PelleVikActivity.class).setup();
		PelleVikActivity board = controller.get();
		// Setup returns before the list loads, so this waits until the header shows either
		// wording: No pet found, 1 pet found or a number of pets found.
		waitFor(() -> header(board).matches("No pet found|\\d+ pets? found"));
		return board;
	}

	/** Starts the board; the rate prompt if it shows, else null (and the board ends). */
	private AlertDialog ratePrompt() {
		// Builds a new board on each call; the prompt is recognized by its laterButton, so other
		// dialogs do not count.
		controller = Robolectric.buildActivity(PelleVikActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.laterButton) != null) {
			return (AlertDialog) dialog;
		}
		// Without a prompt the board is ended before the next build.
		stop();
		return null;
	}

	private void stop() {
		// finish first, so the board is finishing when it is destroyed.
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	private static String header(Activity board) {
		// The count header, such as 2 pets found.
		return text(board, R.id.recordsMapView);
	}

	/** The rows the list holds, as "title | place". */
	private static List<String> rows(Activity board) {
		ListView list = (ListView) board.findViewById(android.R.id.list);
		// The list wraps the pets adapter with header and footer views, so rows are read from the
		// wrapped adapter without the count header or the Load more footer; each row view is built
		// fresh with a null convert view.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(text(row, R.id.titleText) + " | " + text(row, R.id.info2Text));
		}
		return rows;
	}

	private static GoogleMap map(PelleVikActivity board) {
		// The map the tests move the camera on directly.
		return ((SupportMapFragment) board.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The markers the map draws. */
	private static int markers(PelleVikActivity board) throws Exception {
		// The count comes from a private markers list on the GoogleMap, read by reflection.
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		return ((List<?>) markers.get(map(board))).size();
	}

	/** A user's drag by the given fractions of the visible span. */
	private static void pan(GoogleMap map, double latitude, double longitude) {
		// Example: with a visible span of 0.02 degrees of latitude, pan(map, 0.2, 0) moves the
		// target 0.004 degrees north.
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		LatLng target = map.getCameraPosition().target;
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
				target.latitude + latitude * (bounds.northeast.latitude - bounds.southwest.latitude),
				target.longitude + longitude * (bounds.northeast.longitude - bounds.southwest.longitude))));
	}

	private static void drawer(PelleVikActivity board, String entry) {
		DrawerLayout drawer = (DrawerLayout) board.findViewById(R.id.drawer);
		// Opens the drawer, lets the animation end, clicks the entry in the navigation view, and
		// requires the drawer to be closed afterwards.
		drawer.openDrawer(Gravity.LEFT);
		animate();
		click(board.findViewById(R.id.navigation), entry);
		animate();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}

	/** Clicks the view showing the text, or its nearest clickable parent. */
	private static void click(View root, String text) {
		View view = findByText(root, text);
		assertNotNull(text, view);
		// The view holding the text may have no listener, so this climbs to the first parent that
		// has one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static void key(Activity board, int code) {
		// Down then up, then the looper is idled so the key's work runs before the caller checks.
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitHeader(Activity board, String text) {
		try {
			// On timeout the waiting helper's AssertionError is replaced by an equals check, so a
			// failure shows the expected and actual header text.
			until(() -> header(board).equals(text));
		} catch (AssertionError e) {
			assertEquals(text, header(board));
		}
	}

	/** Waits as waitFor does, letting frames (layout) run too. */
	private static void until(java.util.function.BooleanSupplier condition) {
		// Each poll advances the main looper by 20 ms before checking.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** Lets animations and frames run. */
	private static void animate() {
		// Ten steps of 100 ms, one second in all.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private <T extends Activity> T openFilter(PelleVikActivity board, Class<T> type) {
		board.findViewById(R.id.fab).performClick();
		// peek leaves the started intent for apply to take; the fab must start the expected filter
		// class.
		Intent intent = shadowOf(board).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void apply(PelleVikActivity board, Activity filter) {
		filter.findViewById(R.id.okButton).performClick();
		assertTrue(filter.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
		// The filter's result code goes back to the board with null data, as the board's result
		// handler would get it.
		shadowOf(board).receiveResult(started.intent, shadowOf(filter).getResultCode(), null);
	}


	// Test data, through the app's own PelleVikWS

	private String newUser() throws Exception {
		// A random e-mail gives each call its own account, so user lists hold only that account's
		// reports.
		return register(UUID.randomUUID() + "@example.com", "secret");
	}

	private void report(String token, int report, int place, int category, int breed, int gender, String date)
			throws Exception {
		Pet pet = new Pet();
		pet.report = report;
		pet.petCategoryId = category;
		pet.petCategoryName = PetCategory.getCategoryName(context, category);
		pet.petBreedId = breed;
		// Breed 0 means no breed: the name is null and the row title shows only the category.
		pet.petBreedName = breed > 0 ? PetBreed.getBreedName(context, category, breed) : null;
		pet.gender = gender;
		// Null for kinds without a date; otherwise the text is parsed as year, month and day.
		pet.lostFoundDate = date == null ? null : java.sql.Date.valueOf(date);
		pet.description = "Seen near the square";
		pet.geoAddressId = place;
		// One picture per report, so each row has a thumbnail to load.
		pet.files = new ArrayList<>(Arrays.asList(jpeg("pet.jpg", Color.rgb(200, 120, 40))));
		publish(context, token, pet);
	}

	private static JSONObject json(InputStream in) throws Exception {
		// Reads the whole stream as UTF-8 and parses it as one JSON object.
		return new JSONObject(AppUtils.readString(in, Charset.forName("UTF-8")));
	}
}
