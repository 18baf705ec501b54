/*
 * Fetches one page of the signed-in user's reproduction listings from the web service and parses
 * the JSON reply into a ReproductionList on a background thread. Paging and the optional status,
 * category, gender and date filters are fixed at construction and passed unchanged to
 * reproductionUserList, which is authorized with the account's cached token. deliverResult keeps
 * the last result, onStartLoading replays it and reloads only on a content change or an empty
 * cache, and onReset clears it. When loading fails the result is null and the cause is kept for
 * getException.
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
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.ReproductionList;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UserReproductionListLoader extends AsyncTaskLoader<ReproductionList> {
	
	private static final String KEY_COUNT = "count";
	private static final String KEY_LIST = "list";
	private static final String KEY_ID = "id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_STATE = "state";
	private static final String KEY_CITY = "city";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_CREATED_DATE = "createdDate";

	/**
	 * Request parameters; the Integer and Date filters may be null and are forwarded as they are.
	 */
	private int page;
	private int pageSize;
	private Integer status;
	private Integer petCategoryId;
	private Integer gender;
	private Date dateIni;
	private Date dateEnd;
	/**
	 * Last delivered result, replayed by onStartLoading; null after a failure, which makes the
	 * next start fetch again.
	 */
	private ReproductionList data;
	/**
	 * Set when there is no account or loading throws, and cleared only on reset.
	 */
	private Exception exception;

	public UserReproductionListLoader(Context context, int page, int pageSize, 
			Integer status, Integer petCategoryId, Integer gender, Date dateIni, Date dateEnd) {
		super(context);
		this.page = page;
		this.pageSize = pageSize;
		this.status = status;
		this.petCategoryId = petCategoryId;
		this.gender = gender;
		this.dateIni = dateIni;
		this.dateEnd = dateEnd;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * The result is cached even when null, dropped if the loader has been reset, and forwarded
	 * only while started; a result that arrives while stopped waits for the next start.
	 */
	@Override
	public void deliverResult(ReproductionList data) {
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
	public ReproductionList loadInBackground() {
		JsonReader reader = null;
		try {
			
			Context context = getContext();
			Account account = UserAccountUtils.getAccount(context);
			// With no account the request is skipped and null is returned, with exception holding
			// the not-authenticated message.
			if (account != null) {
				String authToken = null;
				// peekAuthToken reads only AccountManager's cache and may give null; no new token
				// is requested.
				if (account != null)
					authToken = AccountManager
							.get(context).peekAuthToken(account, "br.com.pellevik");
				
				InputStream is = PelleVikWS.getInstance(context)
						.reproductionUserList(authToken, 
								page, pageSize, status, petCategoryId, gender, dateIni, dateEnd);
				
				reader = new JsonReader(new InputStreamReader(is, Charset.forName("utf-8")));
				
				ReproductionList data = new ReproductionList();
				
				// Unknown top-level keys are skipped, e.g.
				// {"count":1,"list":[{"id":3,"gender":1,"thumbUrl":null}]} gives count 1 and one
				// Pet with id 3, gender 1 and no thumbnail URL.
				reader.beginObject();
				
				String name;
				while (reader.hasNext()) {
					name = reader.nextName();
					
					if (name.equals(KEY_COUNT)) {
						data.count = reader.nextInt();
						
					} else if (name.equals(KEY_LIST)) {
						
						Pet repro;
						reader.beginArray();
						
						while (reader.hasNext()) {
							// The list is created on the first element, so an empty or absent
							// "list" leaves data.list null.
							if (data.list == null)
								data.list = new ArrayList<Pet>();
							
							repro = new Pet();
							// Every item is marked as a reproduction report whatever the reply
							// holds, since no report key is read.
							repro.report = Pet.REPORT_REPRODUCTION;
							
							data.list.add(repro);
							
							reader.beginObject();
							
							while (reader.hasNext()) {
								
								name = reader.nextName();
								
								if (name.equals(KEY_ID)) {
									repro.id = reader.nextInt();
									
								} else if (name.equals(KEY_STATUS)) {
									repro.status = reader.nextInt();
									
								} else if (name.equals(KEY_PET_CATEGORY_NAME)) {
									repro.petCategoryName = reader.nextString();
									
								} else if (name.equals(KEY_PET_BREED_NAME)) {
									// A JSON null makes nextString throw and nextNull consumes it,
									// leaving the field unset; a value of any other non-string
									// type makes nextNull throw too and the load fails.
									try {
										repro.petBreedName = reader.nextString();
										
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else if (name.equals(KEY_GENDER)) {
									repro.gender = reader.nextInt();
									
								} else if (name.equals(KEY_STATE)) {
									repro.state = reader.nextString();
									
								} else if (name.equals(KEY_CITY)) {
									repro.city = reader.nextString();
									
								} else if (name.equals(KEY_NEIGHBORHOOD)) {
									try {
										repro.neighborhood = reader.nextString();
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else if (name.equals(KEY_LATITUDE)) {
									repro.latitude = reader.nextDouble();
									
								} else if (name.equals(KEY_LONGITUDE)) {
									repro.longitude = reader.nextDouble();
									
								} else if (name.equals(KEY_THUMB_URL)) {
									try {
										repro.thumbUrl = reader.nextString();
									} catch (Exception e) {
										reader.nextNull();
									}
									
								} else if (name.equals(KEY_CREATED_DATE)) {
									// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional
									// fractional seconds; any other form throws and the outer
									// catch fails the whole load.
									repro.createdDate = Timestamp.valueOf(reader.nextString());
									
								} else {
									// Unknown item keys are skipped with their whole value.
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
				// Closing the reader also closes the wrapped stream from the service.
				reader.close();
				
				return data;
				
			} else {
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			}
			
		} catch (Exception e) {
			// Every failure ends here: it is logged and stored for getException, the reader is
			// closed quietly, and null is returned.
			Log.e("PelleVik", "Error loading reproduction list.", e);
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
		// A cached result goes out first; a fresh load starts only if takeContentChanged reports a
		// change, which also clears that flag, or if nothing is cached yet.
		if (data != null)
			deliverResult(data);
		
		if (takeContentChanged() || data == null)
			forceLoad();
	}
}
