// Stand-in for Google Play services' SupportMapFragment: a support Fragment showing the stand-in
// map's view; getMap() gives its map from onCreateView on. The camera survives recreation.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

	private static final String KEY_CAMERA = "com.google.android.gms.maps.camera";

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
			double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
			if (camera != null) {
				map.target = new LatLng(camera[0], camera[1]);
				map.zoom = (float) camera[2];
			}
		}
		return map.view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (map != null) {
			outState.putDoubleArray(KEY_CAMERA, new double[] {map.target.latitude, map.target.longitude, map.zoom});
		}
	}

	public GoogleMap getMap() {
		return map;
	}
}
