/*
 * Drives the report wizards end to end under Robolectric. Each test signs a fresh user in and
 * opens a wizard from the report screen or the lost list, then walks its steps by clicking on
 * shown labels. It then reads the published report back through PelleVikWS. signIn fills the
 * shared token field, which the per-user lists read, so it must run before them. Step changes,
 * dialogs and uploads finish on the main looper, so the helpers settle or wait before asserting.
 * Photos go in by answering the gallery or camera request the wizard started.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.http.PelleVikWSContext;
import br.com.pellevik.utils.AppUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ReportWizardTest extends AppTestCase {

	/**
	 * The real session token of the newest user; set by signIn even when the device account is
	 * given another value, so the per-user lists and the retry can use it.
	 */
	private String token;

	/** Job 15, from the round button of "my lost": the report is in the public list at its place and in mine. */
	@Test
	public void lostReportFromMyLostIsPublishedAndListed() throws Exception {
		// The map board left its centre at Moema: the nearest place is suggested first and the map shows it.
		PelleVikWSContext.getInstance().setLatitude(-23.6010);
		PelleVikWSContext.getInstance().setLongitude(-46.6650);
		signIn(null);
		UserLostActivity mine = Robolectric.setupActivity(UserLostActivity.class);
		settle();
		mine.findViewById(R.id.fab).performClick();
		// The round button starts the wizard for a result; peeking leaves the request in place so
		// the list can be answered with it later through receiveResult.
		Intent start = shadowOf(mine).peekNextStartedActivityForResult().intent;
		// Built from that same intent so the wizard gets the extras the lost list sent.
		ActivityController<UserLostFoundNewActivity> c = Robolectric.buildActivity(UserLostFoundNewActivity.class, start).setup();
		Activity w = c.get();
		assertEquals("Which pet was lost?", text(w, R.id.title));
		// Dog has a breed step, so the breed list comes before the date step.
		click(w, "Dog");
		click(w, "Labrador");
		assertEquals("When was the pet lost?", text(w, R.id.title));
		pickDate(w);
		click(w, "Next");
		((Spinner) w.findViewById(R.id.genderSpinner)).setSelection(2);
		((EditText) w.findViewById(R.id.moreEdit)).setText("Black with a red collar");
		// The spinner position chosen above is what the server later reports as gender 2 in the
		// final assertion.
		click(w, "Next");
		pickAddress(c, "sao paulo", "Moema, São Paulo - SP, Brasil");
		// The address step shows its map in a child fragment; its camera target must follow the
		// picked suggestion and match the longitude set in the context above.
		Fragment where = c.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
		LatLng shown = ((SupportMapFragment) where.getChildFragmentManager().findFragmentById(R.id.mapLayout))
				.getMap().getCameraPosition().target;
		assertEquals(-46.6650, shown.longitude, 1e-6);
		click(w, "Next");
		// One photo from each source, so the report's detail later holds two pictures.
		addPhoto(w, R.id.galleryButton, jpeg("lost1.jpg", 0xff202020));
		addPhoto(w, R.id.cameraButton, jpeg("lost2.jpg", 0xffa02020));
		click(w, "Next");
		publish(w);
		click(w, "Finish");
		assertTrue(w.isFinishing());
		// Hands the wizard's OK result back to the list, which must reload and show a row labelled
		// with category and breed.
		shadowOf(mine).receiveResult(start, Activity.RESULT_OK, null);
		waitFor(() -> findByText(mine.getWindow().getDecorView(), "Dog Labrador") != null);
		// A box around the centre set at the top, sorted newest first, so the first row is the
		// report just made.
		JSONObject pet = published(PelleVikWS.getInstance(context).lostFoundList(0, 20, 1, -23.62, -23.58, -46.68, -46.65,
				null, null, null, null, "newest"), id -> PelleVikWS.getInstance(context).lostFoundGet(id));
		// Joins breed, gender from spinner position 2, the picked date, the typed description and
		// the picture count of two.
		assertEquals("Labrador 2 2026-11-20 Black with a red collar 2", pet.getString("petBreedName") + " " + pet.getInt("gender")
				+ " " + pet.getString("lostFoundDate") + " " + pet.getString("description") + " " + pet.getJSONArray("pictures").length());
	}

	/** Job 16, from the drawer's "report": a rabbit (no breed step), the address looked up, then "new report". */
	@Test
	public void donationWizardPublishesAndStartsOver() throws Exception {
		signIn(null);
		Activity w = startFromReportNew(R.id.donationOption).get();
		assertEquals("Which pet is for donation?", text(w, R.id.title));
		// Rabbit has no breed step, so the next view already holds the description field.
		click(w, "Rabbit");
		((EditText) w.findViewById(R.id.moreEdit)).setText("Tame, eats anything");
		click(w, "Next");
		((EditText) w.findViewById(R.id.addressEdit)).setText("Pinheiros");
		// Typed text with no suggestion picked: the wizard looks the address up itself and only
		// then shows the photo step, hence the wait below.
		click(w, "Next");
		waitFor(() -> w.findViewById(R.id.cameraButton) != null);
		addPhoto(w, R.id.cameraButton, jpeg("donation.jpg", 0xff20a020));
		click(w, "Next");
		publish(w);
		// "New report" restarts the same activity at the first step instead of finishing it, and
		// the pet model is cleared, so its category id reads 0 again.
		click(w, "New report");
		assertEquals("Which pet is for donation?", text(w, R.id.title));
		assertEquals(0, ((UserDonationNewActivity) w).pet.petCategoryId);
		JSONObject pet = published(PelleVikWS.getInstance(context).donationList(0, 20, -23.58, -23.56, -46.70, -46.68,
				null, null, null, null, "newest"), id -> PelleVikWS.getInstance(context).donationGet(id));
		// With no breed step the breed id stays 0, so the string reads category, 0, description
		// and one picture.
		assertEquals("Rabbit 0 Tame, eats anything 1", pet.getString("petCategoryName") + " " + pet.getInt("petBreedId")
				+ " " + pet.getString("description") + " " + pet.getJSONArray("pictures").length());
	}

	/** Job 17, from the drawer's "report": female cat, the report in the owner's reproduction list. */
	@Test
	public void reproductionWizardPublishesWithItsGender() throws Exception {
		signIn(null);
		ActivityController<UserReproductionNewActivity> c = startFromReportNew(R.id.reproductionOption);
		Activity w = c.get();
		assertEquals("Which pet is for reproduction?", text(w, R.id.title));
		click(w, "Cat");
		click(w, "Siamese");
		// The reproduction gender spinner starts on Male; position 1 is chosen next, which the
		// server reports as gender 2.
		assertEquals("Male", ((Spinner) w.findViewById(R.id.genderSpinner)).getSelectedItem());
		((Spinner) w.findViewById(R.id.genderSpinner)).setSelection(1);
		((EditText) w.findViewById(R.id.moreEdit)).setText("Calm, vaccinated");
		click(w, "Next");
		pickAddress(c, "liberdade", "Liberdade, São Paulo - SP, Brasil");
		click(w, "Next");
		addPhoto(w, R.id.galleryButton, jpeg("reproduction.jpg", 0xff2020a0));
		click(w, "Next");
		publish(w);
		// The fresh user has only this one report, so the first row of their own list is it.
		JSONObject pet = published(PelleVikWS.getInstance(context).reproductionUserList(token, 0, 20, null, null, null, null, null),
				id -> PelleVikWS.getInstance(context).reproductionGet(id));
		assertEquals("Siamese 2 Liberdade 1", pet.getString("petBreedName") + " " + pet.getInt("gender") + " "
				+ pet.getString("neighborhood") + " " + pet.getJSONArray("pictures").length());
	}

	/** The breed step only for dogs, cats and birds (both ways); required date, description and address. */
	@Test
	public void stepsSkipBreedsAndRequireTheirFields() throws Exception {
		signIn(null);
		ActivityController<UserLostFoundNewActivity> c = startFromReportNew(R.id.foundOption);
		Activity w = c.get();
		// Horse has no breed step, so the date step follows the category at once.
		click(w, "Horse");
		assertEquals("When was the pet found?", text(w, R.id.title));
		click(w, "Previous");
		assertEquals("Which pet was found?", text(w, R.id.title));
		// Bird does have a breed step, shown here by one of its breeds in the list.
		click(w, "Bird");
		assertNotNull(findByText(w.getWindow().getDecorView(), "Canary"));
		// Back from the breed step returns to the categories, where Turtle, also without breeds,
		// is picked.
		w.onBackPressed();
		settle();
		click(w, "Turtle");
		// Next with no date leaves the step and sets the error on the date field's
		// TextInputLayout.
		click(w, "Next");
		assertEquals("Required field", error(w, R.id.dateEdit));
		pickDate(w);
		// Recreating after the pick must keep the date in the field.
		w = c.recreate().get();
		assertEquals("November 20, 2026", text(w, R.id.dateEdit));
		click(w, "Next");
		((EditText) w.findViewById(R.id.moreEdit)).setText("   ");
		// A description of spaces only counts as empty.
		click(w, "Next");
		assertEquals("Required field", error(w, R.id.moreEdit));
		((EditText) w.findViewById(R.id.moreEdit)).setText("Green shell");
		// Moves to the address step; the Next after it, with the field empty, must flag the
		// address.
		click(w, "Next");
		click(w, "Next");
		assertEquals("Required field", error(w, R.id.addressEdit));
		((EditText) w.findViewById(R.id.addressEdit)).setText("Nowhere Land");
		click(w, "Next");
		// An address the lookup cannot resolve brings up a platform AlertDialog, and the wizard
		// stays on the address step.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		assertNotNull(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Address not found"));
		assertEquals("Where was the pet found?", text(c.get(), R.id.title));
	}

	/** None, a non-local pick and a fourth photo are refused; a photo can be removed. */
	@Test
	public void photoStepTakesOneToThreeLocalPhotos() throws Exception {
		signIn(null);
		UserDonationNewActivity w = (UserDonationNewActivity) startFromReportNew(R.id.donationOption).get();
		click(w, "Iguana");
		((EditText) w.findViewById(R.id.moreEdit)).setText("Small");
		click(w, "Next");
		((EditText) w.findViewById(R.id.addressEdit)).setText("Mooca");
		click(w, "Next");
		// The photo list exists only once the address lookup has passed.
		waitFor(() -> w.findViewById(R.id.photoLayout) != null);
		// Next with no photo is refused by a toast.
		click(w, "Next");
		assertEquals("Add at least one photo", ShadowToast.getTextOfLatestToast());
		w.findViewById(R.id.galleryButton).performClick();
		// The gallery answers with a content Uri of another app's provider, which the wizard
		// rejects as not stored on the device.
		shadowOf(w).receiveResult(shadowOf(w).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.cloud/photos/7")));
		settle();
		assertEquals("This image is not stored on the device", ShadowToast.getTextOfLatestToast());
		// Three local photos fill the limit.
		for (int i = 1; i <= 3; i++) {
			addPhoto(w, R.id.galleryButton, jpeg("photo" + i + ".jpg", 0xff000000 + i));
		}
		// Empties the queue of started activities so the assertNull below proves the camera button
		// started nothing.
		shadowOf(w).clearNextStartedActivities();
		w.findViewById(R.id.cameraButton).performClick();
		assertEquals("You can add at most 3 photos", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(w).getNextStartedActivity());
		ViewGroup rows = (ViewGroup) w.findViewById(R.id.photoLayout);
		// Removing the first row shifts the rest up, so photo2 moves to index 0.
		rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
		assertEquals("photo2.jpg", text(rows.getChildAt(0), R.id.nameText));
		click(w, "Next");
		publish(w);
		// Three added and one removed, so the published report has two pictures.
		assertEquals(2, published(PelleVikWS.getInstance(context).donationUserList(token, 0, 20, null, null, null, null),
				id -> PelleVikWS.getInstance(context).donationGet(id)).getJSONArray("pictures").length());
	}

	/** Without an account the wizard asks for one; recreation keeps the entries; a failed upload can be tried again. */
	@Test
	public void wizardNeedsAccountKeepsEntriesAndRetries() throws Exception {
		// No account yet: the wizard shows the account dialog and builds no step, so the title
		// view is absent.
		ActivityController<UserReproductionNewActivity> c = startFromReportNew(R.id.reproductionOption);
		assertNotNull(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Account needed"));
		assertNull(c.get().findViewById(R.id.title));
		// The account stores "expired", so the later upload fails with Not authorized, while token
		// keeps the real value for the retry.
		android.accounts.Account account = signIn("expired");
		c = startFromReportNew(R.id.reproductionOption);
		click(c.get(), "Horse");
		((Spinner) c.get().findViewById(R.id.genderSpinner)).setSelection(1);
		((EditText) c.get().findViewById(R.id.moreEdit)).setText("Strong");
		// Recreation must keep the chosen gender and the typed description.
		Activity w = c.recreate().get();
		assertEquals("Female", ((Spinner) w.findViewById(R.id.genderSpinner)).getSelectedItem());
		assertEquals("Strong", text(w, R.id.moreEdit));
		click(w, "Next");
		((EditText) w.findViewById(R.id.addressEdit)).setText("Santana");
		w = c.recreate().get();
		assertEquals("Santana", text(w, R.id.addressEdit));
		// Back from the address step returns to the description step with its text kept.
		w.onBackPressed();
		settle();
		assertEquals("Strong", text(w, R.id.moreEdit));
		click(w, "Next");
		((EditText) w.findViewById(R.id.addressEdit)).setText("Santana");
		click(w, "Next");
		// A final copy of w for the lambdas, since w is reassigned above.
		Activity p = w;
		waitFor(() -> p.findViewById(R.id.cameraButton) != null);
		addPhoto(w, R.id.cameraButton, jpeg("retry.jpg", 0xff808080));
		click(w, "Next");
		// The failed upload switches the title to Error and puts the server's message in the tip.
		waitFor(() -> "Error".equals(text(p, R.id.title)));
		assertEquals("Not authorized", text(w, R.id.tip));
		// The real token goes into the device account so that Try again can succeed.
		AccountManager.get(context).setAuthToken(account, "br.com.pellevik", token);
		click(w, "Try again");
		publish(w);
		// After publishing, back finishes the wizard.
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	/** Recreated while the camera is open, the photo step keeps the photo; while uploading, the one upload reaches the new screen; closed while uploading, nothing breaks. */
	@Test
	public void photoAndUploadOutliveTheScreen() throws Exception {
		signIn(null);
		// Lost, donation and reproduction wizards run in turn, and only reproduction also runs
		// with close true, so four passes, all under the same user.
		for (int option : new int[] {R.id.lostOption, R.id.donationOption, R.id.reproductionOption}) {
			for (boolean close : option == R.id.reproductionOption ? new boolean[] {false, true} : new boolean[] {false}) {
				ActivityController<AbstractNewActivity> c = startFromReportNew(option);
				click(c.get(), "Horse");
				// Of the three, only the lost wizard has the date step here.
				if (option == R.id.lostOption) {
					pickDate(c.get());
					click(c.get(), "Next");
				}
				((EditText) c.get().findViewById(R.id.moreEdit)).setText("Tall");
				click(c.get(), "Next");
				((EditText) c.get().findViewById(R.id.addressEdit)).setText("Pinheiros");
				click(c.get(), "Next");
				waitFor(() -> c.get().findViewById(R.id.cameraButton) != null);
				// Passing c recreates the wizard while the camera request is open, so the result
				// must reach the new instance; the row count checks that the photo was kept.
				addPhoto(c.get(), R.id.cameraButton, jpeg("outlive" + option + close + ".jpg", 0xff408040), c);
				assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.photoLayout)).getChildCount());
				// Clicked directly, without settling, so the upload's result stays queued on the
				// main looper while the screen is recreated or closed.
				c.get().findViewById(R.id.nextButton).performClick();
				// Runs the fragment change to the upload step so its progress bar can be found.
				c.get().getSupportFragmentManager().executePendingTransactions();
				// The upload has begun (its first bytes are written); its result waits for the main looper.
				ProgressBar bar = (ProgressBar) c.get().findViewById(R.id.progressBar);
				// Polls at most 500 times, 10 ms apart, about five seconds in all, until the bar
				// moves or turns indeterminate.
				for (int i = 0; i < 500 && bar.getProgress() == 0 && !bar.isIndeterminate(); i++) {
					Thread.sleep(10);
				}
				// Closing mid-upload: back, then the full teardown, and settle so the queued
				// result runs against the destroyed screen; nothing else is checked.
				if (close) {
					c.get().onBackPressed();
					c.pause().stop().destroy();
					settle();
					continue;
				}
				// Recreating mid-upload: the new instance must get the one upload's result, show
				// Published and set RESULT_OK.
				c.recreate();
				waitFor(() -> !"Publishing…".equals(text(c.get(), R.id.title)));
				assertEquals("Published", text(c.get(), R.id.title));
				assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
				// One report in the user's donation list proves the upload ran once despite the
				// recreation.
				if (option == R.id.donationOption) {
					assertEquals(1, new JSONObject(read(PelleVikWS.getInstance(context).donationUserList(token, 0, 20, null, null, null,
							null))).getJSONArray("list").length());
				}
			}
		}
	}

	/** A new user of the replacement, logged in on the device; with a token given, that one is stored. */
	private android.accounts.Account signIn(String stored) throws Exception {
		// nanoTime makes each email new, so every test gets a user with no earlier reports.
		String email = "wizard" + System.nanoTime() + "@example.com";
		token = register(email, "secret");
		// With null the real token goes into the device account; otherwise the given value does,
		// while the field keeps the real one.
		return addAccount(email, "secret", stored == null ? token : stored);
	}

	/** Starts the wizard as the drawer's "report" screen does. */
	@SuppressWarnings("unchecked")
	private static <A extends Activity> ActivityController<A> startFromReportNew(int option) throws Exception {
		// The report screen, where each option starts a different wizard.
		ReportNewActivity report = Robolectric.setupActivity(ReportNewActivity.class);
		report.findViewById(option).performClick();
		Intent intent = shadowOf(report).getNextStartedActivity();
		// The class comes from the started intent's component, so the caller's type argument must
		// match it; the cast is unchecked.
		ActivityController<A> c = Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup();
		// Lets the first step show before the controller is returned.
		settle();
		return c;
	}

	/**
	 * Opens the picker from the date field, sets the date and confirms it; updateDate counts
	 * months from zero, so 10 is the eleventh month, as the label check spells out.
	 */
	private static void pickDate(Activity w) {
		w.findViewById(R.id.dateEdit).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 10, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("November 20, 2026", text(w, R.id.dateEdit));
	}

	/**
	 * The error lives on the TextInputLayout that is the field's direct parent; null when none is
	 * set.
	 */
	private static String error(Activity w, int field) {
		CharSequence error = ((TextInputLayout) w.findViewById(field).getParent()).getError();
		return error == null ? null : error.toString();
	}

	/** Waits for the upload, whose progress ran past the parts' length (the part headers count too). */
	private static void publish(Activity w) {
		waitFor(() -> !"Publishing…".equals(text(w, R.id.title)));
		assertEquals("Published", text(w, R.id.title));
		assertTrue(((ProgressBar) w.findViewById(R.id.progressBar)).isIndeterminate());
	}

	/**
	 * Fetches one report's detail by id, so published serves every kind of report.
	 */
	interface Get {
		InputStream get(long id) throws Exception;
	}

	/** The newest report of a list from the replacement, as its detail gives it. */
	private static JSONObject published(InputStream list, Get get) throws Exception {
		// The first row is taken as the newest; callers either sort by newest or have just one
		// report.
		JSONObject first = new JSONObject(read(list)).getJSONArray("list").getJSONObject(0);
		return new JSONObject(read(get.get(first.getLong("id")))).getJSONObject("data");
	}

	/**
	 * Searches the whole window for a view showing that text; the text doubles as the assertion
	 * message, so a missing label names itself.
	 */
	private static void click(Activity activity, String text) {
		View view = findByText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		view.performClick();
		settle();
	}

	/** Types the term and picks the first suggestion, which has that label. */
	private static void pickAddress(ActivityController<?> c, String term, String label) {
		// Gives the window focus before the address field is typed into.
		Activity activity = c.windowFocusChanged(true).get();
		AutoCompleteTextView address = (AutoCompleteTextView) activity.findViewById(R.id.addressEdit);
		address.requestFocus();
		address.setText(term);
		// The host's window reads as gone, so the list is opened as the typing would once the suggestions came.
		waitFor(() -> address.getAdapter().getCount() > 0);
		address.showDropDown();
		settle();
		// The nearest place comes first.
		assertEquals(label, address.getAdapter().getItem(0).toString());
		// The list sits in the field's private mPopup field, read by reflection; clicking row 0
		// picks the first suggestion.
		ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(address, "mPopup")).getListView();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		settle();
		// Picking a suggestion fills the field with its label.
		assertEquals(label, address.getText().toString());
	}

	private void addPhoto(Activity activity, int button, java.io.File picture) throws Exception {
		addPhoto(activity, button, picture, null);
	}

	/** Clicks the camera or gallery button; the gallery answers with a file Uri, the camera writes into its MediaStore row; with c, the wizard is recreated meanwhile. */
	private void addPhoto(Activity activity, int button, java.io.File picture, ActivityController<?> c) throws Exception {
		activity.findViewById(button).performClick();
		// The request is taken from the activity that made it and is answered later, even if a
		// recreated instance gets the answer.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		Uri uri = Uri.fromFile(picture);
		if (button == R.id.cameraButton) {
			// For the camera the wizard puts its output Uri in EXTRA_OUTPUT; the row's DATA column
			// gives the file path, and the picture is copied there as a camera would write it.
			// Files.copy fails if that file already exists.
			uri = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
			android.database.Cursor row = activity.getContentResolver().query(uri, null, null, null, null);
			row.moveToFirst();
			java.io.File out = new java.io.File(row.getString(row.getColumnIndex(android.provider.MediaStore.Images.Media.DATA)));
			out.getParentFile().mkdirs();
			java.nio.file.Files.copy(picture.toPath(), out.toPath());
		}
		if (c != null) {
			// Recreated before answering, so the result goes to the new instance.
			activity = c.recreate().get();
		}
		// The answer carries the file Uri for the gallery and the MediaStore Uri for the camera.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		settle();
	}

	/**
	 * Reads a whole response body as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		return AppUtils.readString(in, Charset.forName("utf-8"));
	}
}
