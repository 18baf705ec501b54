// Stand-in for Google Play services' GoogleMap: a plain map with no tiles. It keeps the camera in
// Web Mercator (256dp tiles at zoom 0) and draws its markers as dots on a solid view. As on a
// device, a tap near a dot clicks the marker and opens its info window (a child view of the map),
// and a tap on that window clicks it. Before the first layout the display's size stands in for
// the view's.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	final FrameLayout view;
	LatLng target = new LatLng(0, 0);
	float zoom = MIN_ZOOM;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int markerCount;
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private boolean myLocationEnabled;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMyLocationChangeListener myLocationChangeListener;

	/** Calls the map-loaded callback once, after a layout of the view. */
	private final Runnable loaded = new Runnable() {
		@Override
		public void run() {
			OnMapLoadedCallback callback = mapLoadedCallback;
			mapLoadedCallback = null;
			if (callback != null) {
				callback.onMapLoaded();
			}
		}
	};

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			Location location = getMyLocation();
			if (location != null && myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		view = new MapView(context);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public void moveCamera(CameraUpdate update) {
		// On a device, a bounds update with only a padding throws IllegalStateException before the
		// map's first layout; this stub never throws and uses the display's size then.
		if (update.bounds != null) {
			LatLngBounds bounds = update.bounds;
			double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
			if (lngSpan < 0) {
				lngSpan += 360;
			}
			double south = y(bounds.southwest.latitude), north = y(bounds.northeast.latitude);
			double scale = Math.min(Math.max(1, width() - 2 * update.padding) * 360 / lngSpan,
					Math.max(1, height() - 2 * update.padding) / (south - north));
			zoom = clamp(Math.log(scale / (256 * density)) / Math.log(2));
			target = new LatLng(latitude((south + north) / 2), bounds.southwest.longitude + lngSpan / 2);
		} else {
			target = update.target;
			if (!Float.isNaN(update.zoom)) {
				zoom = clamp(update.zoom);
			}
		}
		view.invalidate();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(getCameraPosition());
		}
	}

	/** Moves at once, with no animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		double world = worldSize();
		double halfWidth = width() / world / 2, halfHeight = height() / world / 2, ty = y(target.latitude);
		double west = -180, east = 180;
		if (halfWidth < 0.5) {
			west = target.longitude - halfWidth * 360;
			east = target.longitude + halfWidth * 360;
		}
		return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(latitude(ty + halfHeight), west),
				new LatLng(latitude(ty - halfHeight), east))));
	}

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options.getPosition(), markers, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The callback is called once, after the view's next layout (at once if it is laid out). */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (callback != null && view.isLaidOut()) {
			handler.post(loaded);
		}
	}

	/**
	 * The first location the LocationManager knows over its enabled providers goes to the
	 * listener, on the main thread, once my-location is enabled.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		handler.post(locate);
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
		// The real map calls this listener each time the my-location dot moves. This stub calls it
		// at most once per post, with a last known location, and only while my-location is
		// enabled.
		handler.post(locate);
	}

	public Location getMyLocation() {
		if (myLocationEnabled) {
			LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		}
		return null;
	}

	/** Width inside the padding, in pixels. */
	private int width() {
		int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
		return Math.max(1, width - paddingLeft - paddingRight);
	}

	private int height() {
		int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		return Math.max(1, height - paddingTop - paddingBottom);
	}

	private double worldSize() {
		return 256 * density * Math.pow(2, zoom);
	}

	private static float clamp(double zoom) {
		return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Mercator y of a latitude, from 0 (north) to 1 (south). */
	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}

	/** Where a position is on the view: the camera target sits at the centre of the padded area. */
	private PointF point(LatLng position) {
		double world = worldSize(), dx = position.longitude - target.longitude;
		dx = (dx + 540) % 360 - 180;
		return new PointF((float) (paddingLeft + width() / 2f + dx / 360 * world),
				(float) (paddingTop + height() / 2f + (y(position.latitude) - y(target.latitude)) * world));
	}

	/** What a device does on a tap on the marker. */
	private void click(final Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		view.removeAllViews();
		if (infoWindowAdapter == null) {
			return;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = infoWindowAdapter.getInfoContents(marker);
			if (window == null) {
				return;
			}
			// The real map frames the contents in its default window; this stub only paints a
			// white background behind them.
			window.setBackgroundColor(Color.WHITE);
		}
		window.setTag(marker);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		PointF p = point(marker.getPosition());
		int dx = (int) p.x - view.getWidth() / 2;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		lp.setMargins(Math.max(dx, 0), 0, Math.max(-dx, 0), view.getHeight() - (int) p.y + (int) (8 * density));
		view.addView(window, lp);
	}

	private class MapView extends FrameLayout {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapView(Context context) {
			super(context);
			setBackgroundColor(0xffe8e4da);
			setWillNotDraw(false);
			paint.setColor(0xffd23c32);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (mapLoadedCallback != null) {
				handler.post(loaded);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Marker marker : markers) {
				PointF p = point(marker.getPosition());
				canvas.drawCircle(p.x, p.y, 6 * density, paint);
			}
		}

		/** A tap within 24dp of a marker clicks the nearest one; elsewhere it closes the info window. */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only ACTION_UP is handled: unlike a device's map, a drag neither pans nor zooms the
			// camera.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Marker nearest = null;
				double distance = 24 * density;
				for (Marker marker : markers) {
					PointF p = point(marker.getPosition());
					double d = Math.hypot(p.x - event.getX(), p.y - event.getY());
					if (d < distance) {
						distance = d;
						nearest = marker;
					}
				}
				if (nearest != null) {
					click(nearest);
				} else {
					removeAllViews();
				}
			}
			return true;
		}
	}
}
