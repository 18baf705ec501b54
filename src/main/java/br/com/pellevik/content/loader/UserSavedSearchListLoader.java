/*
 * Loads the signed-in user's saved searches from the web service as a List<UserSavedSearch>,
 * parsing the JSON reply on a background thread. Only the context is needed: loadInBackground
 * reads the account's cached token, calls userSavedSearchList and walks the reply's "list" array.
 * deliverResult caches the result, onStartLoading replays it, and onReset drops it. A failed load
 * returns null and records its cause for getException.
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UserSavedSearchListLoader extends
		AsyncTaskLoader<List<UserSavedSearch>> {

	private static final String KEY_LIST = "list";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_REPORT = "report";
	private static final String KEY_PET_CATEGORY_ID = "petCategoryId";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_ID = "petBreedId";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_CREATED_DATE = "createdDate";

	/**
	 * Last delivered list, replayed by onStartLoading; null after a failure, so the next start
	 * reloads.
	 */
	private List<UserSavedSearch> data;
	private Exception exception;

	public UserSavedSearchListLoader(Context context) {
		super(context);
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * The result is cached even when null and dropped on reset; the listener is called only while
	 * started.
	 */
	@Override
	public void deliverResult(List<UserSavedSearch> data) {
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
	public List<UserSavedSearch> loadInBackground() {
		JsonReader reader = null;
		try {

			Context context = getContext();
			Account account = UserAccountUtils.getAccount(context);
			// With no account nothing is requested; null is returned and exception holds the
			// not-authenticated message.
			if (account != null) {
				String authToken = null;
				// peekAuthToken reads only the cached token and may return null.
				if (account != null)
					authToken = AccountManager
							.get(context).peekAuthToken(account, "br.com.pellevik");
				
				InputStream is = PelleVikWS.getInstance(context).userSavedSearchList(authToken);
				reader = new JsonReader(new InputStreamReader(is,
						Charset.forName("UTF-8")));

				// The list is created before parsing, so a reply whose "list" is absent or empty
				// yields an empty list; on this path a null result only ever means failure.
				List<UserSavedSearch> savedSearches = new ArrayList<UserSavedSearch>();
				UserSavedSearch savedSearch;
				String name;

				// Unknown keys are skipped, e.g.
				// {"list":[{"id":7,"title":"Cats","petBreedId":null}]} gives one search with id 7,
				// title Cats and no breed id.
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(KEY_LIST)) {
						
						reader.beginArray();
						while (reader.hasNext()) {
							savedSearch = new UserSavedSearch();
							savedSearches.add(savedSearch);
							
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
									// Category and breed ids and names may be JSON null: the typed
									// read throws, nextNull consumes the null and the field keeps
									// its default; a value of any other type makes nextNull throw
									// too and the load fails.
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
									
								} else if (name.equals(KEY_CREATED_DATE)) {
									// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional
									// fractional seconds; other forms fail the whole load.
									savedSearch.createdDate = Timestamp.valueOf(reader.nextString());

								} else {
									reader.skipValue();
								}
							}

							reader.endObject();
						}
						
						reader.endArray();

					} else {
						reader.skipValue();
					}
				}
				
				reader.endObject();
				
				reader.close();

				return savedSearches;
				
			} else {
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			}

		} catch (Exception e) {
			// The error is logged and stored for getException, the reader is closed without
			// throwing, and null is returned.
			Log.e("PelleVik", "Error loading saved search list.", e);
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
		// A cached list is delivered at once, and a reload runs only on a content change or when
		// nothing is cached.
		if (data != null)
			deliverResult(data);

		if (takeContentChanged() || data == null)
			forceLoad();
	}
}
