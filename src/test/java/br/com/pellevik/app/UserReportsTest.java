/*
 * Robolectric tests for the user's own report lists (lost, found, donation, reproduction), their
 * filter screens and their edit forms. Reports are created straight through the web-service
 * wrapper, and an account is added so that the activities run as that user. The helpers then drive
 * the screens: rows() waits for a list's loader, edit() opens a row's form, and save() waits for
 * the save to finish. Stored values are read back from the service as JSON, and filter screens are
 * started from a list's menu, with their result delivered back to the list by hand.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.account.UserViewActivity;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.content.preferences.UserLostFilterPreferences;
import br.com.pellevik.content.preferences.UserReproductionFilterPreferences;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** My reports (jobs 18 and 19): the four lists with their filters, and the edit form. */
public class UserReportsTest extends AppTestCase {

	/** Reports a pet in Vila Mariana (geo address 2) through the app's create call; returns its id. */
	private int report(String token, int report, int category, String date, int gender) throws Exception {
		// The pet carries one generated JPEG and geo address 2. Only report, category, date and
		// gender vary between calls.
		Pet p = new Pet();
		p.report = report;
		p.petCategoryId = category;
		p.petCategoryName = PetCategory.getCategoryName(context, category);
		p.description = "A pet";
		p.geoAddressId = 2;
		p.gender = gender;
		p.lostFoundDate = Date.valueOf(date);
		p.files = new ArrayList<>();
		p.files.add(jpeg("pet.jpg", 0xff336699));
		PelleVikWS ws = PelleVikWS.getInstance(context);
		InputStream mine;
		// Report kinds 1 and 2 use the lost/found calls and 3 uses the donation calls; the tests
		// pass 5 for reproduction, which falls to the last branch.
		if (report <= 2) {
			ws.lostFoundCreate(token, p, null);
			mine = ws.lostFoundUserList(token, 0, 99, report, null, null, null, null);
		} else if (report == 3) {
			ws.donationCreate(token, p, null);
			mine = ws.donationUserList(token, 0, 99, null, null, null, null);
		} else {
			ws.reproductionCreate(token, p, null);
			mine = ws.reproductionUserList(token, 0, 99, null, null, null, null, null);
		}
		// The new id is taken as the largest id in the user's list of that kind, which relies on
		// each create getting a higher id. An empty list yields 0.
		JSONArray list = new JSONObject(AppUtils.readString(mine, StandardCharsets.UTF_8)).getJSONArray("list");
		int id = 0;
		for (int i = 0; i < list.length(); i++) {
			id = Math.max(id, list.getJSONObject(i).getInt("id"));
		}
		return id;
	}

	private static String get(String json, String key) throws Exception {
		// Service responses wrap the record in a "data" object, and every value is read back as a
		// string.
		return new JSONObject(json).getJSONObject("data").getString(key);
	}

	/** Opens the map board's drawer and clicks the entry. */
	private static void drawer(Activity board, String entry) {
		((DrawerLayout) board.findViewById(R.id.drawer)).openDrawer(Gravity.LEFT);
		// The drawer must be open and laid out before its entry can be found. The click then goes
		// to the text's parent, the menu item view.
		settle();
		((View) findByText(board.findViewById(R.id.navigation), entry).getParent()).performClick();
	}

	private static <T extends Activity> T started(Activity from, Class<T> kind) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// This fails fast if the board started a different screen than the test expects.
		assertEquals(kind.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	/** The rows the list shows once its loader has finished (the footer left out). */
	private static ListView rows(Activity activity, int count) {
		// getCount() includes the footer row, so a page of 20 reports reads as 21. The wait also
		// covers the list not existing yet.
		waitFor(() -> activity.findViewById(android.R.id.list) != null && ((ListView) activity
				.findViewById(android.R.id.list)).getCount() - 1 == count);
		settle();
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The row as the list's adapter shows it. */
	private static View view(ListView list, int position) {
		// This builds a fresh row from the adapter, so the check does not depend on which rows the
		// ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String row(ListView list, int position) {
		// The four row texts are joined with " | ", which is the format the asserts compare
		// against.
		View row = view(list, position);
		return text(row, R.id.titleText) + " | " + text(row, R.id.info1Text) + " | " + text(row, R.id.info2Text)
				+ " | " + text(row, R.id.info3Text);
	}

	/** Clicks the row and waits for the edit form to be filled. */
	private static void edit(ListView list, int position) {
		// Passing the adapter's item id lets the click handler identify the report.
		list.performItemClick(view(list, position), position, list.getItemIdAtPosition(position));
		Activity activity = (Activity) list.getContext();
		// Switcher child 1 is the edit form, and it is shown only once the report has loaded.
		waitFor(() -> activity.findViewById(R.id.switcher) != null
				&& ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		settle();
	}

	private static void pick(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		settle();
	}

	/** Sets the date in the open picker (a year below 0 keeps the one it shows) and accepts it. */
	private static void date(int year, int month, int day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month is 0-based, as in DatePickerDialog.updateDate.
		if (year >= 0) {
			dialog.updateDate(year, month, day);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Save from the form's menu; waits until its progress dialog is gone. */
	private static void save(Activity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A ProgressDialog as the latest dialog shows that the save actually started; the wait
		// then covers the whole request.
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void theDrawerOpensMyListsWithMyReportsTheirStatusAndPaging() throws Exception {
		String token = register("lists@reports.test", "secret1");
		// There are 21 lost reports dated 2026-01-11 through 2026-01-31 (10 + i for i = 1..21),
		// one more than the first page holds.
		for (int i = 1; i <= 21; i++) {
			report(token, 1, 1, "2026-01-" + (10 + i), 0);
		}
		report(token, 2, 2, "2026-02-03", 0);
		report(token, 3, 3, "2026-02-03", 0);
		report(token, 5, 1, "2026-02-03", 1);
		// The other user's report must not appear, so the lost list's total stays at 21.
		report(register("someone-else@reports.test", "secret1"), 1, 1, "2026-01-31", 0);
		// Adding the account with this token makes the app act as the first user.
		addAccount("lists@reports.test", "secret1", token);

		PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		drawer(board, "My lost pets");
		UserLostActivity lost = started(board, UserLostActivity.class);
		// The first page holds 20 rows, and the newest date (1/31/26) comes first.
		ListView list = rows(lost, 20);
		assertEquals("Dog | Lost on 1/31/26 | Vila Mariana, São Paulo - SP | On going", row(list, 0));
		TextView status = (TextView) view(list, 0).findViewById(R.id.info3Text);
		// The "On going" status is painted with colorPositive.
		assertEquals(context.getResources().getColor(R.color.colorPositive), status.getCurrentTextColor());
		((View) findByText(list, "Load more").getParent()).performClick();
		// "Load more" appends the 21st report.
		rows(lost, 21);

		String[] lists = {"My found pets", "My donations", "My reproduction offers"};
		// Kind 2 with category 2 shows as a Cat found, kind 3 with category 3 as a Bird for
		// donation, and kind 5 with gender 1 as a Male for reproduction.
		String[] expected = {"Cat | Found on 2/3/26", "Bird | For donation", "Dog | Male for reproduction"};
		for (int i = 0; i < lists.length; i++) {
			drawer(board, lists[i]);
			Activity mine = started(board, new Class[] {UserFoundActivity.class, UserDonationActivity.class,
					UserReproductionActivity.class}[i]);
			assertTrue(row(rows(mine, 1), 0).startsWith(expected[i] + " | Vila Mariana, São Paulo - SP | On going"));
		}
	}

	@Test
	public void withoutAnAccountMyListsAskForOneAndOpenTheAccountScreenAndAStaleOneIsRefused() {
		for (Class<? extends Activity> kind : new Class[] {UserLostActivity.class, UserFoundActivity.class,
				UserDonationActivity.class, UserReproductionActivity.class}) {
			// With no account, each list shows the login dialog before creating its list view.
			Activity activity = Robolectric.buildActivity(kind).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("You need an account for this. Log in or create one.", shadowOf(dialog).getMessage());
			assertNull(activity.findViewById(android.R.id.list));
			// The positive button starts the account screen and finishes the list.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(activity::isFinishing);
			assertEquals(UserViewActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
		// An account whose token the service rejects still opens the list, but the list shows "Not
		// authorized" instead of rows.
		addAccount("stale@reports.test", "secret1", "a-token-the-service-never-gave");
		Activity stale = Robolectric.buildActivity(UserFoundActivity.class).setup().get();
		waitFor(() -> findByText(stale.findViewById(android.R.id.list), "Not authorized") != null);
	}

	@Test
	public void aRowOpensItsEditFormTheOwnerSavesTheChangesAndAClosedReportLeavesThePublicList() throws Exception {
		String token = register("edit@reports.test", "secret1");
		int id = report(token, 1, 1, "2026-03-01", 1);
		addAccount("edit@reports.test", "secret1", token);
		// Lost-filter status 0 keeps the report in the list after the edit below closes it.
		UserLostFilterPreferences.getInstance(context).getEditor().putInt("status", 0).commit();
		PelleVikWS ws = PelleVikWS.getInstance(context);
		// Matching on "id":N, in the raw JSON detects whether the public list contains this
		// report.
		String area = "\"id\":" + id + ",";
		// The public lost list inside this bounding box holds the new report while its status is
		// On going.
		assertTrue(AppUtils.readString(ws.lostFoundList(0, 99, 1, -23.601, -23.577, -46.6465, -46.6225, null, null,
				null, null, "newest"), StandardCharsets.UTF_8).contains(area));

		UserLostActivity activity = Robolectric.buildActivity(UserLostActivity.class).setup().get();
		edit(rows(activity, 1), 0);
		assertEquals("On going", ((Spinner) activity.findViewById(R.id.statusSpinner)).getSelectedItem());
		assertEquals("March 1, 2026", text(activity, R.id.dateEdit));
		// The form saves these positions as values: status position 1 becomes 2, category position
		// 1 becomes 2, breed position 3 becomes Himalayan, and gender position 2 becomes 2.
		pick(activity, R.id.statusSpinner, 1);
		pick(activity, R.id.categorySpinner, 1);
		pick(activity, R.id.breedSpinner, 3);
		pick(activity, R.id.genderSpinner, 2);
		activity.findViewById(R.id.dateEdit).performClick();
		// The month is 0-based, so (2026, 1, 14) is February 14 and is stored as 2026-02-14.
		date(2026, 1, 14);
		((EditText) activity.findViewById(R.id.moreEdit)).setText("Grey cat, very shy");
		save(activity);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		String saved = AppUtils.readString(ws.lostFoundGet(id), StandardCharsets.UTF_8);
		assertEquals("2 2 Himalayan 2 2026-02-14 Grey cat, very shy", get(saved, "status") + " "
				+ get(saved, "petCategoryId") + " " + get(saved, "petBreedName") + " " + get(saved, "gender") + " "
				+ get(saved, "lostFoundDate") + " " + get(saved, "description"));
		// Up leaves the form, and the list reloads with the edited report.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		ListView list = rows(activity, 1);
		assertEquals("Cat Himalayan | Lost on 2/14/26 | Vila Mariana, São Paulo - SP | Closed, solved", row(list, 0));
		// Closed statuses are drawn in red.
		assertEquals(Color.RED, ((TextView) view(list, 0).findViewById(R.id.info3Text)).getCurrentTextColor());
		// Once closed, the report drops out of the public list for the same box.
		assertFalse(AppUtils.readString(ws.lostFoundList(0, 99, 1, -23.601, -23.577, -46.6465, -46.6225, null,
				null, null, null, "newest"), StandardCharsets.UTF_8).contains(area));
	}

	@Test
	public void donationAndReproductionFormsSaveTheirGenderAndOnlyTheOwnerMaySave() throws Exception {
		String token = register("forms@reports.test", "secret1");
		// The donation report has gender 0, and the reproduction report has category 2 and gender
		// 2.
		int donation = report(token, 3, 1, "2026-03-01", 0);
		int reproduction = report(token, 5, 2, "2026-03-01", 2);
		addAccount("forms@reports.test", "secret1", token);
		PelleVikWS ws = PelleVikWS.getInstance(context);

		UserDonationActivity donations = Robolectric.buildActivity(UserDonationActivity.class).setup().get();
		edit(rows(donations, 1), 0);
		// The donation form hides the date field.
		assertEquals(View.GONE, donations.findViewById(R.id.dateEdit).getVisibility());
		// Donation gender position 1 stores gender 1, and status position 2 stores status 3.
		pick(donations, R.id.genderSpinner, 1);
		pick(donations, R.id.statusSpinner, 2);
		save(donations);
		String saved = AppUtils.readString(ws.donationGet(donation), StandardCharsets.UTF_8);
		assertEquals("1 3", get(saved, "gender") + " " + get(saved, "status"));

		UserReproductionActivity reproductions = Robolectric.buildActivity(UserReproductionActivity.class).setup().get();
		edit(rows(reproductions, 1), 0);
		// Stored gender 2 shows as "Female" in the reproduction form.
		assertEquals("Female", ((Spinner) reproductions.findViewById(R.id.genderSpinner)).getSelectedItem());
		// Here position 0 stores gender 1, so this spinner's positions do not match the donation
		// form's.
		pick(reproductions, R.id.genderSpinner, 0);
		save(reproductions);
		assertEquals("1", get(AppUtils.readString(ws.reproductionGet(reproduction), StandardCharsets.UTF_8), "gender"));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// Another user reaching the form of this report is refused by the service, and told so.
		AccountManager.get(context).removeAccountExplicitly(UserAccountUtils.getAccount(context));
		addAccount("intruder@reports.test", "secret1", register("intruder@reports.test", "secret1"));
		// Opening the form by report id skips the list, whose rows would belong to the new user.
		reproductions.onListItemClick(reproduction);
		waitFor(() -> ((ViewSwitcher) reproductions.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		pick(reproductions, R.id.statusSpinner, 2);
		save(reproductions);
		// The refused save shows the service's message in an alert, and the stored status stays 1.
		assertEquals("Not authorized", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("1", get(AppUtils.readString(ws.reproductionGet(reproduction), StandardCharsets.UTF_8), "status"));
	}

	@Test
	public void eachEditFormSavesOnlyALoadedReportAndSurvivesARotationWhileLoadingAndOneThatCutsASave() throws Exception {
		String token = register("rotate@reports.test", "secret1");
		// One report of each kind is created, each with category 1 (Dog) and gender 1.
		for (int report : new int[] {1, 2, 3, 5}) {
			report(token, report, 1, "2026-03-01", 1);
		}
		addAccount("rotate@reports.test", "secret1", token);
		Class<? extends Activity>[] kinds = new Class[] {UserLostActivity.class, UserFoundActivity.class,
				UserDonationActivity.class, UserReproductionActivity.class};
		for (int i = 0; i < kinds.length; i++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(kinds[i]).setup();
			ListView list = rows(controller.get(), 1);
			list.performItemClick(view(list, 0), 0, list.getItemIdAtPosition(0));
			// The form is added, and its load runs but is not delivered until the main looper idles.
			((FragmentActivity) controller.get()).getSupportFragmentManager().executePendingTransactions();
			Dialog before = ShadowDialog.getLatestDialog();
			shadowOf(controller.get()).clickMenuItem(R.id.menu_save);
			// A save before the form has loaded shows no progress dialog, so the latest dialog is
			// unchanged.
			assertSame(before, ShadowDialog.getLatestDialog());
			// Recreating the activity during the load must still end with the form shown and
			// filled.
			controller.recreate();
			waitFor(() -> ((ViewSwitcher) controller.get().findViewById(R.id.switcher)).getDisplayedChild() == 1);
			pick(controller.get(), R.id.breedSpinner, 3);
			String breed = ((PetBreed) ((Spinner) controller.get().findViewById(R.id.breedSpinner)).getSelectedItem()).name;
			((EditText) controller.get().findViewById(R.id.moreEdit)).setText("Brown, very shy");
			shadowOf(controller.get()).clickMenuItem(R.id.menu_save);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Recreating in the middle of the save must still dismiss the progress dialog and keep
			// the form with the user's edits.
			controller.recreate();
			waitFor(() -> !progress.isShowing());
			settle();
			Activity activity = controller.get();
			assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
			assertEquals("Brown, very shy " + breed, text(activity, R.id.moreEdit) + " "
					+ ((PetBreed) ((Spinner) activity.findViewById(R.id.breedSpinner)).getSelectedItem()).name);
			// Saved from the restored form, the list restored behind it reloads with the change.
			shadowOf(activity).clickMenuItem(R.id.menu_save);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Back returns to the list, whose row title becomes "Dog" plus the chosen breed once
			// it reloads.
			activity.onBackPressed();
			waitFor(() -> findByText(activity.getWindow().getDecorView(), "Dog " + breed) != null);
		}
	}

	/** Opens the list's filter screen from its menu. */
	private static Activity filter(Activity list) throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_filter);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The filter screen's class is read from the started intent, so one helper serves all four
		// lists.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Picks an entry of the dialog that the filter screen's line opens. */
	private static void choose(Activity filter, int line, int entry) {
		filter.findViewById(line).performClick();
		settle();
		// The line's click opens a list dialog, and the entry is picked from it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		settle();
	}

	/** OK on the filter screen, its result handed back to the list. */
	private static void ok(Activity list, Activity filter) {
		filter.findViewById(R.id.okButton).performClick();
		assertTrue(filter.isFinishing());
		// The list receives the filter screen's own intent and result code by hand, as its
		// activity result.
		shadowOf(list).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), null);
	}

	private static String subtitles(Activity filter) {
		// Each subtitle is joined with "/", so an unset date shows as nothing between the slashes.
		return text(filter, R.id.statusSubtitle) + "/" + text(filter, R.id.categorySubtitle) + "/"
				+ text(filter, R.id.dateIniSubtitle) + "/" + text(filter, R.id.dateEndSubtitle);
	}

	@Test
	public void theFilterScreenNarrowsMyListAndClearShowsEverything() throws Exception {
		String token = register("filter@reports.test", "secret1");
		report(token, 1, 1, "2026-03-01", 0);
		report(token, 1, 2, "2026-03-05", 0);
		Pet closed = new Pet();
		closed.id = report(token, 1, 1, "2026-03-08", 0);
		// The chained assignment sets both report and petCategoryId to 1 (a lost Dog).
		closed.report = closed.petCategoryId = 1;
		closed.status = Pet.STATUS_SUCCESS;
		closed.petCategoryName = "Dog";
		closed.description = "A pet";
		closed.geoAddressId = 2;
		closed.lostFoundDate = Date.valueOf("2026-03-08");
		// Updating the third report to STATUS_SUCCESS closes it before the list is opened.
		PelleVikWS.getInstance(context).lostFoundUpdate(token, closed);
		addAccount("filter@reports.test", "secret1", token);

		UserLostActivity activity = Robolectric.buildActivity(UserLostActivity.class).setup().get();
		// The default "On going" filter hides the closed report, leaving 2 rows, with the 3/5 Cat
		// first.
		assertEquals("Cat | Lost on 3/5/26 | Vila Mariana, São Paulo - SP | On going", row(rows(activity, 2), 0));
		Activity filter = filter(activity);
		assertEquals("On going/All//", subtitles(filter));
		// Status entry 0 is All and category entry 1 is Dog. The start date (2026, 2, 2) is March
		// 2, which keeps only the Dog of 3/8 and excludes the one of 3/1.
		choose(filter, R.id.statusLayout, 0);
		choose(filter, R.id.categoryLayout, 1);
		filter.findViewById(R.id.dateIniLayout).performClick();
		settle();
		date(2026, 2, 2);
		assertEquals("All/Dog/March 2, 2026/", subtitles(filter));
		ok(activity, filter);
		assertEquals("Dog | Lost on 3/8/26 | Vila Mariana, São Paulo - SP | Closed, solved", row(rows(activity, 1), 0));

		filter = filter(activity);
		assertEquals("All/Dog/March 2, 2026/", subtitles(filter));
		// Clear resets every field, and OK then shows all 3 reports.
		shadowOf(filter).clickMenuItem(R.id.menu_clear);
		assertEquals("All/All//", subtitles(filter));
		ok(activity, filter);
		rows(activity, 3);
	}

	@Test
	public void theReproductionFilterChecksTheDateOrderAndFiltersByGender() throws Exception {
		UserReproductionFilterPreferences prefs = UserReproductionFilterPreferences.getInstance(context);
		// The defaults are status 1, category 0, gender 0, and date values of 0 that read as null
		// Dates.
		assertEquals("1 0 0 0 0 null null", prefs.getStatus() + " " + prefs.getPetCategory() + " " + prefs.getGender()
				+ " " + prefs.getDateIni() + " " + prefs.getDateEnd() + " " + prefs.getDateIniAsDate() + " "
				+ prefs.getDateEndAsDate());
		String token = register("gender@reports.test", "secret1");
		report(token, 5, 1, "2026-03-01", 1);
		report(token, 5, 1, "2026-03-01", 2);
		addAccount("gender@reports.test", "secret1", token);

		UserReproductionActivity activity = Robolectric.buildActivity(UserReproductionActivity.class).setup().get();
		rows(activity, 2);
		Activity filter = filter(activity);
		assertEquals("All", text(filter, R.id.genderSubtitle));
		// Gender entry 2 is Female, which is saved to the preferences as gender 2.
		choose(filter, R.id.genderLayout, 2);
		filter.findViewById(R.id.dateEndLayout).performClick();
		settle();
		// A negative year accepts the date the picker already shows as the end date.
		date(-1, 0, 0);
		filter.findViewById(R.id.dateIniLayout).performClick();
		settle();
		// January 1 of next year as the start date comes after that end date, so OK refuses with a
		// toast and the screen stays open.
		date(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		filter.findViewById(R.id.okButton).performClick();
		assertEquals("The start date must not be after the end date", ShadowToast.getTextOfLatestToast());
		assertFalse(filter.isFinishing());
		filter.findViewById(R.id.clearIniButton).performClick();
		// Once the start date is cleared, only the end subtitle holds a date.
		assertTrue((text(filter, R.id.genderSubtitle) + "/" + subtitles(filter)).matches("Female/On going/All//\\w+ \\d+, \\d{4}"));
		ok(activity, filter);
		// Only the female report is left.
		assertTrue(row(rows(activity, 1), 0).startsWith("Dog | Female for reproduction"));
		assertEquals(2, prefs.getGender());
	}

	@Test
	public void statusNameAndColour() {
		TextView view = new TextView(context);
		Pet pet = new Pet();
		int[] colours = {context.getResources().getColor(R.color.colorPositive), Color.RED, Color.RED};
		String[] names = {"On going", "Closed, solved", "Closed, given up"};
		// Statuses 1 to 3 map to the names and colours in the arrays above.
		for (int status = 1; status <= 3; status++) {
			pet.status = status;
			pet.setStatusName(view);
			assertEquals(names[status - 1], view.getText().toString());
			assertEquals(colours[status - 1], view.getCurrentTextColor());
		}
		// Status 0 gets the "Closed, given up" name, and its colour is not checked.
		pet.status = 0;
		pet.setStatusName(view);
		assertEquals("Closed, given up", view.getText().toString());
	}
}
