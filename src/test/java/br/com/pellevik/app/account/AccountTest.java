/*
 * Robolectric tests cover the account screens, working against the web service through PelleVikWS
 * and against the AccountManager. Helpers follow started intents into new activities with next(),
 * deliver a finished activity's result with handBack(), and recreate an activity while its request
 * is in flight with sendAcrossARotation(). alert() waits for the first answer dialog that is not
 * the progress dialog. ProfileProvider stands in for the contacts profile, so forms can be
 * prefilled from the device owner. Covered flows are log-in, account creation, social sign-in,
 * password recovery, password change, profile edit and log-out. Two tests also check that no
 * request address carries a password.
 */
package br.com.pellevik.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikActivity;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.http.UnauthorizedException;
import br.com.pellevik.content.model.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen (jobs 22 to 29): profile, log in, create, social log-in, recover, change, edit, log out. */
public class AccountTest extends AppTestCase {

	/** The device owner's profile, as the contacts provider gives it. */
	public static class ProfileProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, selection and sort, so every query gets the same two rows. Values are
		 * matched to the caller's projection by position, so MatrixCursor.addRow throws unless the
		 * projection has exactly eight columns; the eighth is the row's mimetype.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			// E-mail row: the address is in the first column and 1 in the second.
			c.addRow(new Object[] {"owner@example.com", 1, null, null, null, 0, null, Email.CONTENT_ITEM_TYPE});
			// Name row: "Owner" sits in the fourth column, with no family name.
			c.addRow(new Object[] {null, 0, null, "Owner", null, 0, null, StructuredName.CONTENT_ITEM_TYPE});
			return c;
		}
		/**
		 * Writes and type lookups are not needed by these tests and do nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private AccountManager am() {
		return AccountManager.get(context);
	}

	/** Logged in as the form does: the account with its token. */
	private Account logIn(String email, String password) throws Exception {
		// Stores the token the service returns for these credentials, with no password saved in
		// the account.
		return addAccount(email, null, PelleVikWS.getInstance(context).userAccountLogin(email, password));
	}

	private static UserViewActivity accountScreen() {
		UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		// Settled before returning, so the screen's start-up work is done before a test reads it.
		settle();
		return activity;
	}

	/** The activity the given one started, run up to resumed. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) {
		// Takes the next intent the activity started and builds whatever activity class the intent
		// names. The cast to T is unchecked, so a wrong T fails at the caller.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			// Turns an unknown class name into a test failure.
			throw new AssertionError(e);
		}
	}

	/** Hands a finished activity's result back to the one that started it. */
	private static void handBack(Activity from, Activity to) {
		// Only a finished activity has a result to hand back.
		assertTrue(from.isFinishing());
		// Delivers from's result code and data to the starting activity, as if from had returned
		// to it.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	/** Sends the form, rotates the screen before the answer is handled, then sends again from the new screen. */
	private static <T extends Activity> T sendAcrossARotation(ActivityController<T> controller, java.util.function.Consumer<T> send) {
		send.accept(controller.get());
		// recreate() destroys the instance and builds a new one, as a rotation does, before the
		// first request's answer has been handled.
		T again = controller.recreate().get();
		settle();
		// The second send runs on the new instance, which is the one returned.
		send.accept(again);
		return again;
	}

	private static CharSequence error(Activity a, int id) {
		// Assumes each field sits directly in a TextInputLayout, which holds the error text.
		return ((TextInputLayout) a.findViewById(id).getParent()).getError();
	}

	/** The message of the alert shown once the work is done (the progress dialog is an alert too). */
	private static String alert() {
		// ProgressDialog extends AlertDialog, so without the instanceof check the wait could end
		// on the progress dialog rather than the answer.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String profileName(Activity a) {
		return text(a, R.id.nameText);
	}

	@Test
	public void drawerHeaderOpensTheLogInFormThenTheProfile() throws Exception {
		// Registered under the contacts authority, so the log-in form can be prefilled with the
		// owner's e-mail.
		Robolectric.setupContentProvider(ProfileProvider.class, "com.android.contacts");
		PelleVikActivity board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		View header = ((NavigationView) board.findViewById(R.id.navigation)).getHeaderView(0);
		// With no account stored, the drawer header offers log-in.
		assertEquals("Access my account", text(header, R.id.text));
		header.performClick();
		UserViewActivity screen = next(board);
		assertEquals("owner@example.com", text(screen, R.id.emailEdit));

		// Makes a second account and fills its profile through the service, so the profile screen
		// has every field to show.
		String token = register("profile@example.com", "secret");
		UserAccount u = new UserAccount();
		u.name = "Ana Lima";
		u.lang = "en_US";
		u.phone = "11 5555-0000";
		// Gender 2 is shown as "Female" below.
		u.gender = 2;
		u.birthday = java.sql.Date.valueOf("1990-03-15");
		u.showPhone = true;
		PelleVikWS.getInstance(context).userAccountUpdate(token, u);
		// Once the account is stored, a newly built board shows its e-mail in the header.
		addAccount("profile@example.com", null, token);
		board = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		header = ((NavigationView) board.findViewById(R.id.navigation)).getHeaderView(0);
		assertEquals("profile@example.com", text(header, R.id.text));
		header.performClick();
		UserViewActivity profile = next(board);
		// The profile arrives asynchronously, so the name is awaited before the other fields are
		// read.
		waitFor(() -> "Ana Lima".equals(profileName(profile)));
		assertEquals("profile@example.com", text(profile, R.id.emailText));
		assertEquals("11 5555-0000", text(profile, R.id.phoneText));
		assertEquals("English", text(profile, R.id.languageText));
		assertEquals("Female", text(profile, R.id.genderText));
		// The birthday is shown in a long date form.
		assertEquals("March 15, 1990", text(profile, R.id.birthdayText));
		assertEquals("My phone is shown for contact", text(profile, R.id.showPhoneText));
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		register("login@example.com", "secret");
		UserViewActivity screen = accountScreen();
		type(screen, R.id.emailEdit, "login@example.com");
		type(screen, R.id.passwordEdit, "secret");
		click(screen, R.id.loginButton);
		// nameText exists only in the profile layout, so its presence shows that the screen
		// switched from the form to the profile.
		waitFor(() -> screen.findViewById(R.id.nameText) != null && "Ana Lima".equals(profileName(screen)));
		Account account = UserAccountUtils.getAccount(context);
		assertEquals("login@example.com", account.name);
		// The token stored under account type "br.com.pellevik" must be one the service accepts.
		assertNotNull(PelleVikWS.getInstance(context).userAccountGet(am().peekAuthToken(account, "br.com.pellevik")));
		assertEquals("You are logged in", ShadowToast.getTextOfLatestToast());
		assertNoPasswordInAnAddress();
	}

	/** Passwords go in request bodies: no address that the service or a proxy logs holds one. */
	private static void assertNoPasswordInAnAddress() {
		// Searches the service's access log of request addresses for "password=", ignoring case.
		assertTrue(webService().accessLog().stream().noneMatch(request -> request.toLowerCase().contains("password=")));
	}

	@Test
	public void logInFormRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		register("wrong@example.com", "secret");
		UserViewActivity screen = accountScreen();
		// A lone space counts as empty.
		type(screen, R.id.emailEdit, " ");
		click(screen, R.id.loginButton);
		assertEquals("Required field", error(screen, R.id.emailEdit));
		// Both empty fields are flagged in the same click, and no request is sent.
		assertEquals("Required field", error(screen, R.id.passwordEdit));
		type(screen, R.id.emailEdit, "wrong@example.com");
		type(screen, R.id.passwordEdit, "guess");
		click(screen, R.id.loginButton);
		assertEquals("Invalid e-mail or password", alert());
		// A refused log-in stores no account.
		assertNull(UserAccountUtils.getAccount(context));
	}

	@Test
	public void aRefusedTokenAsksForThePasswordEvenAfterARotationAndKeepsTheNewToken() throws Exception {
		register("again@example.com", "secret");
		// The account holds a good password but a token the service refuses, so opening the screen
		// starts the password prompt.
		Account account = addAccount("again@example.com", "secret", "stale-token");
		UserViewActivity screen = accountScreen();
		ActivityController<UserAuthActivity> controller = Robolectric.buildActivity(UserAuthActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup();
		type(controller.get(), R.id.passwordEdit, "guess");
		// The wrong password is sent, and the activity is recreated without settling in between.
		controller.get().findViewById(R.id.loginButton).performClick();
		UserAuthActivity login = controller.recreate().get();
		settle();
		// After recreation, no dialog from the discarded instance, whether progress or answer, is
		// left showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The e-mail survives recreation.
		assertEquals("again@example.com", text(login, R.id.emailEdit));
		type(login, R.id.passwordEdit, "secret");
		click(login, R.id.loginButton);
		waitFor(login::isFinishing);
		// The log-in's result goes back to the account screen, which then loads the profile.
		handBack(login, screen);
		waitFor(() -> screen.findViewById(R.id.nameText) != null && "Ana Lima".equals(profileName(screen)));
		// The same Account now holds a fresh token that the service accepts.
		assertNotNull(PelleVikWS.getInstance(context).userAccountGet(am().peekAuthToken(account, "br.com.pellevik")));
	}

	@Test
	public void aRotationWhileAnAccountFormIsSentLeavesItToSendAgain() throws Exception {
		register("turn@example.com", "secret");
		UserCreateActivity create = sendAcrossARotation(Robolectric.buildActivity(UserCreateActivity.class).setup(), a -> {
			for (int id : new int[] {R.id.emailEdit, R.id.nameEdit, R.id.passwordEdit, R.id.confirmEdit}) {
				// The e-mail field gets the taken address; name, password and confirmation all get
				// "secret".
				type(a, id, id == R.id.emailEdit ? "turn@example.com" : "secret");
			}
			a.findViewById(R.id.createButton).performClick();
		});
		assertEquals("This e-mail is already in use", alert());
		UserRecoverPasswordActivity recover = sendAcrossARotation(Robolectric.buildActivity(UserRecoverPasswordActivity.class).setup(), a -> {
			type(a, R.id.emailEdit, "nobody@example.com");
			a.findViewById(R.id.recoverButton).performClick();
		});
		assertEquals("User not found", alert());
		// The password-change form needs a stored account.
		Account account = logIn("turn@example.com", "secret");
		UserChangePasswordActivity change = sendAcrossARotation(Robolectric.buildActivity(UserChangePasswordActivity.class).setup(), a -> {
			type(a, R.id.currentEdit, "guess");
			type(a, R.id.newEdit, "better");
			type(a, R.id.confirmEdit, "better");
			shadowOf(a).clickMenuItem(R.id.menu_save);
		});
		assertEquals("The current password is wrong", alert());
		// A stale token makes the profile edit fail as not authorized.
		am().setAuthToken(account, "br.com.pellevik", "stale-token");
		UserAccount profile = new UserAccount();
		profile.lang = "pt_BR";
		// The edit form takes the current profile as the "br.com.pellevik.data" extra.
		UserEditActivity edit = sendAcrossARotation(Robolectric.buildActivity(UserEditActivity.class, new Intent(context,
				UserEditActivity.class).putExtra("br.com.pellevik.data", profile)).setup(), a -> {
			type(a, R.id.nameEdit, "Ana Lima");
			shadowOf(a).clickMenuItem(R.id.menu_save);
		});
		assertEquals("Not authorized", alert());
		// A failed send leaves every form open for another try.
		for (Activity a : new Activity[] {create, recover, change, edit}) {
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void aRotationWhileLoggingInLeavesTheFormToLogInAgain() throws Exception {
		register("spin@example.com", "secret");
		// The screen is settled first, so its log-in form is in place before the send.
		ActivityController<UserViewActivity> controller = Robolectric.buildActivity(UserViewActivity.class).setup();
		settle();
		UserViewActivity screen = sendAcrossARotation(controller, a -> {
			type(a, R.id.emailEdit, "spin@example.com");
			type(a, R.id.passwordEdit, "guess");
			a.findViewById(R.id.loginButton).performClick();
		});
		assertEquals("Invalid e-mail or password", alert());
		assertNull(UserAccountUtils.getAccount(context));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void createAnAccount() throws Exception {
		Robolectric.setupContentProvider(ProfileProvider.class, "com.android.contacts");
		UserViewActivity screen = accountScreen();
		click(screen, R.id.createButton);
		UserCreateActivity create = next(screen);
		// The form starts from the device owner's profile, whose name has no family name.
		waitFor(() -> text(create, R.id.nameEdit).length() > 0);
		assertEquals("Owner", text(create, R.id.nameEdit));
		type(create, R.id.emailEdit, "new@example.com");
		type(create, R.id.nameEdit, "Bia Souza");
		type(create, R.id.passwordEdit, "secret");
		type(create, R.id.confirmEdit, "secret");
		click(create, R.id.createButton);
		// A successful creation finishes the form.
		waitFor(create::isFinishing);
		assertEquals("Account created", ShadowToast.getTextOfLatestToast());
		handBack(create, screen);
		waitFor(() -> screen.findViewById(R.id.nameText) != null && "Bia Souza".equals(profileName(screen)));
		Account account = UserAccountUtils.getAccount(context);
		assertEquals("new@example.com", account.name);
		// Unlike the logIn() helper, creation stores the password in the account.
		assertEquals("secret", am().getPassword(account));
	}

	@Test
	public void createFormRefusesAMismatchAndATakenEmail() throws Exception {
		register("taken@example.com", "secret");
		UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class).setup().get();
		type(create, R.id.emailEdit, "taken@example.com");
		type(create, R.id.nameEdit, "Bia Souza");
		type(create, R.id.passwordEdit, "secret");
		// A mismatched confirmation is caught on the form, with the error on the confirmation
		// field and no request sent.
		type(create, R.id.confirmEdit, "secreto");
		click(create, R.id.createButton);
		assertEquals("The passwords do not match", error(create, R.id.confirmEdit));
		type(create, R.id.confirmEdit, "secret");
		click(create, R.id.createButton);
		// With matching passwords the request goes out, and the service refuses the taken address.
		assertEquals("This e-mail is already in use", alert());
		assertNull(UserAccountUtils.getAccount(context));
	}

	@Test
	public void logInWithFacebookAndWithGoogle() throws Exception {
		// The test sets the sign-in e-mail through this property and then expects the stored
		// account to carry it.
		System.setProperty("pellevik.signin.email", "facebook@example.com");
		UserViewActivity screen = accountScreen();
		click(screen, R.id.facebookButton);
		waitFor(() -> UserAccountUtils.getAccount(context) != null && screen.findViewById(R.id.nameText) != null);
		assertEquals("facebook@example.com", UserAccountUtils.getAccount(context).name);
		// The profile name expected for this sign-in is "facebook".
		waitFor(() -> "facebook".equals(profileName(screen)));

		// Removing the account makes the next screen start logged out.
		am().removeAccountExplicitly(UserAccountUtils.getAccount(context));
		System.setProperty("pellevik.signin.email", "google@example.com");
		UserViewActivity again = accountScreen();
		click(again, R.id.googlePlusButton);
		waitFor(() -> UserAccountUtils.getAccount(context) != null && again.findViewById(R.id.nameText) != null);
		Account account = UserAccountUtils.getAccount(context);
		assertEquals("google@example.com", account.name);
		waitFor(() -> "google".equals(profileName(again)));
		System.clearProperty("pellevik.signin.email");
	}

	@Test
	public void recoverThePassword() throws Exception {
		register("forgot@example.com", "secret");
		UserViewActivity screen = accountScreen();
		click(screen, R.id.forgotText);
		UserRecoverPasswordActivity recover = next(screen);
		type(recover, R.id.emailEdit, "forgot@example.com");
		click(recover, R.id.recoverButton);
		waitFor(recover::isFinishing);
		assertEquals("Request sent. Check your e-mail.", ShadowToast.getTextOfLatestToast());
		// The service's outbox entries read "to <address>: <subject>", so this finds a reset mail
		// sent to the account.
		assertTrue(webService().outbox().stream().anyMatch(m -> m.startsWith("to forgot@example.com: Password reset")));
	}

	@Test
	public void recoverFormRefusesAnEmptyAndAnUnknownEmail() {
		UserRecoverPasswordActivity recover = Robolectric.buildActivity(UserRecoverPasswordActivity.class).setup().get();
		// Nothing typed gives a field error without a request.
		click(recover, R.id.recoverButton);
		assertEquals("Required field", error(recover, R.id.emailEdit));
		type(recover, R.id.emailEdit, "nobody@example.com");
		click(recover, R.id.recoverButton);
		assertEquals("User not found", alert());
		assertFalse(recover.isFinishing());
	}

	@Test
	public void changeThePassword() throws Exception {
		register("change@example.com", "secret");
		logIn("change@example.com", "secret");
		UserViewActivity screen = accountScreen();
		click(screen, R.id.passwordButton);
		UserChangePasswordActivity change = next(screen);
		type(change, R.id.currentEdit, "secret");
		type(change, R.id.newEdit, "better");
		type(change, R.id.confirmEdit, "better");
		// Save is a menu item rather than a button.
		shadowOf(change).clickMenuItem(R.id.menu_save);
		waitFor(change::isFinishing);
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		// The service accepts the new password after the change.
		assertNotNull(PelleVikWS.getInstance(context).userAccountLogin("change@example.com", "better"));
		assertNoPasswordInAnAddress();
	}

	@Test
	public void changeFormRefusesAMismatchAndAWrongCurrentPassword() throws Exception {
		register("change2@example.com", "secret");
		logIn("change2@example.com", "secret");
		UserChangePasswordActivity change = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
		type(change, R.id.currentEdit, "secret");
		type(change, R.id.newEdit, "better");
		// "bettor" does not match "better", so the form refuses before any request.
		type(change, R.id.confirmEdit, "bettor");
		shadowOf(change).clickMenuItem(R.id.menu_save);
		assertEquals("The passwords do not match", error(change, R.id.confirmEdit));
		type(change, R.id.currentEdit, "guess");
		type(change, R.id.confirmEdit, "better");
		// With the confirmation fixed, the wrong current password reaches the service and is
		// refused.
		shadowOf(change).clickMenuItem(R.id.menu_save);
		assertEquals("The current password is wrong", alert());
		// The old password still works, so nothing was changed.
		assertNotNull(PelleVikWS.getInstance(context).userAccountLogin("change2@example.com", "secret"));
	}

	@Test
	public void editTheProfile() throws Exception {
		register("edit@example.com", "secret");
		logIn("edit@example.com", "secret");
		UserViewActivity screen = accountScreen();
		waitFor(() -> "Ana Lima".equals(profileName(screen)));
		click(screen, R.id.editButton);
		UserEditActivity edit = next(screen);
		type(edit, R.id.nameEdit, "Ana Maria Lima");
		type(edit, R.id.phoneEdit, "11 4444-1234");
		// Clicking the checkbox flips its state. The spinner selections that follow, language
		// index 2 and gender index 3, come out on the profile as Español and Other.
		edit.findViewById(R.id.showPhoneCheckbox).performClick();
		((Spinner) edit.findViewById(R.id.languageSpinner)).setSelection(2);
		((Spinner) edit.findViewById(R.id.genderSpinner)).setSelection(3);
		click(edit, R.id.birthdayEdit);
		// The birthday picker lives in a DialogFragment tagged "dateIni".
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("dateIni")).getDialog();
		// DatePicker months count from zero, so 6 is July, shown as "July 20, 1985".
		picker.updateDate(1985, 6, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		waitFor(edit::isFinishing);
		assertEquals("Account updated", ShadowToast.getTextOfLatestToast());
		handBack(edit, screen);
		waitFor(() -> "Ana Maria Lima".equals(profileName(screen)));
		assertEquals("11 4444-1234", text(screen, R.id.phoneText));
		assertEquals("Español", text(screen, R.id.languageText));
		assertEquals("Other", text(screen, R.id.genderText));
		assertEquals("July 20, 1985", text(screen, R.id.birthdayText));
		assertEquals("My phone is shown for contact", text(screen, R.id.showPhoneText));
	}

	@Test
	public void logOut() throws Exception {
		register("bye@example.com", "secret");
		// The token is kept so the test can later check that the service stops accepting it.
		String token = am().peekAuthToken(logIn("bye@example.com", "secret"), "br.com.pellevik");
		UserViewActivity screen = accountScreen();
		waitFor(() -> "Ana Lima".equals(profileName(screen)));
		click(screen, R.id.logoutButton);
		// The confirmation lives in a DialogFragment tagged "singout".
		AlertDialog ask = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("singout")).getDialog();
		assertEquals("Do you want to log out of your account?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The log-in form's button reappears once the account is gone.
		waitFor(() -> screen.findViewById(R.id.loginButton) != null);
		assertNull(UserAccountUtils.getAccount(context));
		assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
		// Polls until the service refuses the old token with UnauthorizedException; any other
		// exception fails the test at once.
		waitFor(() -> {
			try {
				PelleVikWS.getInstance(context).userAccountGet(token);
				return false;
			} catch (UnauthorizedException e) {
				return true;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
