/*
 * Answers the system account manager for this app's accounts. addAccount, and any getAuthToken
 * that ends without a token, return an intent for UserAuthActivity. getAuthToken first reads the
 * cached token, then tries a log-in with the stored password, and caches the token it gets. The
 * remaining callbacks give fixed or empty answers.
 */
package br.com.pellevik.app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.pellevik.content.http.PelleVikWS;

/**
 * Authenticator for accounts of type "br.com.pellevik", whose token type is the same string. A
 * missing token is fetched again with the stored password; without one the user is sent to
 * UserAuthActivity.
 */
public class UserAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Serves both as the account type and as the token type under which tokens are cached.
	 */
	private static final String ACCOUNT_TYPE = "br.com.pellevik";

	private Context context;

	public UserAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		// Adding an account is always left to UserAuthActivity, whatever type or features are
		// asked for.
		return getAuthIntent(response);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		AccountManager am = AccountManager.get(context);
		// Reads only the cached token, without any network call.
		String authToken = am.peekAuthToken(account, ACCOUNT_TYPE);

		if (TextUtils.isEmpty(authToken)) {
			// Accounts from the Facebook and Google logins have no password.
			String password = am.getPassword(account);
			if (password != null) {
				try {
					// This web-service call runs on the thread that called getAuthToken.
					authToken = PelleVikWS.getInstance(context).userAccountLogin(account.name, password);
					// Caching the token lets the next call take it from peekAuthToken without
					// logging in again.
					am.setAuthToken(account, ACCOUNT_TYPE, authToken);
				} catch (Exception e) {
					// A failed log-in leaves the token empty, so the user is sent to log in below.
					Log.e("PelleVik", "Error on user authentication.", e);
				}
			}
		}

		if (TextUtils.isEmpty(authToken)) {
			// Covers a cleared token with no password as well as a failed log-in.
			return getAuthIntent(response);
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		// No feature is reported as supported, whatever is asked.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	/**
	 * UserAuthActivity hands its result back through the response.
	 */
	private Bundle getAuthIntent(AccountAuthenticatorResponse response) {
		Intent intent = new Intent(context, UserAuthActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}
}
