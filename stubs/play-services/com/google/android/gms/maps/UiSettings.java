// Stand-in for Google Play services' UiSettings: the stand-in map has no gestures or controls to set.
package com.google.android.gms.maps;

public final class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
