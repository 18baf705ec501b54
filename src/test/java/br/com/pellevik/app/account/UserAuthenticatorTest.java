/*
 * Tests the account authenticator the way the system account manager drives it. Each test binds
 * UserAuthenticatorService, calls the IAccountAuthenticator binder directly and reads every
 * outcome from one shared response stub. The first test follows the intent that addAccount answers
 * into UserAuthActivity and logs in through its form. It then checks the result bundle, the stored
 * password and the cached auth token. The second checks, in order, that getAuthToken returns the
 * cached token, then logs in again with the stored password once the token is invalidated, then
 * hands back a login intent when the password is wrong or absent.
 */
package br.com.pellevik.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 30: the account added from the system's account settings, through the bound authenticator. */
public class UserAuthenticatorTest extends AppTestCase {

	/**
	 * Used both as the account type and as the auth token type in every call.
	 */
	private static final String TYPE = "br.com.pellevik";

	/**
	 * Only onResult writes it, so each assertion reads the result of the most recent authenticator
	 * call.
	 */
	private Bundle answer;

	/** What the account manager hands the authenticator: it keeps the last answer. */
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		@Override public void onResult(Bundle result) { answer = result; }
		@Override public void onRequestContinued() { }
		// Any error the authenticator reports fails the test at once instead of leaving a stale
		// answer in place.
		@Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
	};

	/** Binds the service as the account manager does (it holds ACCOUNT_MANAGER). */
	private IAccountAuthenticator bind() {
		// The test application is granted the permission first, so the calls run with the same
		// permission as the system's account manager.
		shadowOf((Application) context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(UserAuthenticatorService.class)
				.create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	@Test
	public void addAccountFromTheSettingsLogsInAndHandsBackTheResult() throws Exception {
		register("settings@example.com", "secret");
		// Passes no required features and an empty options bundle. The answer holds no account
		// yet, only the intent that opens the login screen.
		bind().addAccount(response, TYPE, TYPE, null, new Bundle());
		Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
		// Starting the activity with that intent lets it send its result back through the same
		// response stub, so answer changes after the click.
		UserAuthActivity login = Robolectric.buildActivity(UserAuthActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.emailEdit)).setText("settings@example.com");
		((EditText) login.findViewById(R.id.passwordEdit)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();
		// The result is checked only once the login activity is finishing, after it has answered.
		waitFor(login::isFinishing);
		assertEquals("settings@example.com", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(TYPE, answer.getString(AccountManager.KEY_ACCOUNT_TYPE));
		String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
		// The token works against the web service: fetching the user account with it gives a
		// non-null result.
		assertNotNull(PelleVikWS.getInstance(context).userAccountGet(token));
		Account account = UserAccountUtils.getAccount(context);
		assertEquals("settings@example.com", account.name);
		assertEquals("secret", AccountManager.get(context).getPassword(account));
		// The login also stored the account itself, with the typed password and with the token
		// cached under TYPE.
		assertEquals(token, AccountManager.get(context).peekAuthToken(account, TYPE));
	}

	@Test
	public void getAuthTokenAnswersTheStoredTokenOrLogsInAgainOrAsksForTheLogIn() throws Exception {
		String token = register("tokens@example.com", "secret");
		AccountManager am = AccountManager.get(context);
		Account account = addAccount("tokens@example.com", "secret", token);
		IAccountAuthenticator authenticator = bind();
		// With a token cached, the authenticator answers with it directly.
		authenticator.getAuthToken(response, account, TYPE, new Bundle());
		assertEquals(token, answer.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("tokens@example.com", answer.getString(AccountManager.KEY_ACCOUNT_NAME));

		am.invalidateAuthToken(TYPE, token);
		// With the cache emptied, the stored password is used to log in again, and the new token
		// replaces the old one in the cache.
		authenticator.getAuthToken(response, account, TYPE, new Bundle());
		String fresh = answer.getString(AccountManager.KEY_AUTHTOKEN);
		assertNotNull(PelleVikWS.getInstance(context).userAccountGet(fresh));
		assertEquals(fresh, am.peekAuthToken(account, TYPE));

		am.invalidateAuthToken(TYPE, fresh);
		// Both the cache and the password are now unusable, so no token can be produced.
		am.setPassword(account, "forgotten");
		authenticator.getAuthToken(response, account, TYPE, new Bundle());
		assertNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
		// Instead, the answer carries an intent to UserAuthActivity so the user can log in.
		assertEquals(UserAuthActivity.class.getName(), ((Intent) answer.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());

		// This account has neither a password nor a token, so getAuthToken can only ask for a
		// login.
		Account social = addAccount("social@example.com", null, null);
		authenticator.getAuthToken(response, social, TYPE, new Bundle());
		assertTrue(answer.containsKey(AccountManager.KEY_INTENT));

		// An unknown feature name gives a false boolean result.
		authenticator.hasFeatures(response, account, new String[] {"x"});
		assertFalse(answer.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
	}
}
