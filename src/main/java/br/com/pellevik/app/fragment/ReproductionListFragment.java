/*
 * Runs a pet reproduction search over a map region and shows the results in a paged list and as
 * markers on a Google Map. Filter preferences, the map bounds and the page number go into a
 * ReproductionListLoader, and its results are appended to one adapter. Markers are rebuilt from
 * that adapter, and their ids map back to adapter positions for the info windows and their clicks.
 * The header row shows the record count, and the footer row offers load-more or retry. A new
 * search starts whenever the map loads or moves, or the filter screen returns OK.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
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
import br.com.pellevik.app.PelleVikActivity;
import br.com.pellevik.app.ReproductionFilterActivity;
import br.com.pellevik.app.UserSavedSearchNewActivity;
import br.com.pellevik.app.extras.PelleVikListContract;
import br.com.pellevik.content.loader.ReproductionListLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.ReproductionList;
import br.com.pellevik.content.preferences.ReproductionFilterPreferences;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReproductionListFragment extends ListFragment implements PelleVikListContract, ListSwipeView.OnSwipeListener, LoaderManager.LoaderCallbacks<ReproductionList> {
	public static final String ARG_MAP_BOUNDS = "mapBounds";
	/**
	 * Restarting this loader begins at page 0 with an empty list, while LOADER_LIST_MORE appends
	 * the current page to what is already listed.
	 */
	private static final int LOADER_LIST = 0;
	private static final int LOADER_LIST_MORE = 1;
	private static final int REQUEST_FILTER = 100;
	/**
	 * Holds every pet loaded so far across pages; marker index i and adapter position i always
	 * refer to the same pet.
	 */
	private ListAdapter adapter;
	private Marker markerOpened;
	/**
	 * Parallel to the adapter, and together with markersMap it is set to null whenever the markers
	 * are removed.
	 */
	private Marker[] markers;
	/**
	 * Maps a Marker id to the adapter position stored in createMapMarkers, so a tapped marker can
	 * find its pet.
	 */
	private Hashtable<String, Integer> markersMap;
	private GoogleMap map;
	private int maxResults;
	/**
	 * Zero-based page index sent to the loader; it is reset in onCreateLoader and incremented by
	 * load-more.
	 */
	private int page;
	private LoadingPageView loadingView;
	private View listLayout;
	private View progressBar;
	private TextView recordsMapView;
	private TextView recordsView;
	/**
	 * Region searched and saved with a search; it survives recreation through the Bundle and is
	 * filled from the visible map region when still null.
	 */
	private LatLngBounds mapBounds;
	/**
	 * Kept in a field, not the Bundle, so it only restores the header text when this same instance
	 * rebuilds its views with pets still in the adapter.
	 */
	private CharSequence textRecords;
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		public void onInfoWindowClick(Marker marker) {
			// Unboxes the position that createMapMarkers recorded for this marker's id.
			int position = markersMap.get(marker.getId());
			Pet pet = adapter.getItem(position);
			Activity activity = getActivity();
			AppUtils.startViewActivity(activity, Pet.REPORT_REPRODUCTION, pet.id);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		maxResults = getResources().getInteger(R.integer.max_results);
		adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_3, new ArrayList<Pet>());
		
		// Arguments are read only on first creation; after recreation the saved bounds win.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				mapBounds = args.getParcelable(ARG_MAP_BOUNDS);
			}
		} else {
			mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity activity = getActivity();
		// The floating button opens the filter screen, and onActivityResult reloads the search
		// when that screen returns OK.
		activity.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReproductionFilterActivity.class);
				startActivityForResult(intent, REQUEST_FILTER);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View totalView = inflater.inflate(R.layout.results_list_item, null);
		// When the map is not always open, tapping the count header asks the host activity to open
		// it.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			totalView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PelleVikActivity activity = (PelleVikActivity) getActivity();
					activity.mapOpen();
				}
			});
		}
		
		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
			public void onTryAgain() {
				// Retry reruns the same page, because page is left unchanged.
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ReproductionListFragment.this);
			}
			
			public void onLoadMore() {
				// Incremented before the restart so that onCreateLoader builds the loader for the
				// next page.
				page++;
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ReproductionListFragment.this);
			}
		});
		
		ListView listView = getListView();
		listView.setOnScrollListener(adapter);
		// Header and footer are added before setAdapter, which older ListView versions require.
		listView.addHeaderView(totalView);
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);
		
		listLayout = activity.findViewById(R.id.listLayout);
		progressBar = activity.findViewById(R.id.progressBar);
		recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
		recordsView = (TextView) totalView.findViewById(R.id.recordsView);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
		map = mapFragment.getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);
		
		// The adapter is created in onCreate, so its pets outlive a view rebuild and can be
		// redrawn without loading again.
		if (adapter.getCount() > 0) {
			// Restore markers and text from the items already loaded
			createMapMarkers();
			setRecordsViewText(textRecords);
		} else if (map.getCameraPosition().target.latitude != 0 && mapBounds != null) {
			// Loading starts here only when bounds are known and the camera is not at latitude 0;
			// otherwise onMapLoaded or onMapMoved start it. initLoader reuses an existing loader.
			getLoaderManager().initLoader(LOADER_LIST, null, this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// onCreateLoader reads the preferences again, so restarting the first-page loader
				// applies the new filter.
				getLoaderManager().restartLoader(LOADER_LIST, null, this);
			}
		}
	}

	public Loader<ReproductionList> onCreateLoader(int id, Bundle args) {
		// Every load shows progress in the footer, the header and the optional progress bar, and
		// onLoadFinished hides the bar again.
		loadingView.showProgress();
		setRecordsViewText(R.string.wait_loading_pets);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		Loader<ReproductionList> loader = null;
		switch (id) {
		case LOADER_LIST:
			// LOADER_LIST resets the page and the list, then falls through into the
			// LOADER_LIST_MORE branch to build the loader.
			page = 0;
			adapter.clear();
		case LOADER_LIST_MORE:
			// Markers are removed for both loaders and later rebuilt from the whole adapter, not
			// only from the new page.
			clearMapMarkers();
			if (mapBounds == null) {
				mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			}
			Activity activity = getActivity();
			
			ReproductionFilterPreferences prefs = ReproductionFilterPreferences.getInstance(activity);

			Integer petCategory;
			// A value of zero or less means no filter and is passed as null. For example, a
			// category of 0 sends null, and a category of 3 sends 3.
			if (prefs.getPetCategory() > 0) {
				petCategory = prefs.getPetCategory();
			} else {
				petCategory = null;
			}

			Integer petBreed;
			if (prefs.getPetBreed() > 0) {
				petBreed = prefs.getPetBreed();
			} else {
				petBreed = null;
			}
			
			Integer gender;
			if (prefs.getGender() > 0) {
				gender = prefs.getGender();
			} else {
				gender = null;
			}
			
			String orderValues[] = getResources().getStringArray(R.array.list_order_values);
			// getOrder() is used as an index into the values array, so it must lie within its
			// bounds.
			String orderMode = orderValues[prefs.getOrder()];
			
			LatLng ne = mapBounds.northeast;
			LatLng sw = mapBounds.southwest;
			// The southwest corner gives the minimum latitude and longitude, and the northeast
			// corner gives the maximum.
			loader = new ReproductionListLoader(activity,
					page, maxResults, 
					sw.latitude, ne.latitude,
					sw.longitude, ne.longitude,
					petCategory, petBreed, gender,
					prefs.getDateIniAsDate(), prefs.getDateEndAsDate(),
					orderMode);
		}
		// Stays null for any id other than the two loaders.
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
		// The search view sends queries to the searchable configuration of the host activity.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
		// Swiping the list opens the map only when the map is not always open, in the same way as
		// tapping the header.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
			list.setOnSwipeListener(this);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearMapMarkers();
		adapter.clear();
		adapter = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header row and the footer follows the last pet; neither has a pet
		// behind it.
		if (position >= 1 && position <= adapter.getCount()) {
			// id comes from ListAdapter.getItemId, which is the pet's id.
			AppUtils.startViewActivity(getActivity(), Pet.REPORT_REPRODUCTION, id);
		}
	}
	
	@Override
	public void onListSwipe() {
		PelleVikActivity activity = (PelleVikActivity) getActivity();
		activity.mapOpen();
	}

	@Override
	public void onLoadFinished(Loader<ReproductionList> loader, ReproductionList pets) {
		Resources res = getResources();
		ReproductionListLoader petLoader = (ReproductionListLoader) loader;
		Exception exception = petLoader.getException();
		if (exception != null) {
			// On error the count text is replaced only when nothing is listed, so earlier pages
			// keep their total.
			if (adapter.getCount() < 1) {
				setRecordsViewText(R.string.error_loading_pets);
			}
			// The toast is shown only while the list layout is hidden, because the footer error is
			// not visible then.
			if (listLayout != null && listLayout.getVisibility() == View.GONE) {
				ToastHelper.show(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG);
			}
			loadingView.showError(exception.getLocalizedMessage());
			// The markers removed in onCreateLoader are rebuilt for the pets still listed; setting
			// pets to null keeps them from being rebuilt twice.
			createMapMarkers();
			// With pets set to null, the marker rebuild below is skipped, so the markers are not
			// built twice.
			pets = null;
		} else {
			// count is the total number of matches across all pages, and list holds only the page
			// just loaded.
			if (pets.count < 1) {
				setRecordsViewText(R.string.No_pet_found);
				loadingView.showHelp(R.string.tip_no_pet_found);
			} else {
				setRecordsViewText(res.getQuantityString(R.plurals.n_pets_found, pets.count, pets.count));
				if (pets.list != null) {
					adapter.addAll(pets.list);
				}
				// For example, with a count of 45 and 40 pets listed, the footer offers load-more;
				// once 45 are listed, the footer is hidden.
				if (adapter.getCount() >= pets.count) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}
			}
		}
		
		if (pets != null && pets.list != null) {
			// Rebuilds markers for every pet in the adapter, including earlier pages.
			createMapMarkers();
		}
		
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void onLoaderReset(Loader<ReproductionList> loader) {
		// Drops the pets and their markers when the loader's data becomes invalid.
		adapter.clear();
		clearMapMarkers();
	}
	
	public void onMapLoaded(LatLngBounds mapBounds) {
		// Called with the region of the freshly loaded map, and always starts a new search from
		// page 0.
		this.mapBounds = mapBounds;
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	public void onMapMoved() {
		// getLoaderManager needs the fragment to be attached, so map moves that arrive while
		// detached are ignored.
		if (isAdded()) {
			this.mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			getLoaderManager().restartLoader(LOADER_LIST, null, this);
		}
	}
	
	public void onMapSizeChanged(boolean closing) {
		// Refits the camera to the searched bounds after a resize. An open info window is closed
		// only when the map is closing.
		changeMapZoomByBounds();
		if (markerOpened != null) {
			if (closing) {
				markerOpened.hideInfoWindow();
				markerOpened = null;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			Intent intent = new Intent(getActivity(), UserSavedSearchNewActivity.class);
			intent.putExtra("br.com.pellevik.report", Pet.REPORT_REPRODUCTION);
			// Before any bounds arrive, the visible region is saved, as onCreateLoader would
			// search it.
			if (mapBounds == null) {
				mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			}
			intent.putExtra("br.com.pellevik.latitudeNe", mapBounds.northeast.latitude);
			intent.putExtra("br.com.pellevik.longitudeNe", mapBounds.northeast.longitude);
			intent.putExtra("br.com.pellevik.latitudeSw", mapBounds.southwest.latitude);
			intent.putExtra("br.com.pellevik.longitudeSw", mapBounds.southwest.longitude);
			startActivity(intent);
			
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		textRecords = recordsView.getText();
		// Saved so that the same search region is used after recreation.
		outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
	}

	public LatLngBounds getMapBounds() {
		return mapBounds;
	}

	private void changeMapZoomByBounds() {
		if (mapBounds != null) {
			// A padding of 0 fits the bounds exactly to the map's edges.
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mapBounds, 0);
			map.animateCamera(update);
		}
	}
	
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
		int length = adapter.getCount();
		// length is an adapter count, so this branch runs for any count; with 0 it builds an empty
		// array and an empty map.
		if (length >= 0) {
			markers = new Marker[length];
			markersMap = new Hashtable<String, Integer>(length);
			
			// One icon descriptor is shared by all markers.
			BitmapDescriptor bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
			for (int i = 0; i < length; i++) {
				Pet pet = adapter.getItem(i);
				markers[i] = map.addMarker(new MarkerOptions().position(new LatLng(pet.latitude, pet.longitude)).icon(bmpDesc));
				markersMap.put(markers[i].getId(), i);
			}
		}
	}

	private void setRecordsViewText(int resid) {
		// recordsView sits in the list header, while recordsMapView is looked up in the activity
		// and may be missing, so it is set only when present.
		recordsView.setText(resid);
		if (recordsMapView != null) {
			recordsMapView.setText(resid);
		}
	}
	
	private void setRecordsViewText(CharSequence text) {
		recordsView.setText(text);
		if (recordsMapView != null) {
			recordsMapView.setText(text);
		}
	}
	
	/**
	 * getInfoWindow returns null, so the map keeps its default frame and fills it with the view
	 * from getInfoContents.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater inflater;
		
		public InfoAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		
		@SuppressLint("InflateParams")
		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.pellevik_map_info, null);
			
			int position = markersMap.get(marker.getId());
			Pet pet = adapter.getItem(position);

			TextView titleView = (TextView) view.findViewById(R.id.titleText);
			titleView.setText(pet.getPetTitle());

			TextView addressView = (TextView) view.findViewById(R.id.info1Text);
			addressView.setText(pet.getFormattedAddress());
			
			// Remembered so that onMapSizeChanged can hide this window when the map closes.
			markerOpened = marker;

			return view;
		}
		
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
	
	private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener {
		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		/**
		 * True during touch scrolls and flings; getView then parks thumbnail URLs instead of
		 * loading them.
		 */
		private boolean scrolling = false;
		private String maleTxt;
		private String femaleTxt;
		
		public ListAdapter(Context context, int resourceId, List<Pet> parts) {
			super(context, resourceId, parts);
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);
			maleTxt = context.getString(R.string.Male_pet);
			femaleTxt = context.getString(R.string.Female_pet);
		}
		
		@Override
		public long getItemId(int position) {
			Pet pet = getItem(position);
			// The ids are pet ids, which hasStableIds relies on and which onListItemClick passes
			// on.
			return pet.id;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Pet pet = getItem(position);
			
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.pellevik_list_item_3, parent, false);
			} else {
				view = convertView;
			}
			
			ImageView thumbView = (ImageView) view.findViewById(R.id.thumbView);
			// The position goes under a keyed tag, while the unkeyed tag holds the parked URL that
			// onScrollStateChanged reads.
			thumbView.setTag(R.id.image, position);
			// While the list scrolls, no image is fetched. The URL is parked in the tag and loaded
			// once scrolling goes idle. A pet without a thumbnail clears the tag.
			if (!scrolling && pet.thumbUrl != null) {
				imageLoader.displayImage(pet.thumbUrl, thumbView);
			} else {
				thumbView.setImageResource(android.R.color.transparent);
				thumbView.setTag(pet.thumbUrl);
			}

			Context context = thumbView.getContext();
			
			// Title
			String altTitle = pet.getPetTitle() + " " + (pet.gender == Pet.GENDER_MALE ? maleTxt : femaleTxt);
			TextView titleView = (TextView) view.findViewById(R.id.titleText);
			// The male text is added for GENDER_MALE, and the female text for every other gender
			// value.
			titleView.setText(altTitle);
			
			// Info 1
			TextView info1View = (TextView) view.findViewById(R.id.info1Text);
			info1View.setText(pet.getReportSummary(context));
			
			// Info 2
			TextView info2View = (TextView) view.findViewById(R.id.info2Text);
			info2View.setText(pet.getFormattedAddress());

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// do nothing
		}

		public void onScrollStateChanged(AbsListView listView, int state) {
			ImageView thumbView;
			switch (state) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// On idle, every visible row with a parked URL loads its image. Header and footer
				// children have no thumbView, so the null check skips them.
				scrolling = false;
				for (int i = 0, count = listView.getChildCount(); i < count; i++) {
					View view = listView.getChildAt(i);
					thumbView = (ImageView) view.findViewById(R.id.thumbView);
					if (thumbView != null) {
						String url = (String) thumbView.getTag();
						if (url != null) {
							imageLoader.displayImage(url, thumbView);
						}
					}
				}
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				// Flinging and touch scrolling both stop image fetches until the list goes idle.
				scrolling = true;
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;
			}
		}
	}
}
