/*
 * Lists pets offered for donation inside the current map area and mirrors them as map markers,
 * loading them page by page through a DonationListLoader. A map load, a map move or an accepted
 * filter sets mapBounds and restarts LOADER_LIST, which resets the page and the list; the footer's
 * load-more and retry actions restart LOADER_LIST_MORE, which appends the next page.
 * onCreateLoader removes every marker and onLoadFinished rebuilds them from the whole adapter, so
 * marker index i matches list position i. markersMap turns a marker id back into that position for
 * the info window adapter and its click listener, and mapBounds is kept in the saved instance
 * state.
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
import br.com.pellevik.app.DonationFilterActivity;
import br.com.pellevik.app.PelleVikActivity;
import br.com.pellevik.app.UserSavedSearchNewActivity;
import br.com.pellevik.app.extras.PelleVikListContract;
import br.com.pellevik.content.loader.DonationListLoader;
import br.com.pellevik.content.model.DonationList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.DonationFilterPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.ListSwipeView;
import br.com.pellevik.view.LoadingPageView;
import br.com.pellevik.view.ToastHelper;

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

/**
 * Besides the list and loader callbacks, the map callbacks below (onMapLoaded, onMapMoved,
 * onMapSizeChanged, getMapBounds) feed the map region into the search.
 */
public class DonationListFragment extends ListFragment implements PelleVikListContract, ListSwipeView.OnSwipeListener, LoaderManager.LoaderCallbacks<DonationList> {

  /**
   * Loader id for a new search: page 0 and an emptied list.
   */
  private static final int LOADER_LIST = 0;

  /**
   * Loader id for fetching the page held in page and appending it to the current list.
   */
  private static final int LOADER_LIST_MORE = 1;

  private static final int REQUEST_FILTER = 100;

  private View listLayout;

  private View progressBar;

  private TextView recordsView;

  private TextView recordsMapView;

  private LoadingPageView loadingView;

  /**
   * Header text captured in onSaveInstanceState and shown again in onActivityCreated when the
   * adapter still holds pets.
   */
  private CharSequence textRecords;

  private ListAdapter adapter;

  private GoogleMap map;

  /**
   * Region searched, taken from the arguments, the saved state, the map callbacks or, as a
   * fallback, the visible map region.
   */
  private LatLngBounds mapBounds;

  private Marker[] markers;

  /**
   * Marker id to adapter position; rebuilt by createMapMarkers and set to null by clearMapMarkers.
   */
  private Hashtable<String, Integer> markersMap;

  /**
   * Last marker whose info window contents were built, so onMapSizeChanged can hide it when the
   * map closes.
   */
  private Marker markerOpened;

  private int maxResults;

  /**
   * Zero-based index of the last requested page; LOADER_LIST sets it to 0 and onLoadMore raises it
   * by one.
   */
  private int page;

  public static final String ARG_MAP_BOUNDS = "mapBounds";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Page size passed to the loader and also the number of pets added per page.
    maxResults = getResources().getInteger(R.integer.max_results);
    // The adapter lives as long as the fragment instance, so when only the view is recreated
    // onActivityCreated finds its items and skips a reload.
    adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_3, new ArrayList<Pet>());
    // Saved state wins over the arguments so that bounds changed by map moves survive recreation.
    if (savedInstanceState == null) {
      final Bundle extras = getArguments();
      if (extras != null) {
        mapBounds = extras.getParcelable(ARG_MAP_BOUNDS);
      }
    } else {
      mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
    }
  }

  @SuppressLint("InflateParams")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final Activity context = getActivity();
    context.findViewById(R.id.fab).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), DonationFilterActivity.class);
            startActivityForResult(intent, REQUEST_FILTER);

          }
        });
    View headView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.results_list_item, null);
    // The header opens the map only in layouts where the map is not permanently visible.
    if (!getResources().getBoolean(R.bool.map_always_open)) {
      headView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ((PelleVikActivity)getActivity()).mapOpen();
        }
      });
    }
    loadingView = new LoadingPageView(context);
    loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {

      @Override
      public void onTryAgain() {
        // Retrying restarts LOADER_LIST_MORE without changing page, so the page that failed is
        // requested again.
        getLoaderManager().restartLoader(LOADER_LIST_MORE, null, DonationListFragment.this);
      }

      @Override
      public void onLoadMore() {
        // Raised before the restart because onCreateLoader reads page when it builds the loader.
        page++;
        getLoaderManager().restartLoader(LOADER_LIST_MORE, null, DonationListFragment.this);
      }

    });

    final ListView listView = getListView();
    // The adapter also listens to scrolling so thumbnails are only fetched once the list stops.
    listView.setOnScrollListener(adapter);
    // On older Android versions headers and footers must be added before setAdapter; the header
    // occupies position 0 and the footer follows the last pet.
    listView.addHeaderView(headView);
    listView.addFooterView(loadingView);
    listView.setAdapter(adapter);

    listLayout = context.findViewById(R.id.listLayout);
    progressBar = context.findViewById(R.id.progressBar);
    recordsMapView = (TextView) context.findViewById(R.id.recordsMapView);
    recordsView = (TextView) headView.findViewById(R.id.recordsView);

    map = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
    map.setInfoWindowAdapter(new InfoAdapter());
    map.setOnInfoWindowClickListener(infoWindowClickListener);
    // With pets already listed the markers and header text are rebuilt locally; otherwise a load
    // starts here only if the camera target latitude is non-zero and bounds are known, and
    // initLoader reuses an existing loader's result.
    if (adapter.getCount() > 0) {
      createMapMarkers();
      setRecordsViewText(textRecords);
    } else if (map.getCameraPosition().target.latitude != 0d && mapBounds != null) {
      getLoaderManager().initLoader(LOADER_LIST, null, this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_FILTER:
        // Only an accepted filter screen re-runs the search from page 0 with the new preferences.
        if (resultCode == Activity.RESULT_OK) {
          getLoaderManager().restartLoader(LOADER_LIST, null, DonationListFragment.this);
        }
        break;
    }
  }

  @Override
  public Loader<DonationList> onCreateLoader(int id, Bundle args) {
    // Every load, new or next page, first switches the footer, header and progress bar to the
    // loading state.
    loadingView.showProgress();
    setRecordsViewText(R.string.wait_loading_pets);
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
    DonationListLoader loader;
    switch (id) {
      // LOADER_LIST resets the paging and the list, then falls through to build the same loader as
      // LOADER_LIST_MORE, now for page 0.
      case LOADER_LIST:
        page = 0;
        adapter.clear();
        // a new search also loads the first page
      case LOADER_LIST_MORE: {
        // Markers are removed for both ids; onLoadFinished recreates them from the full adapter,
        // covering earlier pages as well.
        clearMapMarkers();
        if (mapBounds == null) {
          mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }
        final Activity context = getActivity();
        final DonationFilterPreferences prefs = DonationFilterPreferences.getInstance(context);
        // A stored value of 0 or less means no category or breed filter and is passed as null.
        final Integer category = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
        final Integer breed = prefs.getPetBreed() > 0 ? prefs.getPetBreed() : null;
        // The stored order is an index into list_order_values, which supplies the value the loader
        // receives.
        final String order = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];
        final LatLng ne = mapBounds.northeast;
        final LatLng sw = mapBounds.southwest;
        // Bounds are passed as south latitude, north latitude, west longitude, east longitude.
        loader = new DonationListLoader(context, page, maxResults, sw.latitude, ne.latitude, sw.longitude,
            ne.longitude, category, breed, prefs.getDateIniAsDate(), prefs.getDateEndAsDate(), order);
        break;
      }
      default:
        // Unknown ids yield no loader.
        loader = null;
    }
    return loader;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.pellevik, menu);
    final Activity context = getActivity();

    final MenuItem searchItem = menu.findItem(R.id.menu_search);
    final SearchView searchView =
        (SearchView) MenuItemCompat.getActionView(searchItem);
    searchView.setQueryHint(getString(R.string.hint_search_address));

    final SearchManager searchManager =
        (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
    searchView.setSearchableInfo(searchManager.getSearchableInfo(context.getComponentName()));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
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
    // Position 0 is the header view added in onActivityCreated and the footer follows the last pet,
    // so only positions 1 to the adapter's count are pets.
    if (position >= 1 && position <= adapter.getCount()) {
      AppUtils.startViewActivity(getActivity(), Pet.REPORT_DONATION, id);
    }
  }

  @Override
  public void onListSwipe() {
    ((PelleVikActivity)getActivity()).mapOpen();
  }

  @Override
  public void onLoadFinished(Loader<DonationList> loader, DonationList list) {
    final Resources res = getResources();
    // The loader reports failures through getException rather than through the delivered list.
    final Exception ex = ((DonationListLoader)loader).getException();
    if (ex != null) {
      // When earlier pages are listed, the header keeps their count instead of showing the error.
      if (adapter.getCount() < 1) {
        setRecordsViewText(R.string.error_loading_pets);
      }
      // A toast is shown only when listLayout is GONE, where the list and its footer error cannot
      // be seen.
      if (listLayout != null && (listLayout.getVisibility() == View.GONE)) {
        ToastHelper.show(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG);
      }
      loadingView.showError(ex.getLocalizedMessage());
      // onCreateLoader removed the markers, so those of the pets still listed from earlier pages
      // are rebuilt here; with list set to null they are not built twice below.
      createMapMarkers();
      list = null;
    } else if (list.count < 1) {
      setRecordsViewText(R.string.No_pet_found);
      loadingView.showHelp(R.string.tip_no_pet_found);
    } else {
      // The plural is chosen from the total count, not from the pets fetched so far.
      setRecordsViewText(res.getQuantityString(R.plurals.n_pets_found, list.count, list.count));
      if (list.list != null) {
        adapter.addAll(list.list);
      }
      // Example with a page size of 20 and 45 matches: after pages 0 and 1 the adapter holds 40,
      // below 45, so load-more is offered; page 2 brings it to 45 and the footer is hidden.
      if (adapter.getCount() >= list.count) {
        loadingView.gone();
      } else {
        loadingView.showLoadMore();
      }
    }
    // Markers are rebuilt only when a page arrived; an empty result leaves the map without
    // markers.
    if (list != null && list.list != null) {
      createMapMarkers();
    }
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoaderReset(Loader<DonationList> loader) {
    adapter.clear();
    clearMapMarkers();
  }

  @Override
  public void onMapLoaded(LatLngBounds latLngBounds) {
    // Bounds reported by the map replace any earlier ones and start a fresh search.
    this.mapBounds = latLngBounds;
    getLoaderManager().restartLoader(LOADER_LIST, null, this);
  }

  @Override
  public void onMapMoved() {
    // Map moves can be reported while the fragment is not attached, when getLoaderManager cannot
    // be used.
    if (isAdded()) {
      this.mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
      getLoaderManager().restartLoader(LOADER_LIST, null, this);
    }
  }

  @Override
  public void onMapSizeChanged(boolean closing) {
    // The camera is fitted back to the searched bounds whenever the map area is resized.
    changeMapZoomByBounds();
    if (markerOpened != null && closing) {
      markerOpened.hideInfoWindow();
      markerOpened = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue = true;
    switch (item.getItemId()) {
      case R.id.menu_save:
        final Intent intent = new Intent(getActivity(), UserSavedSearchNewActivity.class);
        // These extras hand the report type and the searched rectangle to the saved search screen.
        intent.putExtra("br.com.pellevik.report", Pet.REPORT_DONATION);
        if (mapBounds == null) {
          // No bounds came yet from arguments, the map or a query, so the visible region is saved.
          mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }
        intent.putExtra("br.com.pellevik.latitudeNe", mapBounds.northeast.latitude);
        intent.putExtra("br.com.pellevik.longitudeNe", mapBounds.northeast.longitude);
        intent.putExtra("br.com.pellevik.latitudeSw", mapBounds.southwest.latitude);
        intent.putExtra("br.com.pellevik.longitudeSw", mapBounds.southwest.longitude);
        startActivity(intent);
        break;
      default:
        retValue = false;
    }

    return retValue;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The text is kept in a field, not in outState, so it only comes back when this same instance
    // recreates its view.
    textRecords = recordsView.getText();
    outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
  }

  @Override
  public LatLngBounds getMapBounds() {
    return mapBounds;
  }

  /**
   * Altera o zoom do mapa de acordo com os limites atuais
   */
  private void changeMapZoomByBounds() {
    if (mapBounds != null) {
      // Padding 0 fits the bounds to the edges of the map view.
      map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
    }
  }

  /**
   * Limpa os marcadores dos pets do mapa
   */
  private void clearMapMarkers() {
    // markers is null when nothing is on the map; afterwards both marker fields are null until
    // createMapMarkers runs again.
    if (markers != null) {
      for (Marker marker : markers) {
        marker.remove();
      }
      markers = null;
      markersMap = null;
    }
  }

  /**
   * Cria os marcadores dos pets existentes mapa
   */
  private void createMapMarkers() {
    // One marker per adapter item, stored at the same index, so the index kept in markersMap is
    // also the adapter position; with no items both structures are empty.
    int count = adapter.getCount();
    if (count >= 0) {
      markers = new Marker[count];
      markersMap = new Hashtable<String, Integer>(count);
      Pet pet;
      // A single icon descriptor is shared by all markers.
      BitmapDescriptor bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
      for (int i = 0; i < count; i++) {
        pet = adapter.getItem(i);
        markers[i] = map.addMarker(new MarkerOptions()
        .position(new LatLng(pet.latitude, pet.longitude))
        .icon(bmpDesc));
        markersMap.put(markers[i].getId(), i);
      }
    }
  }

  /**
   * Header and map text are kept in step; the map text view may be missing from the layout.
   */
  private void setRecordsViewText(int resid) {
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
   * Adapter de {@code Pet}s para a {@code ListView}
   */
  private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener {

    /**
     * True while the user drags or flings the list; getView then skips image downloads.
     */
    private boolean scrolling = false;

    private LayoutInflater inflater;

    private LazyImageLoader imageLoader;

    /**
     * @param context The current context.
     * @param resourceId The resource ID for a layout file containing a TextView to use when
     *        instantiating views.
     * @param data The objects to represent in the ListView.
     */
    public ListAdapter(Context context, int resourceId, List<Pet> data) {
      super(context, resourceId, data);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      imageLoader = LazyImageLoader.getInstance(context);

    }

    @Override
    public long getItemId(int position) {
      // Ids are pet ids, which onListItemClick passes on and which hasStableIds relies on.
      return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Pet pet = getItem(position);
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.pellevik_list_item_3, parent, false);
      }
      final ImageView thumbImgView = (ImageView) convertView.findViewById(R.id.thumbView);
      thumbImgView.setTag(R.id.image, position);
      // While scrolling the URL is only parked in the view's tag so the idle pass below can load
      // it; a null URL clears the tag so that pass skips the view.
      if (scrolling) {
        thumbImgView.setImageResource(android.R.color.transparent);
        thumbImgView.setTag(pet.thumbUrl);
      } else if (pet.thumbUrl != null) {
        imageLoader.displayImage(pet.thumbUrl, thumbImgView);
      } else {
        thumbImgView.setImageResource(android.R.color.transparent);
        thumbImgView.setTag(null);
      }

      final Context context = thumbImgView.getContext();
      ((TextView) convertView.findViewById(R.id.titleText)).setText(pet.getPetTitle());
      ((TextView) convertView.findViewById(R.id.info1Text)).setText(pet.getReportSummary(context));
      ((TextView) convertView.findViewById(R.id.info2Text)).setText(pet.getFormattedAddress());
      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // nothing to do
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
          scrolling = false;
          // On idle, each visible row whose thumbnail tag holds a URL gets its image loaded; the
          // header and footer have no thumbView and are skipped by the null check.
          int count = view.getChildCount();
          for (int i = 0; i < count; i++) {
            ImageView thumbImgView = (ImageView) view.getChildAt(i).findViewById(R.id.thumbView);
            if (thumbImgView != null) {
              String thumbUrl = (String) thumbImgView.getTag();
              if (thumbUrl != null) {
                imageLoader.displayImage(thumbUrl, thumbImgView);
              }
            }
          }
          break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
          scrolling = true;
          break;

        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
          scrolling = true;
          break;
      }

    }

  }


  /**
   * Adapter de informação para o Mapa
   */
  private class InfoAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater;

    public InfoAdapter() {
      inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getInfoWindow(Marker marker) {
      // Returning null keeps the default window frame and asks getInfoContents for the inside.
      return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoContents(Marker marker) {
      final View view = inflater.inflate(R.layout.pellevik_map_info, null);
      // markersMap gives the adapter position of the tapped marker, which markerOpened records for
      // onMapSizeChanged.
      final int position = markersMap.get(marker.getId());
      final Pet pet = adapter.getItem(position);
      ((TextView) view.findViewById(R.id.titleText)).setText(pet.getPetTitle());
      ((TextView) view.findViewById(R.id.info1Text)).setText(pet.getFormattedAddress());
      markerOpened = marker;
      return view;
    }

  }

  /**
   * Gerenciado do clique na {@code InfoWindow} do mapa
   */
  private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

    @Override
    public void onInfoWindowClick(Marker marker) {
      // A click on the info window opens the detail screen of the pet behind that marker.
      final int position = markersMap.get(marker.getId());
      final Pet pet = adapter.getItem(position);
      final Activity context = getActivity();
      AppUtils.startViewActivity(context, Pet.REPORT_DONATION, pet.id);
    }
  };
}
