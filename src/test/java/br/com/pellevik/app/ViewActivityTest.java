/*
 * Robolectric tests drive the pet-report view screens against a web service. report() creates a
 * new owner through PelleVikWS, publishes a labrador report and reads its id back from the
 * service's list for that owner. It also overwrites the static owner field on each call. open()
 * builds a view activity and waits until its load has ended either way. The tests reach the
 * found-report screen from a board row and from a map marker, then check its texts, map camera,
 * toolbar fade, retry after an error, hidden phone, gallery launch, call, share and +1 links, and
 * the summary text for each report kind.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.utils.AppUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.plus.PlusOneButton;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric decode bitmaps with real native code, which loaded()
 * relies on when it reads the image's bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewActivityTest extends AppTestCase {

	/** The e-mail of the last report's owner. */
	static String owner;

	/** A new user (its phone shown or hidden) reports a labrador at Vila Mariana with the pictures, through PelleVikWS; returns the report's id. */
	static int report(Context context, int report, int gender, boolean showPhone, File... pictures) throws Exception {
		PelleVikWS ws = PelleVikWS.getInstance(context);
		UserAccount user = new UserAccount();
		// The random address gives every call a fresh account, so creation never hits a taken
		// e-mail.
		user.email = owner = UUID.randomUUID() + "@example.com";
		user.name = user.password = "Owner";
		user.lang = "en_US";
		// The token comes back with surrounding whitespace, so trim() is applied before the token
		// is used for the update and the list request.
		String token = ws.userAccountCreate(user).trim();
		// Phone and its visibility are not part of creation; they are sent afterwards with
		// userAccountUpdate under the new token.
		user.phone = "+55 (11) 98765-4321";
		user.showPhone = showPhone;
		ws.userAccountUpdate(token, user);
		Pet pet = new Pet();
		pet.report = report;
		pet.petCategoryId = 1;
		pet.petCategoryName = "Dog";
		pet.petBreedId = 25;
		pet.petBreedName = "Labrador";
		pet.lostFoundDate = java.sql.Date.valueOf("2026-03-01");
		pet.gender = gender;
		pet.description = "Black, friendly";
		pet.geoAddressId = 2;
		pet.files = new ArrayList<File>(Arrays.asList(pictures));
		// Picks the service's list prefix from the report code: 1 or 2 gives "lost_found_", 3
		// gives "donation_", and any other code gives "reproduction_". For example, code 5 asks
		// reproduction_user_list.php.
		String kind = report <= 2 ? "lost_found_" : report == 3 ? "donation_" : "reproduction_";
		publish(context, token, pet);
		// Page 0 with pageSize 1 asks only for the first entry. The owner is brand new and has
		// published just this report, so that entry is the report.
		try (InputStream in = new URL(webService().url() + kind + "user_list.php?page=0&pageSize=1&authToken=" + token).openStream()) {
			// The "\\A" delimiter makes the Scanner return the whole body as one token, which is
			// parsed as JSON; the id is read from list[0].
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("list").getJSONObject(0).getInt("id");
		}
	}

	/** The activity the intent starts, once its report has loaded or failed. */
	static <T extends AbstractViewActivity> T open(Class<T> kind, Intent intent) {
		// setup() runs the activity through create, start and resume before the wait.
		T activity = Robolectric.buildActivity(kind, intent).setup().get();
		// Either test is enough, so the wait also ends when the load failed and the switcher shows
		// its other child.
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
				|| ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		return activity;
	}

	private static Intent started(Activity activity) {
		// Robolectric queues started intents, and each call removes and returns the oldest one not
		// yet taken.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Whether the page's picture has come from the service. */
	static boolean loaded(View page) {
		// Expects the ImageView to hold a BitmapDrawable; a missing drawable or another drawable
		// type throws rather than returning false.
		return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap() != null;
	}

	@Test
	public void aReportOfEachKindShowsItsPicturesMapAndDetails() throws Exception {
		int found = report(context, 2, 0, true, jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE), jpeg("c.jpg", Color.GREEN));
		PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		ListView list = (ListView) board.findViewById(android.R.id.list);
		// The list's item ids are report ids, so the wait ends only once row 1 is the report just
		// published.
		waitFor(() -> list.getCount() > 2 && list.getItemIdAtPosition(1) == found);
		list.performItemClick(list.getChildAt(1), 1, found);
		Intent fromRow = started(board);
		// and from its marker's info window: a tap down the map's middle finds the marker
		ViewGroup map = (ViewGroup) board.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// Sends touch-up events down the map's vertical middle in 8-pixel steps. It stops when the
		// map gains a child view, taken as the marker's info window, or at the bottom edge.
		for (int y = 0; y < map.getHeight() && map.getChildCount() == 0; y += 8) {
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2, y, 0));
		}
		map.getChildAt(0).performClick();
		Intent fromMarker = started(board);
		// filterEquals ignores extras, so the id extras of both intents are compared separately
		// below.
		assertTrue(fromRow.filterEquals(fromMarker));
		assertEquals(Arrays.asList(found, found), Arrays.asList((int) fromRow.getLongExtra("br.com.pellevik.id", 0),
				(int) fromMarker.getLongExtra("br.com.pellevik.id", 0)));
		// Today's date, because the report was published during this test and the screen shows its
		// publication day.
		String date = DateFormat.getDateFormat(context).format(new java.util.Date());
		String day = DateFormat.getDateFormat(context).format(java.sql.Date.valueOf("2026-03-01"));
		AbstractViewActivity view = open(FoundViewActivity.class, fromRow);
		ViewPager gallery = (ViewPager) view.findViewById(R.id.gallery);
		// At page 0 the ViewPager holds only pages 0 and 1, its default one page off screen on
		// each side, so two children are expected although there are three pictures.
		waitFor(() -> gallery.getChildCount() == 2 && loaded(gallery.getChildAt(0)) && loaded(gallery.getChildAt(1)));
		assertEquals(Arrays.asList("1 of 3", "Dog Labrador", "Found on " + day, "Vila Mariana, São Paulo - SP", "Black, friendly",
				"Published on " + date, "+55 (11) 98765-4321"), Arrays.asList(text(view, R.id.galleryText), text(view, R.id.titleText),
				text(view, R.id.subtitleText), text(view, R.id.addressText), text(view, R.id.descriptionText),
				text(view, R.id.publishedText), text(view, R.id.phoneText)));
		// The map centres on the fixture's coordinates within 1e-4 degrees, at zoom exactly 14.
		CameraPosition camera = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition();
		assertEquals(LATITUDE, camera.target.latitude, 1e-4);
		assertEquals(LONGITUDE, camera.target.longitude, 1e-4);
		assertEquals(14, camera.zoom, 0);
		// The toolbar background fades with scroll. Half the gallery height must give alpha 0.5;
		// with a 240 px gallery, scrolling 120 gives 120/240. The 0.01 tolerance absorbs the
		// integer rounding of the scroll.
		view.findViewById(R.id.scrollView).scrollTo(0, (int) view.getResources().getDimension(R.dimen.view_gallery_height) / 2);
		assertEquals(0.5, view.findViewById(R.id.toolbarBg).getAlpha(), 0.01);

		// Each row holds the report code, the activity expected to open, the gender sent, and the
		// subtitle expected. Gender 2 on code 5 reads as female.
		Object[][] others = {{1, LostViewActivity.class, 0, "Lost on " + day}, {3, DonationViewActivity.class, 0, "For donation"},
				{5, ReproductionViewActivity.class, 2, "Female for reproduction"}};
		for (Object[] other : others) {
			int kind = (Integer) other[0];
			// AppUtils.startViewActivity starts, from the board, the screen for that code and id;
			// the next line picks up its intent.
			AppUtils.startViewActivity(board, kind, report(context, kind, (Integer) other[2], true, jpeg("d.jpg", Color.RED), jpeg("e.jpg", Color.BLUE)));
			view = open((Class<AbstractViewActivity>) other[1], started(board));
			// These reports have two pictures, hence "1 of 2".
			assertEquals(Arrays.asList("1 of 2", "Dog Labrador", other[3]), Arrays.asList(text(view, R.id.galleryText),
					text(view, R.id.titleText), text(view, R.id.subtitleText)));
		}
	}

	private AbstractViewActivity openFound(int id) {
		// The id goes in as a long, matching the long extra read from the intents the board
		// starts.
		return open(FoundViewActivity.class, new Intent(context, FoundViewActivity.class).putExtra("br.com.pellevik.id", (long) id));
	}

	@Test
	public void aFailedLoadOffersTryAgainAndAHiddenPhoneHidesTheCall() throws Exception {
		// One past the newest report id, so no report exists there yet and the first load fails.
		int id = report(context, 2, 0, true, jpeg("a.jpg", Color.RED)) + 1;
		AbstractViewActivity view = openFound(id);
		assertEquals("Service not found", text(view, R.id.errorText));
		// The service numbers reports in sequence, so the next report takes exactly the id the
		// screen failed on. This owner hides the phone.
		assertEquals(id, report(context, 2, 0, false, jpeg("b.jpg", Color.BLUE)));
		// Try again reloads the same id, which now exists.
		view.findViewById(R.id.tryButton).performClick();
		waitFor(() -> ((ViewSwitcher) view.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		assertEquals("Dog Labrador", text(view, R.id.titleText));
		// A hidden phone removes both the number and the call button from the layout.
		assertEquals(View.GONE, view.findViewById(R.id.phoneText).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.callButton).getVisibility());
	}

	@Test
	public void aPictureOpensTheGalleryAtIt() throws Exception {
		AbstractViewActivity view = openFound(report(context, 2, 0, true, jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE), jpeg("c.jpg", Color.GREEN)));
		ViewPager pager = (ViewPager) view.findViewById(R.id.gallery);
		// Jumps to page 1 without animation. From there pages 0, 1 and 2 are all within one page,
		// so the pager holds three children.
		pager.setCurrentItem(1, false);
		waitFor(() -> pager.getChildCount() == 3);
		assertEquals("2 of 3", text(view, R.id.galleryText));
		// Child order does not follow page order, so the shown page is found as the one whose left
		// edge equals the scroll offset.
		for (int i = 0; i < 3; i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).findViewById(R.id.image).performClick();
			}
		}
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started(view)).setup().get();
		ViewPager full = (ViewPager) gallery.findViewById(R.id.gallery);
		// The full-screen gallery opens at the picture that was tapped.
		assertEquals(1, full.getCurrentItem());
		assertEquals("2 of 3", text(gallery, R.id.galleryText));
		// From item 1, all three pages are kept and loaded.
		waitFor(() -> full.getChildCount() == 3 && loaded(full.getChildAt(0)) && loaded(full.getChildAt(1)) && loaded(full.getChildAt(2)));
		// The home (up) item finishes the gallery.
		Shadows.shadowOf(gallery).clickMenuItem(android.R.id.home);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void callDialsTheDigitsAndShareAndPlusOneGetTheLink() throws Exception {
		int id = report(context, 2, 0, true, jpeg("a.jpg", Color.RED));
		AbstractViewActivity view = openFound(id);
		view.findViewById(R.id.callButton).performClick();
		Intent call = started(view);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the digits are dialled: "+55 (11) 98765-4321" loses its plus, spaces, brackets and
		// hyphen to become tel:5511987654321.
		assertEquals("tel:5511987654321", call.getDataString());
		view.findViewById(R.id.shareButton).performClick();
		// Sharing starts a chooser, and the chooser carries the ACTION_SEND intent in
		// EXTRA_INTENT.
		Intent share = started(view).getParcelableExtra(Intent.EXTRA_INTENT);
		// The link's path holds the kind, a slug of category, breed and neighbourhood, and the
		// report id.
		String link = "http://www.animal-board.example/encontrado/dog-labrador-vila-mariana/" + id;
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "Look at this pet", link), Arrays.asList(share.getAction(),
				share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)));
		// PlusOneButton keeps its URL in a private field named "url", so the field is read by
		// reflection.
		Field url = PlusOneButton.class.getDeclaredField("url");
		url.setAccessible(true);
		assertEquals(link, url.get(view.findViewById(R.id.plusOneButton)));
	}

	@Test
	public void theSummaryFollowsTheKindAndTheGender() {
		Pet pet = new Pet();
		pet.lostFoundDate = java.sql.Date.valueOf("2026-03-01");
		String day = DateFormat.getDateFormat(context).format(pet.lostFoundDate);
		// no report 4; a reproduction whose gender is unset reads as female
		String[] summaries = {"Lost on " + day, "Found on " + day, "For donation", null, "Female for reproduction"};
		for (int report = 1; report <= 5; report++) {
			pet.report = report;
			assertEquals(summaries[report - 1], pet.getReportSummary(context));
		}
		// Setting the gender changes the reproduction summary to male.
		pet.gender = Pet.GENDER_MALE;
		assertEquals("Male for reproduction", pet.getReportSummary(context));
	}
}
