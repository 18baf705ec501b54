/*
 * Fetches one page of the signed-in user's lost-and-found reports from the web service and parses
 * the JSON reply into a LostFoundList on a background thread. The constructor fixes the page, page
 * size, report kind and optional filters. loadInBackground reads the account's cached auth token,
 * calls lostFoundUserList and streams the reply through JsonReader. The result is cached in a
 * field: onStartLoading hands it back at once and reloads only on a content change or an empty
 * cache, and onReset drops it. A failed load returns null and keeps its cause for getException.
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
import br.com.pellevik.content.model.LostFoundList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;

public class UserLostFoundListLoader extends AsyncTaskLoader<LostFoundList> {

	private static final String KEY_COUNT = "count";
	private static final String KEY_LIST = "list";
	private static final String KEY_ID = "id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_LOST_FOUND_DATE = "lostFoundDate";
	private static final String KEY_STATE = "state";
	private static final String KEY_CITY = "city";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_THUMB_URL = "thumbUrl";

	/**
	 * Paging and filter values passed unchanged to lostFoundUserList; the Integer and Date filters
	 * may be null, and report is also copied onto every parsed Pet.
	 */
	private int page;
	private int pageSize;
	private int report;
	private Integer status;
	private Integer petCategoryId;
	private Date dateIni;
	private Date dateEnd;
	/**
	 * Last result seen by deliverResult and replayed by onStartLoading; it is null after a failed
	 * load, so the next start fetches again.
	 */
	private LostFoundList data;
	/**
	 * Set by loadInBackground when there is no account or any step throws; it is cleared only on
	 * reset.
	 */
	private Exception exception;

	public UserLostFoundListLoader(Context context, int page, int pageSize, int report, 
			Integer status, Integer petCategoryId, Date dateIni, Date dateEnd) {
		super(context);
		this.page = page;
		this.pageSize = pageSize;
		this.report = report;
		this.status = status;
		this.petCategoryId = petCategoryId;
		this.dateIni = dateIni;
		this.dateEnd = dateEnd;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * The result is cached even when null, the cache is dropped if the loader has been reset, and
	 * the listener is called only while started, so a result that arrives while stopped waits for
	 * the next onStartLoading.
	 */
	@Override
	public void deliverResult(LostFoundList data) {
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
	public LostFoundList loadInBackground() {
		JsonReader reader = null;
		try {
			
			Context context = getContext();
			Account account = UserAccountUtils.getAccount(context);
			// Without an account no request is made; the method returns null with exception set to
			// the not-authenticated message.
			if (account != null) {
				String authToken = null;
				// peekAuthToken returns only a token already cached by AccountManager and may
				// return null; it does not prompt or fetch a new one.
				if (account != null)
					authToken = AccountManager
							.get(context).peekAuthToken(account, "br.com.pellevik");
				
				InputStream is = PelleVikWS.getInstance(context)
						.lostFoundUserList(authToken, 
								page, pageSize, report, status, petCategoryId, dateIni, dateEnd);
				
				reader = new JsonReader(new InputStreamReader(is, Charset.forName("utf-8")));
				
				LostFoundList data = new LostFoundList();
				
				// Top-level keys may come in any order and unknown ones are skipped, e.g.
				// {"count":2,"list":[{"id":5,"petBreedName":null}],"x":1} gives count 2 and a list
				// with one Pet whose id is 5 and whose breed name is unset.
				reader.beginObject();
				
				String name;
				while (reader.hasNext()) {
					name = reader.nextName();
					
					if (name.equals(KEY_COUNT)) {
						data.count = reader.nextInt();
						
					} else if (name.equals(KEY_LIST)) {
						
						Pet lostFound;
						reader.beginArray();
						
						while (reader.hasNext()) {
							// The list is created on the first element, so data.list stays null
							// when "list" is an empty array or is absent.
							if (data.list == null)
								data.list = new ArrayList<Pet>();
							
							lostFound = new Pet();
							// No report key is read from the items, so the constructor's report
							// value is stamped onto each Pet.
							lostFound.report = report;
							
							data.list.add(lostFound);
							
							reader.beginObject();
							
							while (reader.hasNext()) {
								
								name = reader.nextName();
								
								if (name.equals(KEY_ID)) {
									lostFound.id = reader.nextInt();
									
								} else if (name.equals(KEY_STATUS)) {
									lostFound.status = reader.nextInt();
									
								} else if (name.equals(KEY_PET_CATEGORY_NAME)) {
									lostFound.petCategoryName = reader.nextString();
									
								} else if (name.equals(KEY_PET_BREED_NAME)) {
									// The breed name may be JSON null: nextString throws on null
									// and nextNull then consumes it, leaving the field unset; any
									// other non-string value makes nextNull throw as well and the
									// whole load fails.
									try {
										lostFound.petBreedName = reader.nextString();
										
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else if (name.equals(KEY_LOST_FOUND_DATE)) {
									// Date.valueOf expects yyyy-mm-dd; any other form throws
									// IllegalArgumentException and the outer catch fails the whole
									// load.
									lostFound.lostFoundDate = Date.valueOf(reader.nextString());
									
								} else if (name.equals(KEY_STATE)) {
									lostFound.state = reader.nextString();
									
								} else if (name.equals(KEY_CITY)) {
									lostFound.city = reader.nextString();
									
								} else if (name.equals(KEY_NEIGHBORHOOD)) {
									try {
										lostFound.neighborhood = reader.nextString();
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else if (name.equals(KEY_LATITUDE)) {
									lostFound.latitude = reader.nextDouble();
									
								} else if (name.equals(KEY_LONGITUDE)) {
									lostFound.longitude = reader.nextDouble();
									
								} else if (name.equals(KEY_THUMB_URL)) {
									try {
										lostFound.thumbUrl = reader.nextString();
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else {
									// Unknown item keys are skipped along with their whole value,
									// nested objects and arrays included.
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
				
				// Closing the JsonReader also closes the InputStreamReader and the service's
				// stream beneath it.
				reader.endObject();
				reader.close();
				
				return data;
				
			} else {
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			}
			
		} catch (Exception e) {
			// Network, auth and parse errors all end here: the error is logged and stored for
			// getException, the reader is closed without throwing, and null is returned.
			Log.e("PelleVik", "Error loading lost and found list.", e);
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
		// A cached result is delivered at once; forceLoad then runs only when takeContentChanged
		// reports a change, which also clears that flag, or when nothing is cached, as after a
		// failed load.
		if (data != null)
			deliverResult(data);
		
		if (takeContentChanged() || data == null)
			forceLoad();
	}
}
