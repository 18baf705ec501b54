/*
 * Runs one filtered listing request in the background and turns the streamed JSON reply into a
 * ReproductionList in which every pet is tagged as a reproduction report. The constructor fixes
 * the query, loadInBackground fetches and parses it, deliverResult caches what it hands out, and
 * onStartLoading replays that cache or starts a new fetch. The cache and the stored error are
 * written by the worker-thread load and read by the main-thread callbacks.
 */
package br.com.pellevik.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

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

/**
 * Loads one page of reproduction listings from PelleVikWS and parses the JSON reply into a
 * ReproductionList. Failures are logged, kept for getException and give a null result.
 */
public class ReproductionListLoader extends AsyncTaskLoader<ReproductionList> {

	/**
	 * Top-level reply keys; any other top-level key is skipped whole.
	 */
	private static final String KEY_COUNT = "count";
	private static final String KEY_LIST = "list";

	/**
	 * Per-item keys; the list reply names its coordinates lat and lng.
	 */
	private static final String KEY_ID = "id";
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
	 * A failed load delivers null, which empties this cache, so the next start fetches again
	 * instead of replaying nothing.
	 */
	private ReproductionList data;
	private Exception exception;
	
	/**
	 * Query values, set once by the constructor and never changed, so a different page or filter
	 * needs a new loader. The boxed filters may be null and are passed on unchanged.
	 */
	private int page;
	private int pageSize;
	private double latSw;
	private double latNe;
	private double lngSw;
	private double lngNe;
	private Integer petCategoryId;
	private Integer petBreedId;
	private Integer gender;
	private Date dateIni;
	private Date dateEnd;
	private String order;

	public ReproductionListLoader(Context context, int page, int pageSize,
			double latSw, double latNe, double lngSw, double lngNe,
			Integer petCategoryId, Integer petBreedId, Integer gender,
			Date dateIni, Date dateEnd, String order) {
		
		super(context);
		this.page = page;
		this.pageSize = pageSize;
		this.latSw = latSw;
		this.latNe = latNe;
		this.lngSw = lngSw;
		this.lngNe = lngNe;
		this.petCategoryId = petCategoryId;
		this.petBreedId = petBreedId;
		this.gender = gender;
		this.dateIni = dateIni;
		this.dateEnd = dateEnd;
		this.order = order;
	}
	
	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(ReproductionList data) {
		
		this.data = data;
		// A reset loader keeps neither result nor error, and since reset also stops it, isStarted
		// is false and nothing is passed on.
		if(isReset()) {
			this.data = null;
			this.exception = null;
		}
		
		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ReproductionList loadInBackground() {
		
		JsonReader r = null;
		try {
			
			Context context = getContext();
			PelleVikWS ws = PelleVikWS.getInstance(context);
			// Blocking network call; it is allowed here because loadInBackground runs off the main
			// thread.
			InputStream is = ws.reproductionList(page, pageSize, latSw, latNe, lngSw, lngNe, petCategoryId, petBreedId, gender, dateIni, dateEnd, order);

			// Parses the stream as it arrives rather than buffering the reply; closing the reader
			// also closes the stream beneath it.
			r = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			ReproductionList rep = new ReproductionList();
			r.beginObject();
	        while (r.hasNext()) {
	            String name = r.nextName();
	            if(name.equals(KEY_COUNT)) {
	            	rep.count = r.nextInt();
	            } else if(name.equals(KEY_LIST)) {
	            	
	            	r.beginArray();
	           		while (r.hasNext()) {
	           			
	            		// Created on the first element, so an empty or missing list leaves
	            		// rep.list null rather than an empty list.
	            		if(rep.list == null)
	            			rep.list = new ArrayList<Pet>();
	            		
	            		Pet p = new Pet();
	            		p.report = Pet.REPORT_REPRODUCTION;
	            		rep.list.add(p);
	            		
	            		r.beginObject();
	            		while (r.hasNext()) {
	            			name = r.nextName();
	            			if(name.equals(KEY_ID)) {
	            				p.id = r.nextInt();
	            			} else if(name.equals(KEY_PET_CATEGORY_NAME)) {	            			
	            				p.petCategoryName = r.nextString();
	            			} else if(name.equals(KEY_PET_BREED_NAME)) {
	            				
	            				// A JSON null makes nextString throw and nextNull consumes it,
	            				// leaving the field unset; any other non-string value makes
	            				// nextNull throw too and ends the load.
	            				try{
	            					p.petBreedName = r.nextString();
	            				} catch(Exception e){
	            					r.nextNull();
	            				}
	            			} else if(name.equals(KEY_GENDER)) {
	            				p.gender = r.nextInt();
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
	            				// optional fraction; other text, or a JSON null, throws and the
	            				// whole load returns null.
	            				p.createdDate = Timestamp.valueOf(r.nextString());
	            			} else{
	            				// Unknown item keys are skipped with their whole value, nested
	            				// objects included, so extra server fields do not break the parse.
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
	        // Only the success path closes here; every failure reaches the catch, where r is still
	        // null if the failure came before the reader was built.
	        r.close();
	        
	        return rep;
	        
		} catch(Exception e) {
			Log.e("PelleVik", "Error loading reproduction list.", e);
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

		// The cached result goes out at once, and a reload below may still follow it.
		if(data != null) {
			deliverResult(data);
		}
		
		// A cached result with no flagged content change is reused without any network call.
		if(takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
