/*
 * Loads one page of the signed-in user's own donation listings in the background and parses the
 * reply into a DonationList in which every pet is tagged as a donation report. It checks for an
 * app account, reads any cached auth token for it, and sends that token with the page and filter
 * values to the web service. deliverResult caches the list it hands out, onStartLoading replays
 * that cache or starts a new fetch, and onReset clears the cache and the stored error.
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
import br.com.pellevik.content.model.DonationList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UserDonationListLoader extends AsyncTaskLoader<DonationList> {

	/**
	 * Top-level reply keys; any other top-level key is skipped whole.
	 */
	private static final String KEY_COUNT = "count";
	private static final String KEY_LIST = "list";

	private static final String KEY_ID = "id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_STATE = "state";
	private static final String KEY_CITY = "city";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	/**
	 * The list reply names its coordinates lat and lng.
	 */
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_CREATED_DATE = "createdDate";
	
	/**
	 * A failed load delivers null, which empties this cache, so the next start fetches again.
	 */
	private DonationList data;
	private Exception exception;
	
	/**
	 * Query values, set only by the constructor, so a different page or filter needs a new loader.
	 * The boxed filters may be null and are passed on unchanged.
	 */
	private int page;
	private int pageSize;
	private Integer status;
	private Integer petCategoryId;
	private Date dateIni;
	private Date dateEnd;

	public UserDonationListLoader(Context context, int page, int pageSize,
			Integer status, Integer petCategoryId,
			Date dateIni, Date dateEnd) {
		
		super(context);
		this.page = page;
		this.pageSize = pageSize;
		this.status = status;
		this.petCategoryId = petCategoryId;
		this.dateIni = dateIni;
		this.dateEnd = dateEnd;
	}
	
	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(DonationList data) {
		
		this.data = data;
		// A reset loader keeps neither result nor error, and it is no longer started, so nothing
		// is passed on.
		if(isReset()) {
			this.data = null;
			this.exception = null;
		}
		
		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public DonationList loadInBackground() {
		
		JsonReader r = null;
		try {
			
			Context context = getContext();
			Account account = UserAccountUtils.getAccount(context);
			// Without an account no request is made; an exception is stored and null is returned.
			if(account != null) {


				String token = null;
				if(account != null) {
					AccountManager am = AccountManager.get(context);
					// peekAuthToken only reads the token AccountManager has cached, without asking
					// the authenticator, so it does not block but may return null, and that value
					// is sent as it is.
					token = am.peekAuthToken(account, "br.com.pellevik");
				}
				
				PelleVikWS ws = PelleVikWS.getInstance(context);
				// Blocking network call, allowed because this method runs off the main thread.
				InputStream is = ws.donationUserList(token, page, pageSize, status, petCategoryId, dateIni, dateEnd);

				// Charset names match without regard to case, so utf-8 is the same charset as
				// UTF-8.
				r = new JsonReader(new InputStreamReader(is, Charset.forName("utf-8")));
	
				DonationList donations = new DonationList();
				r.beginObject();
		        while (r.hasNext()) {
		            String name = r.nextName();
	            	if(name.equals(KEY_COUNT)) {
	            		donations.count = r.nextInt();
		            } else if(name.equals(KEY_LIST)) {
		            	
		            	r.beginArray();
		           		while (r.hasNext()) {
		           			
		            		// Created on the first item, so an empty or absent "list" leaves
		            		// donations.list null.
		            		if(donations.list == null)
		            			donations.list = new ArrayList<Pet>();
		            		
		            		Pet p = new Pet();
		            		// Every pet built from this reply is marked as a donation report,
		            		// whatever status the server sends.
		            		p.report = Pet.REPORT_DONATION;
		            		donations.list.add(p);
		            		
		            		r.beginObject();
		            		while (r.hasNext()) {
		            			name = r.nextName();
		            			if(name.equals(KEY_ID)) {
		            				p.id = r.nextInt();
		            			} else if(name.equals(KEY_STATUS)) {
		            				p.status = r.nextInt();
		            			} else if(name.equals(KEY_PET_CATEGORY_NAME)) {
		            				p.petCategoryName = r.nextString();
		            			} else if(name.equals(KEY_PET_BREED_NAME)) {
		            				
		            				// A JSON null makes nextString throw and nextNull consumes it,
		            				// leaving the field unset; any other non-string value makes
		            				// nextNull throw and fails the load.
		            				try{
		            					p.petBreedName = r.nextString();
		            				} catch(Exception e){
		            					r.nextNull();
		            				}
		            			} else if(name.equals(KEY_STATE)) {
		            				p.state = r.nextString();
		            			} else if(name.equals(KEY_CITY)) {
		            				p.city = r.nextString();
		            			} else if(name.equals(KEY_NEIGHBORHOOD)) {	            				
		            				try{
		            					p.neighborhood = r.nextString();	            				
		            				} catch(Exception e){
		            					r.nextNull();
		            				}
		            			} else if(name.equals(KEY_LATITUDE)) {
		            				p.latitude = r.nextDouble();
		            			} else if(name.equals(KEY_LONGITUDE)) {
		            				p.longitude = r.nextDouble();
		            			} else if(name.equals(KEY_THUMB_URL)) {	            				
		            				try{
		            					p.thumbUrl = r.nextString();
		            				} catch(Exception e){
		            					r.nextNull();
		            				}
		            			} else if(name.equals(KEY_CREATED_DATE)) {
		            				// Needs the Timestamp text form yyyy-mm-dd hh:mm:ss with an
		            				// optional fraction; other text or a null fails the whole
		            				// load.
		            				p.createdDate = Timestamp.valueOf(r.nextString());
		            			} else{
		            				// Unknown item keys are skipped with their whole value, so
		            				// extra server fields do not break the parse.
		            				r.skipValue();
		            			}
		            		}
		            		r.endObject();
		            	}
		            	r.endArray();	        
		            } else {
		            	r.skipValue();
		            }
		        }
		        r.endObject();
		        // Closing the reader also closes the response stream; failures reach the catch,
		        // where r is still null if the reader was never built.
		        r.close();
		        
		        return donations;
	        
			}else
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
	        
		} catch(Exception e) {
			Log.e("PelleVik", "Error loading donation list.", e);
			// Stays for getException until a reset clears it or a later failure replaces it.
			exception = e;
			AppUtils.closeQuietly(r);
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

		// The cached list goes out at once, and a reload below may still follow it.
		if(data != null) {
			deliverResult(data);
		}
		
		// A cached list with no flagged content change is reused without any network call.
		if(takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
