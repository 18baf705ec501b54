// Stand-in for Google Play services' BitmapDescriptor: marker icons are not drawn by the stand-in map.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
