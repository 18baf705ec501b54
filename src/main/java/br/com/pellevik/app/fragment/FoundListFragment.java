/*
 * Shows reports of found pets both as a list, with a record-count header and a loading footer, and
 * as markers on a Google map, and both views read the same adapter. A loader searches the region
 * held in mapBounds with the saved filter preferences. LOADER_LIST starts again from page 0 with
 * an empty adapter, while LOADER_LIST_MORE appends the next page. The map callbacks from the
 * contract and the filter screen's result restart the search. After each load the markers are
 * rebuilt from the adapter, and markersMap links each marker id to its adapter position so info
 * windows and their clicks can find the pet.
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
import br.com.pellevik.app.FoundFilterActivity;
import br.com.pellevik.app.PelleVikActivity;
import br.com.pellevik.app.UserSavedSearchNewActivity;
import br.com.pellevik.app.extras.PelleVikListContract;
import br.com.pellevik.content.loader.LostFoundListLoader;
import br.com.pellevik.content.model.LostFoundList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.FoundFilterPreferences;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FoundListFragment extends ListFragment implements
      PelleVikListContract,
      ListSwipeView.OnSwipeListener,
      LoaderManager.LoaderCallbacks<LostFoundList> {

   /**
    * Key for the starting bounds in the fragment arguments; the same string is used as the
    * saved-state key in onSaveInstanceState and onCreate.
    */
   public static final String  ARG_MAP_BOUNDS = "mapBounds";
   /**
    * Loader id for a new search: page 0, adapter cleared.
    */
   private static final int    LOADER_LIST           = 0;
   /**
    * Loader id that fetches the current page and appends it to what is already listed.
    */
   private static final int    LOADER_LIST_MORE   = 1;
   /**
    * Request code for FoundFilterActivity, checked in onActivityResult.
    */
   private static final int    REQUEST_FILTER     = 100;

   private ListAdapter         adapter;
   private View                listLayout;
   private LoadingPageView     loadingView;

   // Map
   private GoogleMap           map;
   /**
    * Region that is searched. It stays null until it comes from the arguments, the saved state or
    * a map callback, or until onCreateLoader or the save menu reads it from the map's visible
    * region.
    */
   private LatLngBounds        mapBounds;
   /**
    * Indexed like the adapter: markers[i] shows adapter item i. Both this array and markersMap are
    * null after clearMapMarkers.
    */
   private Marker[]            markers;
   private Hashtable<String, Integer> markersMap;
   /**
    * Last marker whose info contents were built, so onMapSizeChanged can close its window.
    */
   private Marker              markerOpened;
   /**
    * Zero-based page passed to the loader; LOADER_LIST resets it to 0 and onLoadMore increments
    * it.
    */
   private int                 page;
   /**
    * Page size passed to the loader, read from resources.
    */
   private int                 maxResults;

    private View                progressBar;
    private TextView            recordsMapView;
    private TextView      recordsView;
    /**
     * Header text captured in onSaveInstanceState and applied again in onActivityCreated when the
     * adapter still holds items.
     */
    private CharSequence        textRecords;

   /**
    * Resolves the marker id to its adapter position and opens that pet's report, so markersMap
    * must match the adapter's current contents.
    */
   private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(Marker marker) {
         int position = markersMap.get(marker.getId());
         Pet lostFound = adapter.getItem(position);
         Activity activity = getActivity();
         AppUtils.startViewActivity(activity, Pet.REPORT_FOUND, lostFound.id);
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setHasOptionsMenu(true);

      Resources resources = getResources();
      // Number of pets requested per page.
      maxResults = resources.getInteger(R.integer.max_results);

      // List adapter
      adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_3,
            new ArrayList<Pet>());

      // On first creation the bounds come from the arguments; on recreation they come from the
      // saved state under the same key.
      if (savedInstanceState == null) {
         Bundle args = getArguments();
         if (args != null) {
            mapBounds = args.getParcelable(ARG_MAP_BOUNDS);
         }
      }
      else {
         // Restore the map bounds
         mapBounds = savedInstanceState.getParcelable("mapBounds");
      }
   }

   @SuppressLint("InflateParams")
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      Activity activity = getActivity();
      // Floating Action Button
      View fab = activity.findViewById(R.id.fab);
      // Opens the filter screen for a result; an OK result restarts the search with the new
      // preferences.
      fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FoundFilterActivity.class);
            startActivityForResult(intent, REQUEST_FILTER);
         }
      });


      // ListView header with the records count
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent because it becomes list header row 0.
      View totalView = inflater.inflate(R.layout.results_list_item, null);

      // When the map is not always shown, tapping the header switches to the map.
      if (!getResources().getBoolean(R.bool.map_always_open)) {
         totalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Go to map
               PelleVikActivity activity = (PelleVikActivity) getActivity();
               activity.mapOpen();
            }
         });
      }

      // ListView Footer as loading view
      loadingView = new LoadingPageView(activity);
      // Try again repeats the same page, while load more moves page forward first; both reuse the
      // LOADER_LIST_MORE id so earlier pages stay in the adapter.
      loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
         @Override
         public void onTryAgain() {
            getLoaderManager().restartLoader(LOADER_LIST_MORE, null, FoundListFragment.this);
         }
         @Override
         public void onLoadMore() {
            page++;
            getLoaderManager().restartLoader(LOADER_LIST_MORE, null, FoundListFragment.this);
         }
      });


      // Initialize the ListView
      ListView listView = getListView();
      // The adapter also listens to scrolling, so it can put off thumbnail downloads until the
      // list stops.
      listView.setOnScrollListener(adapter);
      listView.addHeaderView(totalView);
      listView.addFooterView(loadingView);
      listView.setAdapter(adapter);

      // These views belong to the activity's layout; progressBar and recordsMapView may be absent,
      // which is why they are null-checked before use.
      listLayout = activity.findViewById(R.id.listLayout);
      progressBar = activity.findViewById(R.id.progressBar);
      recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
      recordsView = (TextView) totalView.findViewById(R.id.recordsView);


      // Set a custom info window adapter for the google map
      SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
      map = mapFragment.getMap();
      map.setInfoWindowAdapter(new InfoAdapter());
      map.setOnInfoWindowClickListener(infoWindowClickListener);

      // If the adapter kept its items (the fragment instance survived while its views were
      // rebuilt), markers and header text are restored instead of loading again.
      if (adapter.getCount() > 0) {
         createMapMarkers();
         setRecordsViewText(textRecords);
      }
      else {
         // Without items, the first load starts only when the camera target's latitude is not 0
         // and bounds are known; otherwise onMapLoaded or onMapMoved starts it later.
         CameraPosition camera = map.getCameraPosition();
         if (camera.target.latitude != 0 && mapBounds != null) {
            getLoaderManager().initLoader(LOADER_LIST, null, this);
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Only the filter result is handled; RESULT_OK starts a new search, and onCreateLoader reads
      // the changed preferences.
      switch (requestCode) {
         case REQUEST_FILTER:
            if (resultCode == Activity.RESULT_OK) {
               getLoaderManager().restartLoader(LOADER_LIST, null, this);
            }
            break;

         default:
            break;
      }
   }

   @Override
   public Loader<LostFoundList> onCreateLoader(int id, Bundle args) {
      Loader<LostFoundList> loader = null;

      // Both loader ids show the loading state in the footer, header and progress bar before the
      // loader is built.
      loadingView.showProgress();
      setRecordsViewText(R.string.wait_loading_pets);
      if (progressBar != null) {
         progressBar.setVisibility(View.VISIBLE);
      }

      // LOADER_LIST has no break: it resets page and adapter, then falls through to the query
      // building it shares with LOADER_LIST_MORE.
      switch (id) {
         case LOADER_LIST:
            page = 0;
            adapter.clear();
         case LOADER_LIST_MORE:
            // Old markers go for both ids; onLoadFinished builds new ones from the whole adapter.
            clearMapMarkers();

            // With no bounds yet, the map's current visible region is searched.
            if (mapBounds == null) {
               mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            }

            Activity activity = getActivity();
            FoundFilterPreferences prefs = FoundFilterPreferences.getInstance(activity);

            // Category and breed values that are not above 0 are passed as null.
            final Integer category = prefs.getPetCategory() > 0? prefs.getPetCategory(): null;
            final Integer breed = prefs.getPetBreed() > 0? prefs.getPetBreed(): null;
            // The stored order preference is an index into list_order_values, which holds the
            // value sent to the loader.
            final String order = getResources().getStringArray(R.array.list_order_values)[prefs.getOrder()];

            final LatLng ne = mapBounds.northeast;
            final LatLng sw = mapBounds.southwest;
            // The bounds are passed as south and north latitude, then west and east longitude,
            // taken from the southwest and northeast corners.
            loader = new LostFoundListLoader(activity, page, maxResults, Pet.REPORT_FOUND,
                  sw.latitude, ne.latitude, sw.longitude, ne.longitude,
                  category, breed,
                  prefs.getDateIniAsDate(), prefs.getDateEndAsDate(), order);
            break;

         default:
            break;
      }

      // An id other than the two list loaders returns null.
      return loader;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Inflate the menu; this adds items to the action bar if it is present.
      inflater.inflate(R.menu.pellevik, menu);

      Activity activity = getActivity();

      // Associate searchable configuration with the SearchView
      MenuItem searchItem = menu.findItem(R.id.menu_search);
      // The search hint and the searchable info come from the host activity's component, so
      // submitted queries go to that activity.
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
      searchView.setQueryHint(getString(R.string.hint_search_address));
      SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.simple_list_swipe, container, false);

      // Swiping the list opens the map only when the map is not always shown.
      if (!getResources().getBoolean(R.bool.map_always_open)) {
         final ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
         list.setOnSwipeListener(this);
      }
      return view;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // Removes the markers from the map and empties the adapter before the fragment drops it.
      clearMapMarkers();
      adapter.clear();
      adapter = null;
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      // Position 0 is the records header added in onActivityCreated, so pets start at 1, and the
      // footer follows the last pet. Because the adapter has stable ids, id here is the pet's id,
      // not the row index.
      if (position >= 1 && position <= adapter.getCount()) {
         AppUtils.startViewActivity(getActivity(), Pet.REPORT_FOUND, id);
      }
   }

   @Override
   public void onListSwipe() {
      // Go to map
      PelleVikActivity activity = (PelleVikActivity) getActivity();
      activity.mapOpen();
   }

   @Override
   public void onLoadFinished(Loader<LostFoundList> loader, LostFoundList data) {
      final Resources res = getResources();

      // Failure is reported through the loader's exception, not through data.
      final Exception exception = ((LostFoundListLoader) loader).getException();
      if (exception != null) {
         // The header shows an error only when nothing is listed, so pages already loaded keep
         // their count text.
         if (adapter.getCount() < 1) {
            setRecordsViewText(R.string.error_loading_pets);
         }

         // The toast appears only while the list layout is GONE; the footer always shows the
         // error.
         if (listLayout != null && listLayout.getVisibility() == View.GONE) {
            ToastHelper.show(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG);
         }
         loadingView.showError(exception.getLocalizedMessage());
         // onCreateLoader has already removed the old markers, so those of the pets still listed
         // are rebuilt here. With data null they are not recreated a second time below.
         createMapMarkers();
         data = null;
      }
      else {
         // count is the total number of matching reports, not the size of this page; zero shows
         // the no-result text and a help tip.
         if (data.count < 1) {
            setRecordsViewText(R.string.No_pet_found);
            loadingView.showHelp(R.string.tip_no_pet_found);
         }
         else {
            // For example, a count of 45 shows the plural text filled in with 45.
            setRecordsViewText(res.getQuantityString(R.plurals.n_pets_found, data.count, data.count));

            if (data.list != null) {
               adapter.addAll(data.list);
            }

            // With a page size of 20 and a count of 45, the adapter holds 20 after page 0 and 40
            // after page 1, so load more is offered both times; after page 2 it holds 45 and the
            // footer is hidden.
            if (adapter.getCount() >= data.count) {
               loadingView.gone();
            }
            else {
               loadingView.showLoadMore();
            }
         }
      }

      // On success with a list, markers are rebuilt for every pet in the adapter, not only the new
      // page.
      if (data != null && data.list != null) {
         createMapMarkers();
      }

      if (progressBar != null) {
         progressBar.setVisibility(View.GONE);
      }
   }

   @Override
   public void onLoaderReset(Loader<LostFoundList> loader) {
      // When the loader is reset, the list and the markers are both emptied.
      adapter.clear();
      clearMapMarkers();
   }

   @Override
   public void onMapLoaded(LatLngBounds newBounds) {
      // The map reports its first bounds; a new search starts from page 0.
      mapBounds = newBounds;
      getLoaderManager().restartLoader(LOADER_LIST, null, this);
   }

   @Override
   public void onMapMoved() {
      // Skipped while the fragment is not attached, since the loader manager and resources need an
      // attached fragment.
      if (isAdded()) {
         mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
         getLoaderManager().restartLoader(LOADER_LIST, null, this);
      }
   }

   @Override
   public void onMapSizeChanged(boolean updateMap) {
      // Moves the camera to fit mapBounds with no padding, and closes the open info window only
      // when updateMap is true.
      changeMapZoomByBounds();

      if (markerOpened != null && updateMap) {
         markerOpened.hideInfoWindow();
         markerOpened = null;
      }
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the save item is handled; false lets other handlers take any other item.
      boolean ret = false;

      switch (item.getItemId()) {
         case R.id.menu_save:
            Intent intent = new Intent(getActivity(), UserSavedSearchNewActivity.class);
            // The report type and the four corner coordinates are sent as extras to the
            // saved-search screen.
            intent.putExtra("br.com.pellevik.report", Pet.REPORT_FOUND);
            // Before any bounds came from arguments, the map or a query, the visible region is
            // saved, as onCreateLoader would search it.
            if (mapBounds == null) {
               mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            }
            intent.putExtra("br.com.pellevik.latitudeNe", mapBounds.northeast.latitude);
            intent.putExtra("br.com.pellevik.longitudeNe", mapBounds.northeast.longitude);
            intent.putExtra("br.com.pellevik.latitudeSw", mapBounds.southwest.latitude);
            intent.putExtra("br.com.pellevik.longitudeSw", mapBounds.southwest.longitude);
            startActivity(intent);
            ret = true;
            break;
      }

      return ret;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // TODO talvez não seja necessario
      textRecords = recordsView.getText();
      // The bounds are stored under the key that onCreate reads back on recreation.
      outState.putParcelable("mapBounds", mapBounds);
   }

   @Override
   public LatLngBounds getMapBounds() {
      // Gives the current search region, which may be null before any bounds are known.
      return mapBounds;
   }

   //*********************************************************************
   // Private methods
   //*********************************************************************
   private void changeMapZoomByBounds() {
      // Does nothing while no bounds are known.
      if (mapBounds != null) {
         map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
      }
   }

   /**
    * Removes each marker from the map and drops both the array and the id map; if they are already
    * null, nothing happens.
    */
   private void clearMapMarkers() {
      if (markers!= null) {
         for (Marker m: markers)
            m.remove();

         markers = null;
         markersMap = null;
      }
   }

   /**
    * Builds one marker for each adapter item at the pet's coordinates, and records marker id to
    * index. With 0 items, the array and the map are empty but not null.
    */
   private void createMapMarkers() {
      int totalItens = adapter.getCount();
      if (totalItens >= 0) {
         markers = new Marker[totalItens];
         markersMap = new Hashtable<String, Integer>(totalItens);

         // One icon descriptor is shared by all markers.
         BitmapDescriptor bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
         for (int i = 0; i < totalItens; i++) {
            Pet report = adapter.getItem(i);
            markers[i] = map.addMarker(new MarkerOptions()
               .position(new LatLng(report.latitude, report.longitude))
            .icon(bmpDesc));
            markersMap.put(markers[i].getId(), i);
         }
      }
   }

   /**
    * Sets the list header and, when the activity has one, the map's records label to the same
    * text.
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
    * getInfoWindow returns null, so the map keeps its default window frame and fills it with
    * getInfoContents.
    */
   private class InfoAdapter implements GoogleMap.InfoWindowAdapter {
      private LayoutInflater inflater;

      public InfoAdapter() {
         Activity activity = getActivity();
         inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @SuppressLint("InflateParams")
      @Override
      public View getInfoContents(Marker marker) {
         View v = inflater.inflate(R.layout.pellevik_map_info, null);

         // Finds the pet through markersMap and remembers the marker as the opened one.
         int position = markersMap.get(marker.getId());
         Pet lostFound = adapter.getItem(position);

         TextView titleText = (TextView) v.findViewById(R.id.titleText);
         titleText.setText(lostFound.getPetTitle());

         TextView info = (TextView) v.findViewById(R.id.info1Text);
         info.setText(lostFound.getFormattedAddress());

         markerOpened = marker;

         return v;
      }

      @Override
      public View getInfoWindow(Marker marker) {
         return null;
      }
   }

   /**
    * Holds the pets shown by both list and map, and as scroll listener it delays thumbnail loading
    * while the list moves.
    */
   private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener {
      private LayoutInflater inflater;
      private LazyImageLoader imageLoader;
      // flag para definir se o usuário está usando scroll
      private boolean scrolling = false;

      public ListAdapter(Context context, int resourceId, List<Pet> data) {
         super(context, resourceId, data);

         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         imageLoader = LazyImageLoader.getInstance(context);
      }

      @Override
      public boolean hasStableIds() {
         // Stable ids make the list report each row's id as its pet id, which onListItemClick
         // passes on.
         return true;
      }

      @Override
      public long getItemId(int position) {
        // The row id is the pet's id, not its position.
        return getItem(position).id;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         Pet lostFound = getItem(position);

         if (convertView == null) {
            // A recycled row view is reused; a new one is inflated only when there is none.
            convertView = inflater.inflate(R.layout.pellevik_list_item_3, parent, false);
         }

         // Loading Image
         ImageView thumbView = (ImageView) convertView.findViewById(R.id.thumbView);
         // Guardamos a posição do item na view
         thumbView.setTag(R.id.image, position);
         // While scrolling, a transparent image is shown and the URL is put in the view's plain
         // tag; the position goes in a separate keyed tag, so the two do not overwrite each other.
         if (scrolling) {
            // Se estamos em scroll inserimos uma imagem transparente e
            // colocamos a url que queremos baixar depois um Tag na View
            thumbView.setImageResource(android.R.color.transparent);
            thumbView.setTag(lostFound.thumbUrl);
         }
         else {
            // Se não estamos em scroll baixamos a imagem normalmente
            if (lostFound.thumbUrl != null) {
               // When not scrolling, the image loader displays the thumbnail right away.
               imageLoader.displayImage(lostFound.thumbUrl, thumbView);
            }
            else {
               thumbView.setImageResource(android.R.color.transparent);
               // A row without a thumbnail clears its tag, so the idle pass skips it.
               thumbView.setTag(null);
            }
         }

         Context context = thumbView.getContext();
         // Text data
         TextView petNameView = (TextView) convertView.findViewById(R.id.titleText);
         petNameView.setText(lostFound.getPetTitle());

         TextView abstractData1View = (TextView) convertView.findViewById(R.id.info1Text);
         abstractData1View.setText(lostFound.getReportSummary(context));

         TextView abstractData2View = (TextView) convertView.findViewById(R.id.info2Text);
         abstractData2View.setText(lostFound.getFormattedAddress());

         return convertView;
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
         switch (scrollState) {
         // Quando a lista está parada
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
               // When scrolling stops, each visible row is checked; header and footer rows have no
               // thumbView and are skipped, and rows whose tag holds a URL get their image loaded.
               scrolling = false;
               int childCount = view.getChildCount();
               for (int x = 0; x < childCount; x++) {
                  ImageView thumbView = (ImageView) view.getChildAt(x).findViewById(R.id.thumbView);
                  if (thumbView == null)
                     continue;

                  String url = (String) thumbView.getTag();
                  if (url == null)
                     continue;

                  imageLoader.displayImage(url, thumbView);
               }

               break;
            // Quando o usuário está rolando a lista com o dedo
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
               // Finger scrolling and fling both count as scrolling, so rows built during them get
               // placeholders.
               scrolling = true;
               break;
            // Quando a lista continua rolando depois que o usuário solta o dedo
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
               scrolling = true;
               break;
            default:
               break;
         }
      }
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      }
   }
}
