/*
 * Asks where the pet was lost or found, using an address field with suggestions and a small map
 * preview. Picking a suggestion fills the shared pet's address, id and coordinates and recentres
 * the map. Next advances at once when the typed text still equals the pet's stored address;
 * otherwise it geocodes the text in the background and advances from the task's callback. The map
 * is created as a child fragment in onCreateView but only obtained in onResume, so code that uses
 * the map must run after onResume.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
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

public class UserLostFoundNewStep5Fragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Bundle keys for the typed address text and the preview's centre.
	 */
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	private AutoCompleteTextView addressEdit;

	private Pet lostFound;

	/**
	 * Assigned in onResume; onItemClick relies on it already being set.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * Centre of the map preview. onItemClick updates both these fields and the pet's coordinates,
	 * while a geocode in nextStep updates only the pet.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		lostFound = activity.pet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();

		PelleVikWSContext pellevikCtx = PelleVikWSContext.getInstance();

		View view = inflater.inflate(R.layout.pellevik_new_where, container,
				false);

		// Suggestions are seeded with the coordinates from PelleVikWSContext.
		AddressAutoCompleteAdapter addressAdapter = new AddressAutoCompleteAdapter(
				activity, android.R.layout.simple_list_item_1,
				pellevikCtx.getLatitude(), pellevikCtx.getLongitude());

		addressEdit = (AutoCompleteTextView) view
				.findViewById(R.id.addressEdit);
		addressEdit.setAdapter(addressAdapter);
		addressEdit.setHint(R.string.hint_search_address);
		addressEdit.setOnItemClickListener(this);

		TextView title = (TextView) view.findViewById(R.id.title);
		// Only REPORT_LOST gives the lost title; any other report value gets the found title.
		title.setText(lostFound.report == Pet.REPORT_LOST ? R.string.title_new_where_lost
				: R.string.title_new_where_found);

		// A new map fragment replaces whatever sits in mapLayout each time the view is created,
		// including after recreation.
		mapFragment = new SupportMapFragment();

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.mapLayout, mapFragment);
		ft.commit();

		view.findViewById(R.id.nextButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextStep();
					}
				});

		view.findViewById(R.id.previousButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((UserLostFoundNewActivity) getActivity())
								.previousStep();
					}
				});

		// Restored coordinates keep the preview on the last chosen address. Otherwise the preview
		// starts at the PelleVikWSContext position.
		if (savedInstanceState != null) {
			addressEdit.setText(savedInstanceState.getString(KEY_ADDRESS));
			latitude = savedInstanceState.getDouble(KEY_LATITUDE);
			longitude = savedInstanceState.getDouble(KEY_LONGITUDE);
		} else {
			latitude = pellevikCtx.getLatitude();
			longitude = pellevikCtx.getLongitude();
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		GeoAddress address = (GeoAddress) parent.getItemAtPosition(position);

		// Writing the field text and pet.address together lets nextStep recognise unchanged text
		// and skip a second lookup.
		lostFound.geoAddressId = address.id;
		lostFound.latitude = address.latitude;
		lostFound.longitude = address.longitude;
		lostFound.address = address.formattedAddress;
		addressEdit.setText(address.formattedAddress);

		latitude = address.latitude;
		longitude = address.longitude;

		LatLng center = new LatLng(latitude, longitude);
		// Zoom 14 is the same as in onResume, so the preview scale does not change between the two
		// paths.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
	}

	@Override
	public void onResume() {
		super.onResume();

		map = mapFragment.getMap();

		UiSettings mapSettings = map.getUiSettings();
		// All gestures and controls are off, which makes the map a fixed preview that only code
		// moves.
		mapSettings.setAllGesturesEnabled(false);
		mapSettings.setMyLocationButtonEnabled(false);
		mapSettings.setRotateGesturesEnabled(false);
		mapSettings.setTiltGesturesEnabled(false);
		mapSettings.setZoomControlsEnabled(false);

		LatLng center = new LatLng(latitude, longitude);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_ADDRESS, addressEdit.getEditableText()
				.toString());
		outState.putDouble(KEY_LATITUDE, latitude);
		outState.putDouble(KEY_LONGITUDE, longitude);
	}

	private void nextStep() {
		final UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);

		// Not trimmed, so text made only of spaces passes the empty check and is sent to the
		// geocoder.
		String address = addressEdit.getEditableText().toString();

		if (TextUtils.isEmpty(address)) {
			String error = getString(R.string.validate_required);
			TextInputLayout textInputLayout = (TextInputLayout) addressEdit.getParent();
			textInputLayout.setError(error);
		} else {
			// Exact string comparison: any edit after picking a suggestion, even one character,
			// forces a new search. A null stored address always searches.
			if (lostFound.address != null && lostFound.address.equals(address)) {
				activity.nextStep();
			} else {
				SearchGeoAddressTask task = new SearchGeoAddressTask(activity,
						address);
				task.setSearchAddressListener(new SearchGeoAddressTask.SearchGeoAddressListener() {
					@Override
					public void onAddressFound(GeoAddress address) {
						lostFound.geoAddressId = address.id;
						lostFound.latitude = address.latitude;
						lostFound.longitude = address.longitude;
						lostFound.address = address.formattedAddress;

						activity.nextStep();
					}
				});
				task.execute();
			}
		}
	}
}
