/*
 * Supplies address suggestions to an autocomplete view by querying a web service with the typed
 * text plus the latitude and longitude fixed at construction. The filter's performFiltering
 * fetches and parses through load off the UI thread. publishResults stores the parsed list in
 * resultList, which getCount and getItem read instead of the ArrayAdapter's own storage.
 */
package br.com.pellevik.widget;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.GeoAddress;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class AddressAutoCompleteAdapter extends ArrayAdapter<GeoAddress> implements
		Filterable {

	private static final String KEY_ID = "id";
	private static final String KEY_LABEL = "label";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	
	private ArrayList<GeoAddress> resultList;
	private Double latitude;
	private Double longitude;

	public AddressAutoCompleteAdapter(Context context, int resourceId,
			Double latitude, Double longitude) {
		super(context, resourceId);
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	@Override
	public int getCount() {
		// resultList stays null until a filter publishes a list, and a request that fails before
		// parsing begins can publish null again, so null counts as empty.
		return resultList == null ? 0 : resultList.size();
	}
	
	@Override
	public GeoAddress getItem(int index) {
		// Reads resultList directly, so the index must be below getCount.
		return resultList.get(index);
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint reports zero results and leaves resultList as it was. The list
				// is handed to publishResults, which swaps it in on the UI thread.
				if (constraint != null) {
					ArrayList<GeoAddress> resultList = load(constraint.toString());
					
					filterResults.values = resultList;
					filterResults.count = resultList == null ? 0 : resultList.size();
				}
				
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (constraint != null) {
					resultList = (ArrayList<GeoAddress>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
		
		return filter;
	}

	/**
	 * Parses a JSON array of objects, reading id, label, lat and lng into each GeoAddress and
	 * skipping other keys; [{"id":3,"label":"A","lat":1.5,"lng":2.5,"x":0}] yields one address
	 * with x ignored. On any exception the error is logged, the reader is closed and whatever was
	 * parsed so far is returned. That result is null only when the failure came before the list
	 * was created.
	 */
	private ArrayList<GeoAddress> load(String baseAddress) {
		ArrayList<GeoAddress> resultList = null;
		
		JsonReader reader = null;
		try {
			Context context = getContext();
			PelleVikWS webService = PelleVikWS.getInstance(context);
			InputStream in = webService.geoAddressSuggest(baseAddress, latitude, longitude);
			reader = new JsonReader(new InputStreamReader(in,
					Charset.forName("UTF-8")));

			resultList = new ArrayList<GeoAddress>(10);
			reader.beginArray();
			while (reader.hasNext()) {
				// The address is added before its fields are read, so an entry cut short by a
				// parse error is still returned with its remaining fields unset.
				GeoAddress address = new GeoAddress();
				resultList.add(address);
				
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					if (key.equals(KEY_ID)) {
						address.id = reader.nextInt();
						
					} else if (key.equals(KEY_LABEL)) {
						address.formattedAddress = reader.nextString();
						
					} else if (key.equals(KEY_LATITUDE)) {
						address.latitude = reader.nextDouble();
						
					} else if (key.equals(KEY_LONGITUDE)) {
						address.longitude = reader.nextDouble();
						
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();
			
			reader.close();
			
		} catch (Exception e) {
			Log.e("PelleVik", "Error reading address autocomplete.", e);
			AppUtils.closeQuietly(reader);
		}
		
		return resultList;
	}
}
