/*
 * Asks where the reproduction takes place, using an address field with autocomplete and a
 * read-only map held in a child SupportMapFragment. Two sets of coordinates are kept apart. The
 * map centre lives in this fragment's fields and is saved across recreation. The Pet's
 * geoAddressId, latitude, longitude and address change only when a suggestion is picked or a typed
 * address is found by SearchGeoAddressTask. The map is fetched in onResume, after the child
 * transaction has run, and it must be set before a suggestion click can move the camera.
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
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.app.extras.SearchGeoAddressTask;
import br.com.pellevik.content.http.PelleVikWSContext;
import br.com.pellevik.content.model.GeoAddress;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.widget.AddressAutoCompleteAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

/**
 * Covers the deprecated SupportMapFragment.getMap() call used in onResume.
 */
@SuppressWarnings("deprecation")
public class UserReproductionNewStep4Fragment extends Fragment implements OnItemClickListener {

	/**
	 * Bundle keys for the typed text and the map centre; the Pet's own coordinates are not saved
	 * here.
	 */
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	// Reproduction
	private Pet pet;

	// Views
	private AutoCompleteTextView addressEdit;
	private SupportMapFragment mapFragment;
	/**
	 * Stays null until onResume, and onItemClick dereferences it to move the camera.
	 */
	private GoogleMap map;

	// The map centre only. The pet's coordinates are written separately, when an address is
	// picked or found.
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
		pet = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Context data
		Activity activity = getActivity();
		// The shared context's location is given to the address adapter and is also the first map
		// centre when there is no saved state.
		PelleVikWSContext pellevikCtx = PelleVikWSContext.getInstance();

		// Main view
		View view = inflater.inflate(R.layout.pellevik_new_where, container, false);

		// Get the reference of address
		AddressAutoCompleteAdapter addressAdapter = new AddressAutoCompleteAdapter(activity, android.R.layout.simple_list_item_1,
				pellevikCtx.getLatitude(), pellevikCtx.getLongitude());
		addressEdit = (AutoCompleteTextView) view.findViewById(R.id.addressEdit);
		addressEdit.setAdapter(addressAdapter);
		addressEdit.setHint(R.string.hint_search_address);
		// A picked suggestion is handled by onItemClick, which fills the Pet directly.
		addressEdit.setOnItemClickListener(this);

		// Title
		TextView textView = (TextView) view.findViewById(R.id.title);
		textView.setText(R.string.title_new_where_reproduction);

		// Show the map
		mapFragment = new SupportMapFragment();
		// Uses the child fragment manager so the map's lifecycle follows this fragment. commit()
		// is asynchronous, which is why the map is read later, in onResume.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.mapLayout, mapFragment);
		ft.commit();

		view.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		view.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
				activity.previousStep();
			}
		});

		// Restores only the map centre and the typed text. The Pet keeps whatever address it
		// already had.
		if (savedInstanceState != null) {
			// Restore the saved state
			addressEdit.setText(savedInstanceState.getString(KEY_ADDRESS));
			latitude = savedInstanceState.getDouble(KEY_LATITUDE);
			longitude = savedInstanceState.getDouble(KEY_LONGITUDE);
		} else {
			// Start at the current context location
			latitude = pellevikCtx.getLatitude();
			longitude = pellevikCtx.getLongitude();
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items are GeoAddress objects, so the cast takes the picked suggestion
		// directly.
		GeoAddress address = (GeoAddress) parent.getItemAtPosition(position);
		// The Pet is filled here, so nextStep later finds pet.address equal to the field text and
		// advances without a new search.
		pet.geoAddressId = address.id;
		pet.latitude = address.latitude;
		pet.longitude = address.longitude;
		pet.address = address.formattedAddress;

		// Set the text in the field
		addressEdit.setText(address.formattedAddress);

		// New values for the map
		latitude = address.latitude;
		// The centre fields are updated too, so a saved state or a later onResume keeps this
		// position.
		longitude = address.longitude;

		// Set the new position
		LatLng center = new LatLng(latitude, longitude);
		// Uses zoom 14, the same level onResume uses, so the view looks the same after a pick and
		// after a resume.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set the map behavior
		map = mapFragment.getMap();
		UiSettings mapSettings = map.getUiSettings();
		// Turns off all gestures and controls, leaving the map as a static preview of the centre.
		mapSettings.setAllGesturesEnabled(false);
		mapSettings.setMyLocationButtonEnabled(false);
		mapSettings.setRotateGesturesEnabled(false);
		mapSettings.setTiltGesturesEnabled(false);
		mapSettings.setZoomControlsEnabled(false);

		// Set the position to the current coordinates
		LatLng center = new LatLng(latitude, longitude);
		// Re-centres on every resume using the fields, which hold the restored, picked or starting
		// centre.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the raw field text, which may differ from pet.address if the user typed without
		// picking.
		outState.putString(KEY_ADDRESS, addressEdit.getEditableText().toString());
		outState.putDouble(KEY_LATITUDE, latitude);
		outState.putDouble(KEY_LONGITUDE, longitude);
	}

	/**
	 * Hides the keyboard and checks that the address is not empty. If the text matches the Pet's
	 * stored address it advances at once; otherwise it searches for the typed text and advances
	 * from the search callback.
	 */
	private void nextStep() {
		final UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);

		// Address
		String address = addressEdit.getEditableText().toString();
		// The text is not trimmed, so only a truly empty field fails; an address of only spaces
		// goes on to the search.
		if (TextUtils.isEmpty(address)) {
			// Required
			String errorDescription = getString(R.string.validate_required);
			((TextInputLayout) addressEdit.getParent()).setError(errorDescription);
		} else {
			// Not empty
			if (pet.address != null && pet.address.equals(address)) {
				// The address is the same address, just forward
				activity.nextStep();
			} else {
				// A new address was set in this step, search for this new address
				SearchGeoAddressTask task = new SearchGeoAddressTask(activity, address);
				// The wizard moves on only inside onAddressFound, after the Pet has been updated.
				task.setSearchAddressListener(new SearchGeoAddressTask.SearchGeoAddressListener() {
					@Override
					public void onAddressFound(GeoAddress address) {
						// Overwrites all four location fields of the Pet. The map centre fields
						// are left unchanged.
						pet.geoAddressId = address.id;
						pet.latitude = address.latitude;
						pet.longitude = address.longitude;
						pet.address = address.formattedAddress;
						activity.nextStep();
					}
				});
				// Starts the lookup; nextStep itself returns without advancing.
				task.execute();
			}
		}
	}
}
