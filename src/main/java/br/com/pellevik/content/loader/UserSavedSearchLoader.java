/*
 * Fetches one saved search by id for the signed-in user and parses the "data" object of the JSON
 * reply into a UserSavedSearch. The id given at construction is sent to userSavedSearchGet and
 * also set as the result's id until the reply supplies its own. deliverResult caches the last
 * result and onStartLoading replays it, reloading on a content change or an empty cache; onReset
 * drops the cache. A failed load returns null, with the cause available from getException.
 */
package br.com.pellevik.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;

public class UserSavedSearchLoader extends AsyncTaskLoader<UserSavedSearch> {

	private static final String KEY_DATA = "data";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_REPORT = "report";
	private static final String KEY_PET_CATEGORY_ID = "petCategoryId";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_ID = "petBreedId";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_DATE_INI = "dateIni";
	private static final String KEY_DATE_END = "dateEnd";
	private static final String KEY_SORT = "sort";
	private static final String KEY_SEND_EMAIL = "sendEmail";
	private static final String KEY_CREATED_DATE = "createdDate";
	private static final String KEY_LATITUDE_NE = "latitudeNe";
	private static final String KEY_LONGITUDE_NE = "longitudeNe";
	private static final String KEY_LATITUDE_SW = "latitudeSw";
	private static final String KEY_LONGITUDE_SW = "longitudeSw";

	/**
	 * Id of the saved search to fetch; it is also preset on the parsed result.
	 */
	private long searchId;
	private UserSavedSearch data;
	/**
	 * Set when there is no account or loading throws; cleared only on reset.
	 */
	private Exception exception;

	public UserSavedSearchLoader(Context context, long searchId) {
		super(context);
		this.searchId = searchId;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * The result is cached even when null, dropped if reset, and forwarded only while started.
	 */
	@Override
	public void deliverResult(UserSavedSearch data) {
		this.data = data;

		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public UserSavedSearch loadInBackground() {
		JsonReader reader = null;
		try {

			Context context = getContext();
			Account account = UserAccountUtils.getAccount(context);
			// With no account nothing is requested; null is returned with the not-authenticated
			// message in exception.
			if (account != null) {
				String authToken = null;
				// peekAuthToken reads only the cached token and may return null.
				if (account != null)
					authToken = AccountManager
							.get(context).peekAuthToken(account, "br.com.pellevik");
				
				InputStream is = PelleVikWS.getInstance(context).userSavedSearchGet(authToken, searchId);
				reader = new JsonReader(new InputStreamReader(is,
						Charset.forName("UTF-8")));

				// Stays null when the reply has no "data" key, so a null result together with a
				// null getException means the reply held no data object.
				UserSavedSearch savedSearch = null;
				String name;

				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					// Only "data" is parsed, e.g.
					// {"data":{"title":"Dogs","gender":null,"sendEmail":true}} gives a search with
					// the requested id, title Dogs, no gender and sendEmail true.
					if (name.equals(KEY_DATA)) {
						savedSearch = new UserSavedSearch();
						// Preset so the result keeps the requested id when the object has no "id"
						// key; a later "id" overrides it.
						savedSearch.id = searchId;
						
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_ID)) {
								savedSearch.id = reader.nextInt();

							} else if (name.equals(KEY_TITLE)) {
								savedSearch.title = reader.nextString();

							} else if (name.equals(KEY_REPORT)) {
								savedSearch.report = reader.nextInt();

							} else if (name.equals(KEY_PET_CATEGORY_ID)) {
								// Nullable fields: on JSON null the typed read throws and nextNull
								// consumes the null, leaving the field at its default.
								try {
									savedSearch.petCategoryId = reader.nextInt();
								} catch (Exception e) {
									reader.nextNull();
								}
								
							} else if (name.equals(KEY_PET_CATEGORY_NAME)) {
								try {
									savedSearch.petCategoryName = reader.nextString();
								} catch (Exception e) {
									reader.nextNull();
								}
								
							} else if (name.equals(KEY_PET_BREED_ID)) {
								try {
									savedSearch.petBreedId = reader.nextInt();
								} catch (Exception e) {
									reader.nextNull();
								}
								
							} else if (name.equals(KEY_PET_BREED_NAME)) {
								try {
									savedSearch.petBreedName = reader.nextString();
								} catch (Exception e) {
									reader.nextNull();
								}
								
							} else if (name.equals(KEY_GENDER)) {
								try {
									savedSearch.gender = reader.nextInt();
								} catch (Exception e) {
									reader.nextNull();
								}
								
							} else if (name.equals(KEY_DATE_INI)) {
								// Date.valueOf expects yyyy-mm-dd; a badly formed string has
								// already been consumed when it throws, so the nextNull in the
								// catch meets the next token, throws, and the whole load fails.
								try {
									savedSearch.dateIni = Date.valueOf(reader.nextString());
								} catch (Exception e) {
									reader.nextNull();
								}
							} else if (name.equals(KEY_DATE_END)) {
								try {
									savedSearch.dateEnd = Date.valueOf(reader.nextString());
								} catch (Exception e) {
									reader.nextNull();
								}

							} else if (name.equals(KEY_SORT)) {
								// sort and sendEmail get no null handling, so a JSON null here
								// makes the read throw and the load fails.
								savedSearch.sort = reader.nextString();

							} else if (name.equals(KEY_SEND_EMAIL)) {
								savedSearch.sendEmail = reader.nextBoolean();

							} else if (name.equals(KEY_CREATED_DATE)) {
								// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional
								// fractional seconds; other forms fail the load.
								savedSearch.createdDate = Timestamp.valueOf(reader.nextString());

							} else if (name.equals(KEY_LATITUDE_NE)) {
								// The four corners of the saved map bounds; a null value makes
								// nextDouble throw and fails the load.
								savedSearch.latitudeNe = reader.nextDouble();
							} else if (name.equals(KEY_LONGITUDE_NE)) {
								savedSearch.longitudeNe = reader.nextDouble();
							} else if (name.equals(KEY_LATITUDE_SW)) {
								savedSearch.latitudeSw = reader.nextDouble();
							} else if (name.equals(KEY_LONGITUDE_SW)) {
								savedSearch.longitudeSw = reader.nextDouble();

							} else {
								reader.skipValue();
							}
						}
						
						reader.endObject();
					} else {
						// Top-level keys other than "data" are skipped with their whole value.
						reader.skipValue();
					}
				}
				
				reader.endObject();
				
				// Closing the reader also closes the service's stream beneath it.
				reader.close();

				return savedSearch;
				
			} else {
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			}

		} catch (Exception e) {
			// The error is logged and stored for getException, the reader is closed quietly, and
			// null is returned.
			Log.e("PelleVik", "Error loading saved search.", e);
			exception = e;
			AppUtils.closeQuietly(reader);
		}

		return null;
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// The cache goes with the reset, so a later start loads afresh.
		data = null;
		exception = null;
	}

	@Override
	protected void onStartLoading() {
		// A cached search is delivered at once, and a reload runs only when takeContentChanged
		// reports a change or nothing is cached.
		if (data != null)
			deliverResult(data);

		if (takeContentChanged() || data == null)
			forceLoad();
	}
}
