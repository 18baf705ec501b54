/*
 * Fetches one reproduction report by id in the background and fills a single Pet from the object
 * under the reply's data key. loadInBackground does the network call and the streaming parse,
 * deliverResult caches the Pet it hands out, and onStartLoading replays that cache or starts a new
 * fetch. The cached Pet and the last error are shared between the worker-thread load and the
 * main-thread callbacks, and onReset empties both.
 */
package br.com.pellevik.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The result is null on any failure; getException then gives the cause.
 */
public class ReproductionLoader extends AsyncTaskLoader<Pet> {

	/**
	 * Only this top-level key is read; the report's fields sit in the object under it, and any
	 * other top-level key is skipped.
	 */
	private static final String KEY_DATA = "data";
	
	private static final String KEY_ID = "id";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PET_CATEGORY_ID = "petCategoryId";
	private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
	private static final String KEY_PET_BREED_ID = "petBreedId";
	private static final String KEY_PET_BREED_NAME = "petBreedName";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_GEO_ADDRESS_ID = "geoAddressId";
	private static final String KEY_STATE = "state";
	private static final String KEY_CITY = "city";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	/**
	 * Full field names here, unlike the lat and lng keys of the list reply.
	 */
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_CREATED_DATE = "createdDate";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_URL = "url";
	private static final String KEY_PICTURES = "pictures";
	private static final String KEY_CONTACT_PHONE = "contactPhone";

	/**
	 * A null result from a failed load empties this cache, so the next start fetches again.
	 */
	private Pet data;
	private Exception exception;

	/**
	 * Report id sent to reproductionGet; it is set only by the constructor, so another report
	 * needs a new loader.
	 */
	private long id;
	
	public ReproductionLoader(Context context, long id) {
		
		super(context);
		this.id = id;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(Pet data) {
		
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
	public Pet loadInBackground() {
		
		JsonReader r = null;
		try {
			
			Context context = getContext();
			PelleVikWS ws = PelleVikWS.getInstance(context);
			// Blocking network call, allowed because this method runs off the main thread.
			InputStream is = ws.reproductionGet(id);

			r = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			// Built before parsing, so a reply without a data object still returns this Pet with
			// only report set, not null.
			Pet rep = new Pet();
			rep.report = Pet.REPORT_REPRODUCTION;
	        r.beginObject();
            while (r.hasNext()) {
            	
            	String name = r.nextName();
            	if(name.equals(KEY_DATA)) {
        
        			r.beginObject();

                		while (r.hasNext()) {
                			        
                            name = r.nextName();
                			if(name.equals(KEY_ID)) {
                				rep.id = r.nextInt();
                			} else if(name.equals(KEY_USER_ID)) {
                				rep.userId = r.nextInt();
                			} else if(name.equals(KEY_STATUS)) {
                				rep.status = r.nextInt();
                			} else if(name.equals(KEY_PET_CATEGORY_ID)) {
                				rep.petCategoryId = r.nextInt();
                			} else if(name.equals(KEY_PET_CATEGORY_NAME)) {
                				rep.petCategoryName = r.nextString();
                			} else if(name.equals(KEY_PET_BREED_ID)) {
                				rep.petBreedId = r.nextInt();
                			} else if(name.equals(KEY_PET_BREED_NAME)) {
                				
                				// A JSON null makes nextString throw and nextNull consumes it,
                				// leaving the field unset; any other non-string value makes
                				// nextNull throw as well and fails the load.
                				try{
                					rep.petBreedName = r.nextString();
                				} catch(Exception e){
                					r.nextNull();
                				}
                			} else if(name.equals(KEY_GENDER)) {
                				rep.gender = r.nextInt();
                			} else if(name.equals(KEY_DESCRIPTION)) {
                				
                				try{
                					rep.description = r.nextString();
                				} catch(Exception e){
                					r.nextNull();
                				}
                			} else if(name.equals(KEY_GEO_ADDRESS_ID)) {
                				rep.geoAddressId = r.nextInt();
                			} else if(name.equals(KEY_STATE)) {
                				rep.state = r.nextString();
                			} else if(name.equals(KEY_CITY)) {
                				rep.city = r.nextString();
                			} else if(name.equals(KEY_NEIGHBORHOOD)) {
                				
                				try{
                					rep.neighborhood = r.nextString();
                				} catch(Exception e){
                					r.nextNull();
                				}
                			} else if(name.equals(KEY_LATITUDE)) {
                				rep.latitude = r.nextDouble();
                			} else if(name.equals(KEY_LONGITUDE)) {
                				rep.longitude = r.nextDouble();
                			} else if(name.equals(KEY_CREATED_DATE)) {
                				// Needs the Timestamp text form yyyy-mm-dd hh:mm:ss with an
                				// optional fraction; other text or a JSON null fails the whole
                				// load.
                				rep.createdDate = Timestamp.valueOf(r.nextString());
                			} else if(name.equals(KEY_THUMB_URL)) {
                				
                				try{
                					rep.thumbUrl = r.nextString();
                				} catch(Exception e){
                					r.nextNull();
                				}
                			} else if(name.equals(KEY_URL)) {
                				// Unlike the guarded fields above, url and contactPhone are read
                				// without a null guard, so a JSON null here fails the load.
                				rep.url = r.nextString();
                			} else if(name.equals(KEY_PICTURES)) {
                				
                				// Capacity 3 is only the starting size and the list grows past it.
                				// The value must be an array of strings, so a null here fails the
                				// load.
                				ArrayList<String> pictures = new ArrayList<String>(3);
                           		r.beginArray();
                           		while (r.hasNext()) {
                           			pictures.add(r.nextString());
                           		}
                           		r.endArray();
                				
                				// The array is sized exactly, so toArray fills and returns it; an
                				// empty JSON array gives a zero-length array, while a reply with
                				// no pictures key leaves the field unassigned here.
                				String[] parr = new String[pictures.size()];
                				rep.pictures = pictures.toArray(parr);
                			} else if(name.equals(KEY_CONTACT_PHONE)) {
                				rep.contactPhone = r.nextString();
                			} else{
                				r.skipValue();
                			}
                		}
                		r.endObject();
            	} else {
            		r.skipValue();
            	}
            }
            r.endObject();
            
	        // Closing the reader also closes the response stream; the failure paths close it in
	        // the catch instead.
	        r.close();
	        
	        return rep;
	        
		} catch(Exception e) {
			Log.e("PelleVik", "Error loading lost and found.", e);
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

		// The cached Pet goes out at once, and a reload below may still follow it.
		if(data != null) {
			deliverResult(data);
		}
		
		// A cached Pet with no flagged content change is reused without any network call.
		if(takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
