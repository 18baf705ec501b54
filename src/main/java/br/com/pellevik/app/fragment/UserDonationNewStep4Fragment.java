/*
 * Location step where the user picks or types an address, a map that cannot be moved shows it, and
 * the resolved geo address is copied into the activity's shared pet. Picking an autocomplete
 * suggestion fills the pet and recenters the map at once. nextStep reuses that result when the
 * text still equals pet.address; otherwise it runs SearchGeoAddressTask and advances from its
 * callback. The map fragment is added in onCreateView but fetched only in onResume, and the camera
 * position in latitude and longitude survives recreation through the bundle.
 */
package br.com.pellevik.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.app.extras.SearchGeoAddressTask;
import br.com.pellevik.app.extras.SearchGeoAddressTask.SearchGeoAddressListener;
import br.com.pellevik.content.http.PelleVikWSContext;
import br.com.pellevik.content.model.GeoAddress;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.widget.AddressAutoCompleteAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

public class UserDonationNewStep4Fragment extends Fragment implements OnItemClickListener {
	
	/**
	 * Bundle keys for the typed text and the camera position.
	 */
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	
	private AutoCompleteTextView addressEdit;
	private Pet pet;
	
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * These hold only the camera centre; the pet's own coordinates are set separately from the
	 * chosen GeoAddress.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		pet = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Activity activity = getActivity();
		PelleVikWSContext pellevikCtx = PelleVikWSContext.getInstance();
		
		View rootView = inflater.inflate(R.layout.pellevik_new_where, container, false);
		
		// Suggestions are given the current latitude and longitude from PelleVikWSContext.
		AddressAutoCompleteAdapter adapter = new AddressAutoCompleteAdapter(
				activity, 
				android.R.layout.simple_list_item_1, 
				pellevikCtx.getLatitude(), 
				pellevikCtx.getLongitude());
		
		addressEdit = (AutoCompleteTextView) rootView.findViewById(R.id.addressEdit);
		addressEdit.setAdapter(adapter);
		addressEdit.setHint(R.string.hint_search_address);
		addressEdit.setOnItemClickListener(this);
		
		TextView titleText = (TextView) rootView.findViewById(R.id.title);
		titleText.setText(R.string.title_new_where_donation);
		
		// The map is a child fragment placed into mapLayout through the child fragment manager, so
		// it is managed together with this fragment.
		mapFragment = new SupportMapFragment();
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.mapLayout, mapFragment);
		ft.commit();
		
		rootView.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		
		rootView.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
				activity.previousStep();
			}
		});
		
		// After recreation, the camera position comes from the bundle. Otherwise it defaults to
		// the PelleVikWSContext location.
		if (savedInstanceState != null) {
			addressEdit.setText(savedInstanceState.getString(KEY_ADDRESS));
			latitude = savedInstanceState.getDouble(KEY_LATITUDE);
			longitude = savedInstanceState.getDouble(KEY_LONGITUDE);
		} else {
			// Without saved state, the map starts at the PelleVikWSContext location rather than at
			// any address already on the pet.
			latitude = pellevikCtx.getLatitude();
			longitude = pellevikCtx.getLongitude();
		}
		
		return rootView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Adapter items are GeoAddress objects. Their id, coordinates and formatted text all go to
		// the pet, so nextStep can tell that the text is already resolved.
		GeoAddress address = (GeoAddress) parent.getItemAtPosition(position);
		pet.geoAddressId = address.id;
		pet.latitude = address.latitude;
		pet.longitude = address.longitude;
		pet.address = address.formattedAddress;
		
		addressEdit.setText(address.formattedAddress);
		
		latitude = address.latitude;
		longitude = address.longitude;
		LatLng latLng = new LatLng(latitude, longitude);
		// This relies on map having been set in onResume, and it uses the same zoom level of 14 as
		// onResume.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The map is fetched here because the child map fragment is only committed in
		// onCreateView. Each resume also recenters the camera on the stored latitude and
		// longitude.
		map = mapFragment.getMap();
		UiSettings uiSettings = map.getUiSettings();
		// All gestures and controls are turned off, so the map only previews the location and the
		// user cannot pan or zoom it.
		uiSettings.setAllGesturesEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		
		LatLng latLng = new LatLng(latitude, longitude);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_ADDRESS, addressEdit.getEditableText().toString());
		outState.putDouble(KEY_LATITUDE, latitude);
		outState.putDouble(KEY_LONGITUDE, longitude);
	}
	
	private void nextStep() {
		final UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
		
		String address = addressEdit.getEditableText().toString();
		
		if (TextUtils.isEmpty(address)) {
			String error = getString(R.string.validate_required);
			TextInputLayout layout = (TextInputLayout) addressEdit.getParent();
			layout.setError(error);
		} else if (pet.address != null && pet.address.equals(address)) {
			activity.nextStep();
		} else {
			// The wizard advances only inside onAddressFound, which fills the pet with the same
			// four fields as onItemClick.
			SearchGeoAddressTask task = new SearchGeoAddressTask(activity, address);
			
			task.setSearchAddressListener(new SearchGeoAddressListener() {
				@Override
				public void onAddressFound(GeoAddress address) {
					pet.geoAddressId = address.id;
					pet.latitude = address.latitude;
					pet.longitude = address.longitude;
					pet.address = address.formattedAddress;
					
					activity.nextStep();
				}
			});
			
			task.execute();
		}
	}
}
