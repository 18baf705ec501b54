/*
 * Shows lost-pet reports that fall inside a map rectangle, both as list rows and as map markers.
 * The rectangle comes from fragment arguments, saved state or the map's visible region. Map
 * callbacks and a filter change restart the first-page loader, and the footer's load-more restarts
 * the paging loader. onCreateLoader resets or keeps the list and builds the query. onLoadFinished
 * appends rows, sets the header and footer state and rebuilds every marker. Markers point back to
 * adapter positions through markersMap, so info windows and their clicks find their pet only while
 * the markers match the adapter's current rows.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.LostFilterActivity;
import br.com.pellevik.app.PelleVikActivity;
import br.com.pellevik.app.UserSavedSearchNewActivity;
import br.com.pellevik.app.extras.PelleVikListContract;
import br.com.pellevik.content.loader.LostFoundListLoader;
import br.com.pellevik.content.model.LostFoundList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.LostFilterPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.ListSwipeView;
import br.com.pellevik.view.LoadingPageView;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * onMapLoaded, onMapMoved, onMapSizeChanged and getMapBounds override PelleVikListContract, and
 * onListSwipe overrides ListSwipeView.OnSwipeListener.
 */
public class LostListFragment extends ListFragment implements PelleVikListContract,
		ListSwipeView.OnSwipeListener,
		LoaderManager.LoaderCallbacks<LostFoundList> {

	/**
	 * The same key is used for the fragment argument and for the saved-state entry.
	 */
	public final static String ARG_MAP_BOUNDS = "mapBounds";
	private static final int REQUEST_FILTER = 100;
	private static final int LOADER_LIST = 0;
	/**
	 * LOADER_LIST restarts at page zero and empties the list, while LOADER_LIST_MORE appends the
	 * page held in page.
	 */
	private static final int LOADER_LIST_MORE = 1;

	/**
	 * The rectangle sent to the loader, which stays null until arguments, saved state or a
	 * visible-region lookup fill it.
	 */
	private LatLngBounds mapBounds;
	private GoogleMap map;
	/**
	 * Parallel to the adapter, so markers[i] shows adapter item i.
	 */
	private Marker[] markers;
	/**
	 * The marker whose info contents were last built, closed by onMapSizeChanged when the list
	 * opens.
	 */
	private Marker markerOpened;
	/**
	 * Maps a marker id to its adapter position.
	 */
	private Hashtable<String, Integer> markersMap;
	private ListAdapter adapter;
	private LoadingPageView loadingView;
	private View listLayout;
	private View progressBar;
	private TextView recordsView;
	private TextView recordsMapView;
	/**
	 * The header text captured in onSaveInstanceState and reapplied by onActivityCreated when the
	 * adapter still has rows.
	 */
	private CharSequence textRecords;
	private int maxResults;
	/**
	 * Zero-based page index, reset by LOADER_LIST and advanced by load-more.
	 */
	private int page;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		maxResults = getResources().getInteger(R.integer.max_results);
		// The adapter is made in onCreate, so its rows survive a new view, and onActivityCreated
		// relies on that.
		adapter = new ListAdapter(getActivity(),
				R.layout.pellevik_list_item_3,
				new ArrayList<Pet>());
		// When the fragment is recreated, saved state takes precedence over the arguments.
		if (savedInstanceState == null) {
			// from fragment arguments
			Bundle args = getArguments();
			if (args != null) {
				mapBounds = args.getParcelable(ARG_MAP_BOUNDS);
			}
		} else {
			// from savedInstance state
			mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();

		// fab
		View button = activity.findViewById(R.id.fab);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), LostFilterActivity.class);
				startActivityForResult(i, REQUEST_FILTER);
			}
		});

		// List Header
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View totalView = inflater.inflate(R.layout.results_list_item, null);

		// With the map always open, the header is not clickable. Otherwise a tap asks the host,
		// which must be a PelleVikActivity, to open the map.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			// total
			totalView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PelleVikActivity a = (PelleVikActivity) getActivity();
					a.mapOpen();
				}
			});
		}

		// listView footer
		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {

			@Override
			public void onTryAgain() {
				// Retry reloads the same page, because page is left unchanged.
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null, LostListFragment.this);
			}

			@Override
			public void onLoadMore() {
				// page is advanced before the restart because onCreateLoader reads it for the
				// query.
				page++;
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null, LostListFragment.this);
			}
		});

		// The adapter is also the scroll listener, so thumbnails are deferred while the list
		// scrolls. The header and footer are added before setAdapter.
		ListView listView = getListView();
		listView.setOnScrollListener(adapter);
		listView.addHeaderView(totalView);
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);

		// These three views may be missing from the activity layout, and every later use checks
		// them for null.
		listLayout = activity.findViewById(R.id.listLayout);
		progressBar = activity.findViewById(R.id.progressBar);
		recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
		recordsView = (TextView) totalView.findViewById(R.id.recordsView);

		// Map
		// Depends of Play Services
		FragmentManager fragmentManager = getFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
		map = mapFragment.getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);

		// If the adapter kept rows across view recreation, only the markers and header text are
		// rebuilt. Otherwise a first load starts only when the camera target latitude is non-zero
		// and bounds are known, and in other cases loading waits for a map callback.
		if (adapter.getCount() > 0) {
			createMapMarkers();
			setRecordsViewText(textRecords);
		} else {
			CameraPosition position = map.getCameraPosition();
			if (position.target.latitude != 0 && mapBounds != null) {
				getLoaderManager().initLoader(LOADER_LIST, null, this);
			}
		}
	}

	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			// Works only while markersMap was built from the current adapter rows.
			int index = markersMap.get(marker.getId());
			Pet report = adapter.getItem(index);
			Activity activity = getActivity();
			AppUtils.startViewActivity(activity, Pet.REPORT_LOST, report.id);
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_FILTER:
				// Only an accepted filter reloads from page zero, and a cancelled one keeps the
				// current list.
				if (resultCode == Activity.RESULT_OK) {
					// refresh all loads
					getLoaderManager().restartLoader(LOADER_LIST, null, this);
				}
				// else nothing
				break;
		}
	}

	@Override
	public Loader<LostFoundList> onCreateLoader(int id, Bundle args) {
		// Footer, header and progress bar show the waiting state before the loader exists.
		loadingView.showProgress();
		setRecordsViewText(R.string.wait_loading_pets);

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		Loader<LostFoundList> loader = null;
		switch (id) {
			// LOADER_LIST deliberately falls through: it resets page and empties the adapter, then
			// shares the query building below.
			case LOADER_LIST:
				page = 0;
				adapter.clear();

			case LOADER_LIST_MORE:
				// Markers are cleared for both ids. onLoadFinished then rebuilds them from the
				// whole adapter, earlier pages included.
				clearMapMarkers();
				if (mapBounds == null) {
					/*
					 * Query limited by latlng visible range.
					 */
					mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
				}
				Activity activity = getActivity();
				LostFilterPreferences filter = LostFilterPreferences.getInstance(activity);
				// A category or breed of zero or less means no filter and is passed as null.
				Integer petCategory = filter.getPetCategory() > 0 ? filter.getPetCategory() : null;
				Integer petBreed = filter.getPetBreed() > 0 ? filter.getPetBreed() : null;
				String orderValues[] = getResources().getStringArray(R.array.list_order_values);
				// The stored order is an index into the resource array of sort values.
				String order = orderValues[filter.getOrder()];
				LatLng ne = mapBounds.northeast;
				LatLng sw = mapBounds.southwest;

				// The corners go in as south latitude, north latitude, west longitude and east
				// longitude. For example, sw(-23.6, -46.7) and ne(-23.5, -46.6) give -23.6, -23.5,
				// -46.7, -46.6.
				loader = new LostFoundListLoader(activity, page, maxResults, Pet.REPORT_LOST, sw.latitude, ne.latitude, sw.longitude, ne.longitude, petCategory, petBreed, filter.getDateIniAsDate(), filter.getDateEndAsDate(), order);
				break;
		}

		// An unknown id yields null.
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pellevik, menu);
		Activity activity = getActivity();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.hint_search_address));
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		// Search queries go to the host activity's searchable configuration, not to this fragment.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
		// Swiping the list opens the map only when the map is not always open.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
			list.setOnSwipeListener(this);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Markers are removed from the map before the adapter is dropped.
		clearMapMarkers();
		adapter.clear();
		adapter = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the results header added in onActivityCreated and the footer follows the
		// last pet, so only rows 1 to the adapter's count are pets. The id comes from
		// ListAdapter.getItemId, which is the pet id.
		if (position >= 1 && position <= adapter.getCount()) {
			Activity activity = getActivity();
			AppUtils.startViewActivity(activity, Pet.REPORT_LOST, id);
		}
	}

	@Override
	public void onListSwipe() {
		PelleVikActivity a = (PelleVikActivity) getActivity();
		a.mapOpen();
	}

	@Override
	public void onLoadFinished(Loader<LostFoundList> loader, LostFoundList data) {
		Resources res = getResources();
		// The cast assumes every loader here is a LostFoundListLoader, which is the only type
		// onCreateLoader builds.
		Exception e = ((LostFoundListLoader) loader).getException();

		// On error, the markers cleared in onCreateLoader are rebuilt for the pets still listed, and
		// data is set to null so they are not rebuilt twice. The error text replaces the header
		// only when nothing is listed yet. The toast appears only while the list layout is hidden.
		if (e != null) {
			// error
			if (adapter.getCount() < 1) {
				setRecordsViewText(R.string.error_loading_pets);
			}
			if (listLayout != null && listLayout.getVisibility() == View.GONE) {
				ToastHelper.show(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
			}
			loadingView.showError(e.getLocalizedMessage());
			createMapMarkers();
			data = null;
		} else if (data.count < 1) {
			// without result
			setRecordsViewText(R.string.No_pet_found);
			loadingView.showHelp(R.string.tip_no_pet_found);
		} else {
			// success
			setRecordsViewText(res.getQuantityString(R.plurals.n_pets_found, data.count, data.count));
			if (data.list != null) {
				adapter.addAll(data.list);
			}
			// With count 45 and 20 results per page, the first page leaves 20 of 45 and shows
			// load-more. After the third page the adapter holds 45 and the footer is hidden.
			if (adapter.getCount() >= data.count) {
				loadingView.gone();
			} else {
				loadingView.showLoadMore();
			}
		}

		// A result with a list gets markers for all rows. The error branch has already rebuilt
		// them and set data to null.
		if (data != null && data.list != null) {
			createMapMarkers();
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<LostFoundList> loader) {
		// Drops every row and marker when the loader's data is no longer valid.
		adapter.clear();
		clearMapMarkers();
	}

	@Override
	public void onMapLoaded(LatLngBounds bounds) {
		// A freshly laid-out map replaces any earlier bounds and reloads from page zero.
		mapBounds = bounds;
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	@Override
	public void onMapMoved() {
		// The guard avoids using the loader manager while the fragment is detached. The new
		// visible region then becomes the query rectangle.
		if (isAdded()) {
			mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			getLoaderManager().restartLoader(LOADER_LIST, null, this);
		}
	}

	@Override
	public void onMapSizeChanged(boolean listOpened) {
		// Zooms back to the queried rectangle so it fits the new map size.
		changeMapZoomByBounds();

		if (markerOpened != null && listOpened) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items return false, so other menu handlers can process them.
		boolean returnValue = true;

		switch (item.getItemId()) {
			case R.id.menu_save:
				Intent i = new Intent(getActivity(), UserSavedSearchNewActivity.class);
				i.putExtra("br.com.pellevik.report", Pet.REPORT_LOST);
				// The saved search receives the current query rectangle as its four corner
				// coordinates, or the visible region before any query.
				if (mapBounds == null) {
					mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
				}
				i.putExtra("br.com.pellevik.latitudeNe", mapBounds.northeast.latitude);
				i.putExtra("br.com.pellevik.longitudeNe", mapBounds.northeast.longitude);
				i.putExtra("br.com.pellevik.latitudeSw", mapBounds.southwest.latitude);
				i.putExtra("br.com.pellevik.longitudeSw", mapBounds.southwest.longitude);
				startActivity(i);
				break;
			default:
				returnValue = false;
				break;
		}

		return returnValue;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The text is kept in a field, not in the bundle, so it survives only while this instance
		// lives.
		textRecords = recordsView.getText();
		outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
	}

	@Override
	public LatLngBounds getMapBounds() {
		return mapBounds;
	}

	private void changeMapZoomByBounds() {
		if (mapBounds != null) {
			// Zero padding fits the rectangle exactly to the map edges.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds, 0);
			map.animateCamera(cu);
		}
	}

	/**
	 * markers is set to null after removal, so repeated calls do nothing.
	 */
	private void clearMapMarkers() {
		if (markers != null) {
			for (Marker marker : markers) {
				marker.remove();
			}
			markers = null;
			markersMap = null;
		}
	}

	private void createMapMarkers() {
		int size = adapter.getCount();
		// The test is always true, so an empty adapter yields an empty array and map rather than
		// null.
		if (size >= 0) {
			markers = new Marker[size];
			markersMap = new Hashtable<String, Integer>(size);
			BitmapDescriptor bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);

			for (int i = 0; i < size; i++) {
				Pet report = adapter.getItem(i);
				// Every marker uses the same default icon and its pet's coordinates.
				markers[i] = map.addMarker(new MarkerOptions().position(new LatLng(report.latitude, report.longitude)).icon(bmpDesc));
				markersMap.put(markers[i].getId(), i);
			}
		}
	}

	private void setRecordsViewText(int id) {
		recordsView.setText(id);
		if (recordsMapView != null) {
			recordsMapView.setText(id);
		}
	}

	private void setRecordsViewText(CharSequence value) {
		recordsView.setText(value);
		if (recordsMapView != null) {
			recordsMapView.setText(value);
		}
	}

	/**
	 * getInfoWindow returns null, so the map draws its default frame around the view from
	 * getInfoContents.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {

		private LayoutInflater inflater;

		public InfoAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.pellevik_map_info, null);
			int index = markersMap.get(marker.getId());
			Pet report = adapter.getItem(index);

			TextView titleText = (TextView) view.findViewById(R.id.titleText);
			titleText.setText(report.getPetTitle());
			TextView info1Text = (TextView) view.findViewById(R.id.info1Text);
			info1Text.setText(report.getFormattedAddress());

			// Recorded so that opening the list can close this window.
			markerOpened = marker;

			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	/**
	 * Inflates pet rows and delays thumbnail loading until scrolling stops.
	 */
	private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener {

		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		private boolean scrolling = false;

		public ListAdapter(Context context,
				int resource,
				List<Pet> objects) {
			super(context,
					resource,
					objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are pet ids, which is why hasStableIds returns true and onListItemClick can
			// pass id directly.
			Pet report = getItem(position);
			return report.id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Pet report = getItem(position);

			if (v == null) {
				v = inflater.inflate(R.layout.pellevik_list_item_3, parent, false);
			}

			ImageView thumbView = (ImageView) v.findViewById(R.id.thumbView);
			// The R.id.image tag holds the position. The untagged slot holds the URL still waiting
			// to load.
			thumbView.setTag(R.id.image, position);

			// While scrolling, the thumbnail is blanked and its URL parked in the tag for the idle
			// pass. Otherwise it loads at once, and a missing URL clears the tag so the idle pass
			// skips the row.
			if (scrolling) {
				thumbView.setImageResource(android.R.color.transparent);
				thumbView.setTag(report.thumbUrl);
			} else {
				if (report.thumbUrl != null) {
					imageLoader.displayImage(report.thumbUrl, thumbView);
				} else {
					thumbView.setImageResource(android.R.color.transparent);
					thumbView.setTag(null);
				}
			}

			Context context = thumbView.getContext();

			TextView titleText = (TextView) v.findViewById(R.id.titleText);
			titleText.setText(report.getPetTitle());

			TextView info1Text = (TextView) v.findViewById(R.id.info1Text);
			info1Text.setText(report.getReportSummary(context));

			TextView info2Text = (TextView) v.findViewById(R.id.info2Text);
			info2Text.setText(report.getFormattedAddress());

			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fling and touch scroll both defer images. On idle, each visible child with a
			// thumbnail view and a parked URL is loaded, while header and footer rows have no
			// thumbnail view and are skipped.
			switch (scrollState) {
				case SCROLL_STATE_FLING:
					scrolling = true;
					break;
				case SCROLL_STATE_IDLE:
					scrolling = false;
					String url;
					int len = view.getChildCount();
					for (int i = 0; i < len; i++) {
						View v = view.getChildAt(i);
						ImageView imageView = (ImageView) v.findViewById(R.id.thumbView);
						if (imageView != null) {
							url = (String) imageView.getTag();
							if (url != null) {
								imageLoader.displayImage(url, imageView);
							}
						}
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					scrolling = true;
					break;
			}
		}
	}

}
