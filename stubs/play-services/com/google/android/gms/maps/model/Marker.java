// Stand-in for Google Play services' Marker: a dot on the stand-in map's view; its open info window
// is the child view of the map that carries the marker as its tag.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final List<Marker> markers;
	private final ViewGroup mapView;

	public Marker(String id, LatLng position, List<Marker> markers, ViewGroup mapView) {
		this.id = id;
		this.position = position;
		this.markers = markers;
		this.mapView = mapView;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		hideInfoWindow();
		markers.remove(this);
		mapView.invalidate();
	}

	public void hideInfoWindow() {
		View window = mapView.findViewWithTag(this);
		if (window != null) {
			mapView.removeView(window);
		}
	}
}
