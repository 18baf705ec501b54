// Stand-in for Google Play services' LatLngBounds: a south-west and north-east corner, Parcelable so
// it can go into a Bundle.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * Unlike Play services, which throws, this accepts a south latitude above the north one.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The smallest bounds holding every included point. */
	public static final class Builder {
		private double south = 90, west = 180, north = -90, east = -180;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/**
		 * Unlike Play services, building with no point included does not throw here.
		 */
		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(southwest.latitude);
		dest.writeDouble(southwest.longitude);
		dest.writeDouble(northeast.latitude);
		dest.writeDouble(northeast.longitude);
	}

	public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
		@Override
		public LatLngBounds createFromParcel(Parcel in) {
			return new LatLngBounds(new LatLng(in.readDouble(), in.readDouble()), new LatLng(in.readDouble(), in.readDouble()));
		}

		@Override
		public LatLngBounds[] newArray(int size) {
			return new LatLngBounds[size];
		}
	};
}
