/*
 * Main screen that pairs a Google map with a list fragment for one report type (lost, found,
 * donation or reproduction), chosen from a navigation drawer. onCreate restores the last report
 * type from preferences, sets up the drawer and map, and places the list through
 * replaceListFragment, which also sets mapListener; the map callbacks then pass camera bounds to
 * that listener. The ignoreCamera flag is set before any camera move made by code, so
 * OnCameraChangeListener skips the change it causes instead of reloading the list. onDestroy
 * stores the map bounds and report type that the next onCreate and mapLoadedFirstTimeCallback read
 * back, and saved-search results from onActivityResult are applied later in onResume.
 */
package br.com.pellevik.app;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.account.UserViewActivity;
import br.com.pellevik.app.dialog.TurnOnLocationDialog;
import br.com.pellevik.app.extras.PelleVikListContract;
import br.com.pellevik.app.extras.SearchGeoAddressTask;
import br.com.pellevik.app.fragment.DonationListFragment;
import br.com.pellevik.app.fragment.FoundListFragment;
import br.com.pellevik.app.fragment.LostListFragment;
import br.com.pellevik.app.fragment.ReproductionListFragment;
import br.com.pellevik.content.http.PelleVikWSContext;
import br.com.pellevik.content.model.GeoAddress;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.PelleVikPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.AbstractAnimationListener;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

@SuppressLint("RtlHardcoded")
public class PelleVikActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate when the activity is
	 * recreated.
	 */
	private static final String KEY_LIST_VISIBILITY = "listVisibility";
	private static final String KEY_TOOLBAR_TITLE = "toolbarTitle";
	/**
	 * Passed to the Play Services error dialog; onActivityResult hands this code to the
	 * superclass, since only REQUEST_SAVED_SEARCH is handled there.
	 */
	private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 1;
	private static final int REQUEST_SAVED_SEARCH = 2;
	
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private TextView drawerHeaderText;
	private View resultsLayout;
	private View myLocationButton;
	private View mapView;
	private View fab;
	private View listLayout;
	/**
	 * Menu id of the list now shown; converted to and from Pet report codes in onCreate, onResume
	 * and onDestroy.
	 */
	private int navigationId;
	private GoogleMap map;
	/**
	 * Centre and zoom at the last list reload, compared in OnCameraChangeListener to decide
	 * whether a user move needs a new request; they start as null and 0 and are set when a reload
	 * fires.
	 */
	private LatLng mapCenter;
	private float mapZoom;
	private int mapStartZoom;
	/**
	 * The fragment in listContainer, seen through its contract; null until replaceListFragment
	 * runs or onCreate finds a retained fragment.
	 */
	private PelleVikListContract mapListener;
	private OnCameraChangeListener mapCameraListener;
	/**
	 * Saved-search result held until onResume applies it, then cleared.
	 */
	private Intent resultIntent;
	private NavigationView navigationView;
	/**
	 * Kept so repeated checks in onCreate and onResume do not stack a second error dialog.
	 */
	private Dialog playServicesDialog;
	/**
	 * True means the next camera change comes from code and must not reload the list; it starts
	 * true so the first camera setup is skipped.
	 */
	private boolean ignoreCamera = true;
	
	
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pellevik); 
		
		Resources res = getResources();
		FragmentManager fm = getSupportFragmentManager();
		
		PelleVikPreferences prefs = PelleVikPreferences.getInstance(this);
		
		// Zoom used both for the last known location at start and for the first location fix.
		mapStartZoom = res.getInteger(R.integer.map_start_zoom);
		// Default when the stored report code matches no case below, so an unknown code opens the
		// found list.
		navigationId = R.id.menu_found; 
		switch (prefs.getNavigationReport()) {
		case Pet.REPORT_LOST:
			navigationId = R.id.menu_lost;
			break;
		case Pet.REPORT_FOUND:
			navigationId = R.id.menu_found;
			break;
		case Pet.REPORT_DONATION:
			navigationId = R.id.menu_donation;
			break;
		case Pet.REPORT_REPRODUCTION:
			navigationId = R.id.menu_reproduction;
			break;
		}
		
		// Set the toolbar to replace the action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Set up the navigation drawer.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
	    // The drawer callbacks are empty; the toggle serves only the home button in
	    // onOptionsItemSelected and the indicator sync in onPostCreate.
	    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close) {
	    	
	    	@Override
	    	public void onDrawerOpened(View drawerView) {
	    	}

	    	@Override
	    	public void onDrawerClosed(View view) {
	    	}
	    };
	    drawerLayout.setDrawerListener(drawerToggle);

	    navigationView = (NavigationView) findViewById(R.id.navigation);
	    navigationView.setNavigationItemSelectedListener(this);
	    // Tapping the header closes the drawer and opens the user account screen.
	    View drawerHeader = navigationView.inflateHeaderView(R.layout.drawer_header);
	    drawerHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(Gravity.LEFT); 
				Intent intent = new Intent(view.getContext(), UserViewActivity.class);
				startActivity(intent);
			}
		});
	    drawerHeaderText = (TextView) drawerHeader.findViewById(R.id.text);
	    
		resultsLayout = findViewById(R.id.resultsLayout);
		// Not every layout has the results strip, so the click handler is attached only when it
		// exists.
		if (resultsLayout != null) {
			resultsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mapClose();
				}
			});
		}
		
		myLocationButton = findViewById(R.id.myLocationButton);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Uses the map field as it is at click time, which stays null when getMap returned
				// null below.
				AppUtils.goToMyLocation(PelleVikActivity.this, map);
			}
		});
		
		fab = findViewById(R.id.fab);
		
        listLayout = findViewById(R.id.listLayout);
        
        // When the map is always open, the small-map padding is never applied and a hidden list is
        // not restored on recreate.
        boolean mapAlwaysOpen = res.getBoolean(R.bool.map_always_open);
        boolean mapPaddingSmall = !mapAlwaysOpen;
        
        if (savedInstanceState != null) {
        	int visibilityLayout = savedInstanceState.getInt(KEY_LIST_VISIBILITY, View.VISIBLE);
        	// The list was hidden (map open) before recreation: show the location button, hide the
        	// list, and keep the full map padding.
        	if (visibilityLayout == View.GONE && !mapAlwaysOpen) {
        		myLocationButton.setVisibility(View.VISIBLE);
            	listLayout.setVisibility(View.GONE);
            	mapPaddingSmall = false;
        	}
        	// Fields are reset on recreation, so the listener is reattached to the retained
        	// fragment that the fragment manager kept.
        	mapListener = (PelleVikListContract) fm.findFragmentById(R.id.listContainer); 
        	getSupportActionBar().setTitle(savedInstanceState.getCharSequence(KEY_TOOLBAR_TITLE));
        } else {
        	// Done only on a fresh start; a location prompt appears when the setting is enabled
        	// and no location provider is allowed.
        	checkPlayServices();
        	if (prefs.getSuggestTurnOnLocation()) {
        		String locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        		if (TextUtils.isEmpty(locationProviders)) {
        			TurnOnLocationDialog dialog = new TurnOnLocationDialog();
        			dialog.show(getSupportFragmentManager(), "turnOnLocation");
        		}
        	}
        }
        
        Fragment mapFragment = fm.findFragmentById(R.id.map);
        mapView = mapFragment.getView();
        // getMap can return null, in which case all map setup below is skipped.
        map = ((SupportMapFragment)mapFragment).getMap();
        if (map != null) {
        	if (mapPaddingSmall) {
        		mapPaddingForSmallsize();
            }
            mapCameraListener = new OnCameraChangeListener();
            map.setOnCameraChangeListener(mapCameraListener);
            map.setOnMarkerClickListener(mapMarkerClickListener);
            // The own-location dot is drawn, but the built-in button is disabled because
            // myLocationButton calls AppUtils.goToMyLocation instead.
            map.setMyLocationEnabled(true);
            UiSettings mapSettings = map.getUiSettings();
            mapSettings.setMyLocationButtonEnabled(false);
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setRotateGesturesEnabled(false);
            mapSettings.setTiltGesturesEnabled(false);
            if (savedInstanceState == null) {
            	MenuItem menuItem = navigationView.getMenu().findItem(navigationId);
            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            	// Passing null bounds lets replaceListFragment take them from the visible map
            	// region or the current list.
            	replaceListFragment(menuItem, ft, null);
            	ft.commit();
            	Location location = AppUtils.getUserPhysicalLocation(this); 
        		if (location != null) { 
        			LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
        			// Jumps to the last known position at the start zoom through
        			// moveCameraIgoneListener, so the jump is not treated as a user move.
        			moveCameraIgoneListener(CameraUpdateFactory.newLatLngZoom(center, mapStartZoom));
        		}
        		// Once loaded, this callback may replace the position with the saved bounds.
        		map.setOnMapLoadedCallback(mapLoadedFirstTimeCallback);
        		// A first location fix is awaited when the user chose the current position or no
        		// bounds were ever saved, which is read as both stored latitudes being 0.
        		if (prefs.getMapInitPosition().equals("currentPosition") || (prefs.getMapNeLatitude() == 0 && prefs.getMapSwLatitude() == 0)) {
        			map.setOnMyLocationChangeListener(mapLocationFirstFixListener);
        		}
            } else {
            	// After recreation, the list only has to be told the map size once the map is laid
            	// out.
            	map.setOnMapLoadedCallback(mapLoadedInLayoutCallback);
            }
        }
		
		Intent intent = getIntent();
		String action = intent.getAction();
        // A view intent launched from outside is forwarded with its data uri to
        // AppUtils.startViewActivity.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
        	Uri uri = intent.getData();
        	AppUtils.startViewActivity(this, uri);
        }
        
        // Runs on every creation, so each recreation also counts toward the rating prompt.
        setUpEvaluateApp();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // The result is only stored here; onResume, which runs after this callback, switches the
	    // list and moves the camera.
	    if (requestCode == REQUEST_SAVED_SEARCH) { 
	    	if (resultCode == RESULT_OK) { 
	    		resultIntent = data;
	    	}
	    } else {
	    	super.onActivityResult(requestCode, resultCode, data);   
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor edit = PelleVikPreferences.getInstance(this).getEditor();
		// Bounds come from the list first and fall back to the visible map region; they are stored
		// as floats for mapLoadedFirstTimeCallback.
		LatLngBounds mapBounds = null; 
		if (mapListener != null) {
			mapBounds = mapListener.getMapBounds();
		}
		if (map != null && mapBounds == null) {
			mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
		}
		if (mapBounds != null) {
			edit.putFloat("mapNeLatitude", (float) mapBounds.northeast.latitude);
			edit.putFloat("mapNeLongitude", (float) mapBounds.northeast.longitude);
			edit.putFloat("mapSwLatitude", (float) mapBounds.southwest.latitude);
			edit.putFloat("mapSwLongitude", (float) mapBounds.southwest.longitude);
		}
		
		// The codes must match the switches in onCreate and onResume. An unknown id is stored as found.
		int navigationReport = Pet.REPORT_FOUND; 
		switch (navigationId) {
		case R.id.menu_lost:
			navigationReport = Pet.REPORT_LOST;
			break;
		case R.id.menu_found:
			navigationReport = Pet.REPORT_FOUND;
			break;
		case R.id.menu_donation:
			navigationReport = Pet.REPORT_DONATION;
			break;
		case R.id.menu_reproduction:
			navigationReport = Pet.REPORT_REPRODUCTION;
			break;
		}
		edit.putInt("navigationReport", navigationReport);
		
		// commit writes synchronously, so the values are stored before the activity goes away.
		edit.commit();
		
		// The image loader is shut down and its cache cleared only when the activity is really
		// finishing, not on a configuration change.
		if (isFinishing()) {
			LazyImageLoader imageLoader = LazyImageLoader.getInstance(this);
			imageLoader.stopThread();
			imageLoader.clearCache();
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean returnValue; 
		 // The menu key toggles the drawer.
		 if (keyCode == KeyEvent.KEYCODE_MENU) {
			 if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				 drawerLayout.closeDrawer(Gravity.LEFT);
			 } else {
				 drawerLayout.openDrawer(Gravity.LEFT);
			 }
			 returnValue = true;
		 } else if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				 drawerLayout.closeDrawer(Gravity.LEFT);
				 returnValue = true;
			 } else {
				 // With the drawer closed and the map open, back brings the list back instead of
				 // leaving the activity.
				 if (listLayout != null && listLayout.getVisibility() == View.GONE) {
					 mapClose();
					 returnValue = true;
				 } else {
					 returnValue = super.onKeyDown(keyCode, event);
				 }
			 }
		 } else {
			 returnValue = super.onKeyDown(keyCode, event);
		 }
		return returnValue;
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Every selection closes the drawer, whether it starts another screen or swaps the list.
		drawerLayout.closeDrawers();
	    switch (item.getItemId()) {
	    case R.id.menu_report_new:
	    	Intent intent = new Intent(this, ReportNewActivity.class);
			startActivity(intent);
			break;
	    case R.id.menu_my_founds:
	    	intent = new Intent(this, UserFoundActivity.class);
			startActivity(intent);
			break; 
	    case R.id.menu_my_losts:
	    	intent = new Intent(this, UserLostActivity.class);
			startActivity(intent);
			break;
	    case R.id.menu_my_donations:
	    	intent = new Intent(this, UserDonationActivity.class);
	    	startActivity(intent);
	    	break;
	    case R.id.menu_my_reproduction:
	    	intent = new Intent(this, UserReproductionActivity.class);
	    	startActivity(intent);
	    	break;
	    case R.id.menu_saved_searches:
	    	intent = new Intent(this, UserSavedSearchActivity.class);
	    	// Started for a result so that a chosen search returns through onActivityResult.
	    	startActivityForResult(intent, REQUEST_SAVED_SEARCH);
	    	break;
	    case R.id.menu_settings:
			intent = new Intent(this, SettingsActivity.class);
	    	startActivity(intent);
	    	break;
	    case R.id.menu_about:
	    	intent = new Intent(this, AboutActivity.class);
	    	startActivity(intent);
	    	break;
	    // All other ids land here; replaceListFragment's switch acts only on the four list ids and
	    // leaves the current fragment for any other.
	    default:
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	replaceListFragment(item, ft, null);
	    	ft.commit();
	    }
	    // Returning true marks the item as selected in the drawer.
	    return true;
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		String action = newIntent.getAction(); 
		String query = newIntent.getStringExtra(SearchManager.QUERY);
		// A search query is geocoded in the background; otherwise a view intent's uri supplies an
		// id for the same task. In both cases the result reaches SearchAddressListener.
		if (!TextUtils.isEmpty(query)) {
			SearchGeoAddressTask task = new SearchGeoAddressTask(this, query);
			task.setSearchAddressListener(new SearchAddressListener());
			task.execute();
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = newIntent.getData(); 
			// parseId reads the last path segment of the uri as a number.
			long id = ContentUris.parseId(uri);
			SearchGeoAddressTask task = new SearchGeoAddressTask(this, id);
			task.setSearchAddressListener(new SearchAddressListener());
			task.execute();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the drawer toggle handles options items; any other item reports unhandled.
		return drawerToggle.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Syncs the indicator after state restore so it matches whether the drawer is open.
			drawerToggle.syncState();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked again on every resume, so returning from a Play Services resolution repeats the
		// check.
		checkPlayServices();
		
		// The header shows the account name, or a prompt to open an account when none exists.
		Account account = UserAccountUtils.getAccount(this);
		if (account == null) {
			drawerHeaderText.setText(R.string.Access_my_account);
		} else {
			drawerHeaderText.setText(account.name);
		}
		
		if (resultIntent != null) {
			Bundle extras = resultIntent.getExtras();
			// Stays 0 for an unknown report code, which skips the list swap below.
			int menuId = 0;
			switch (extras.getInt("br.com.pellevik.report")) {
			case Pet.REPORT_LOST:
				menuId = R.id.menu_lost;
				break;
			case Pet.REPORT_FOUND:
				menuId = R.id.menu_found;
				break;
			case Pet.REPORT_DONATION:
				menuId = R.id.menu_donation;
				break;
			case Pet.REPORT_REPRODUCTION:
				menuId = R.id.menu_reproduction;
				break;
			}
			double latitudeNe = extras.getDouble("br.com.pellevik.latitudeNe");
			double longitudeNe = extras.getDouble("br.com.pellevik.longitudeNe");
			double latitudeSw = extras.getDouble("br.com.pellevik.latitudeSw");
			double longitudeSw = extras.getDouble("br.com.pellevik.longitudeSw");
			// The builder includes both corners, so the bounds hold both points in whichever order
			// they arrive.
			final LatLngBounds mapBounds = LatLngBounds.builder().include(new LatLng(latitudeNe, longitudeNe)).include(new LatLng(latitudeSw, longitudeSw)).build(); 
			// The camera move waits for the map load callback, which replaces any load callback
			// still registered.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						
  				@Override
						public void onMapLoaded() {
							map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
						}
     		});
			// A different report type gets a new fragment that receives the bounds as arguments;
			// the same type keeps its fragment, which is told the new bounds directly.
			if (menuId != 0 && menuId != navigationId) { 
				MenuItem menuItem = navigationView.getMenu().findItem(menuId); 
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    			replaceListFragment(menuItem, ft, mapBounds);
    			ft.commit();
			} else {
				if (mapListener != null) {
    				mapListener.onMapLoaded(mapBounds);
    			}
			}
			// Cleared so a later resume does not apply the same search again.
			resultIntent = null;
		}
	}
	
	@Override 
	protected void onSaveInstanceState (Bundle outState) { 
		super.onSaveInstanceState(outState);
		// The title is set only when a fragment is replaced, which does not happen on restore, so
		// it is saved here.
		outState.putCharSequence(KEY_TOOLBAR_TITLE, getSupportActionBar().getTitle()); 
		if (listLayout != null) {
			// Saved so onCreate can restore the open-map state.
			outState.putInt(KEY_LIST_VISIBILITY, listLayout.getVisibility());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A screen view is sent to analytics on each start.
		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Slides the list back in. When the slide starts, the location button shrinks away, the map
	 * padding shrinks and camera changes are ignored; when it ends, the list shows and the fab
	 * drops back.
	 */
	public void mapClose() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		anim.setAnimationListener(new AbstractAnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				Animation shrink = AnimationUtils.loadAnimation(PelleVikActivity.this, R.anim.shrink);
				myLocationButton.setAnimation(shrink);
				myLocationButton.setVisibility(View.GONE);
				// The padding change below moves the camera, and that change must not reload the
				// list.
				ignoreCamera = true;
				mapPaddingForSmallsize();
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.VISIBLE);
				
				Resources res = getResources(); 
				
				float marginClose = res.getDimension(R.dimen.fab_marging); 
				float marginOpen = res.getDimension(R.dimen.fab_map_opened_margin_bottom); 
				
				// The margin is set at once, and the animation starts offset by the difference so
				// the fab glides from its old place; for example, with margins of 16 and 80 pixels
				// it starts 64 pixels higher and slides down to 0.
				TranslateAnimation anim = new TranslateAnimation(0, 0, marginClose - marginOpen, 0);
				anim.setDuration(res.getInteger(R.integer.duration_anim_fast));
				anim.setFillAfter(true); 
				fab.setAnimation(anim); 
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fab.getLayoutParams();
				lp.bottomMargin = (int) marginClose;
				
				if (mapListener != null) {
					// True tells the list that it is visible and the map is small, matching
					// mapLoadedInLayoutCallback.
					mapListener.onMapSizeChanged(true);
				}
			}
		});
		listLayout.startAnimation(anim);
	}
	
	/**
	 * Reverse of mapClose: the list slides out, the map padding matches the results strip so
	 * content stays above it, the location button grows in and the fab rises.
	 */
	public void mapOpen() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		anim.setAnimationListener(new AbstractAnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ignoreCamera = true;
				map.setPadding(0, 0, 0, resultsLayout.getHeight());
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.GONE);
				
				Animation grow = AnimationUtils.loadAnimation(PelleVikActivity.this, R.anim.grow);  
				myLocationButton.setAnimation(grow);
				myLocationButton.setVisibility(View.VISIBLE);
				
				Resources res = getResources(); 
				 
				float marginClose = res.getDimension(R.dimen.fab_marging); 
				float marginOpen = res.getDimension(R.dimen.fab_map_opened_margin_bottom); 
				
				// The offset is positive here, so the fab starts at its lower old position and
				// rises to the new margin.
				TranslateAnimation translate = new TranslateAnimation(0, 0, marginOpen - marginClose, 0);
				translate.setDuration(res.getInteger(R.integer.duration_anim_fast));
				translate.setFillAfter(true); 
				fab.setAnimation(translate); 
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fab.getLayoutParams();
				lp.bottomMargin = (int) marginOpen;
				
				if (mapListener != null) {
					mapListener.onMapSizeChanged(false);
				}
			}
		});
		listLayout.startAnimation(anim);
	}

	/**
	 * The flag is set before the move so the camera change this triggers is skipped exactly once.
	 */
	public void moveCameraIgoneListener (CameraUpdate update) {
		ignoreCamera = true;
		map.moveCamera(update);
	}
	
	/**
	 * Returns false on any result other than success; an error the user can fix shows a dialog,
	 * any other error closes the activity.
	 */
	private boolean checkPlayServices() {
		boolean returnValue = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// onCreate and onResume both check on a fresh start, so one still showing is kept.
				if (playServicesDialog == null || !playServicesDialog.isShowing()) {
					playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_PLAY_SERVICES_RESOLUTION);
					playServicesDialog.show();
				}
			} else { 
				Log.i("PelleVik", "This device is not supported.");
				finish();
			}
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * Pads the bottom of the map so its usable area is map_height tall at the top of the screen.
	 */
	private void mapPaddingForSmallsize () {
		Resources res = getResources();
		
		int screeHeight = mapView.getHeight();
		int mapHeight = (int) res.getDimension(R.dimen.map_height); 
		
		// With a measured view the padding is view height minus map_height; before layout, the
		// display height and toolbar height are used instead, falling back to the default toolbar
		// height while it reads 0. For example, 1920 - (600 + 168) gives 1152.
		if (screeHeight > 0) {
			map.setPadding(0, 0, 0, screeHeight - mapHeight);
		} else {
			int actionBarHeight = getSupportActionBar().getHeight();
			screeHeight = res.getDisplayMetrics().heightPixels;
			if (actionBarHeight < 1) {
				actionBarHeight = (int) res.getDimension(R.dimen.abc_action_bar_default_height_material);
			}
			map.setPadding(0, 0, 0, screeHeight - (mapHeight + actionBarHeight));
		}
	}
	
	/** 
     * Replaces current list fragment and sets toolbar title.
	 * @param mapBounds bounds handed to the new fragment, or null to take them from the list or the map
     */
    private void replaceListFragment (MenuItem menuItem, FragmentTransaction ft, LatLngBounds mapBounds) {
    	// The fragment already in the container, compared below to avoid replacing a list of the
    	// same type.
    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.listContainer);
        Bundle args = null;
        if (mapBounds != null) {
        	args = new Bundle();
        	args.putParcelable("mapBounds", mapBounds);
        } else {
        	// Bounds priority: the given bounds, then the visible map region when the list is
        	// hidden or absent, then the list's own bounds; the arguments stay null when none are
        	// found.
        	if (listLayout == null || listLayout.getVisibility() == View.GONE) {
        		LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        		args = new Bundle();
    			args.putParcelable("mapBounds", latLngBounds);
	        } else {
	        	if (mapListener != null) {	
	        		mapBounds = mapListener.getMapBounds();
	        		if (mapBounds != null) {
					    args = new Bundle();
					    args.putParcelable("mapBounds", mapBounds);
	        		}
	        	}
	        }
        }
        switch (menuItem.getItemId()) {
        case R.id.menu_found:
        	// A fragment of the same type is left in place, and neither its arguments nor the
        	// title are touched.
        	if (fragment == null || !(fragment instanceof FoundListFragment)) {
        		fragment = new FoundListFragment();
		        // Retained so it survives recreation, which is what lets onCreate find it again.
		        fragment.setRetainInstance(true);
        		fragment.setArguments(args);
        		ft.replace(R.id.listContainer, fragment); 
        		getSupportActionBar().setTitle(R.string.Found_pets);
        	}
        	break;
        case R.id.menu_lost:
        	if (fragment == null || !(fragment instanceof LostListFragment)) { 
		    	fragment = new LostListFragment(); 
		    	fragment.setRetainInstance(true);
        		fragment.setArguments(args);
		    	ft.replace(R.id.listContainer, fragment);
		    	getSupportActionBar().setTitle(R.string.Lost_pets);
        	}
	    	break;
        case R.id.menu_donation:
        	if (fragment == null || !(fragment instanceof DonationListFragment)) { 
		    	fragment = new DonationListFragment(); 
		    	fragment.setRetainInstance(true);
        		fragment.setArguments(args);
		    	ft.replace(R.id.listContainer, fragment);
		    	getSupportActionBar().setTitle(R.string.Pets_for_donation);
        	}
	    	break;
	    case R.id.menu_reproduction:
	    	if (fragment == null || !(fragment instanceof ReproductionListFragment)) { 
		    	fragment = new ReproductionListFragment(); 
		    	fragment.setRetainInstance(true);
        		fragment.setArguments(args);
		    	ft.replace(R.id.listContainer, fragment);
		    	getSupportActionBar().setTitle(R.string.Pets_for_reproduction);
	    	}
	    	break;
        }
        // Points at the new fragment or the kept one; an id outside the switch leaves the current
        // fragment and still becomes navigationId.
        mapListener = (PelleVikListContract) fragment;
	    navigationId = menuItem.getItemId();
	    menuItem.setChecked(true); 
    }
	
	@SuppressLint("InflateParams")
	private void setUpEvaluateApp() { 
		PelleVikPreferences prefs = PelleVikPreferences.getInstance(this);
		// Nothing is prompted once the status is OK. Otherwise each launch raises the index until
		// it is above 2; if it starts at 0, launches one to three raise it to 3 and the fourth
		// shows the dialog.
		if (!prefs.getEvaluateStatus().equals("OK")) {
			int evaluateIndex = prefs.getEvaluateIndex();
			if (evaluateIndex > 2) {
				final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_evaluate, null);
				AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
				builderAlert.setView(dialogLayout);
				builderAlert.setTitle(getText(R.string.title_dialog_evaluate));
				builderAlert.setMessage(getText(R.string.tip_evaluate_app));
				final AlertDialog dialog = builderAlert.create();
				dialogLayout.findViewById(R.id.evaluateButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Opens the store page for this package and marks the prompt as done.
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						startActivity(intent);
						PelleVikPreferences prefs = PelleVikPreferences.getInstance(PelleVikActivity.this);
						SharedPreferences.Editor edit = prefs.getEditor();
						edit.putString("evaluateStatus", "OK");
						edit.commit();
						dialog.dismiss();
					}
				});
				dialogLayout.findViewById(R.id.laterButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						PelleVikPreferences prefs = PelleVikPreferences.getInstance(PelleVikActivity.this);
						SharedPreferences.Editor edit = prefs.getEditor();
						// Later resets the counter, so three more launches pass before the dialog
						// shows again.
						edit.putInt("evaluateIndex", 0);
						edit.commit();
						dialog.dismiss();
					}
				});
				dialogLayout.findViewById(R.id.notRememberButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						PelleVikPreferences prefs = PelleVikPreferences.getInstance(PelleVikActivity.this);
						SharedPreferences.Editor edit = prefs.getEditor();
						// Marks the prompt as done without opening the store.
						edit.putString("evaluateStatus", "OK");
						edit.commit();
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				SharedPreferences.Editor edit = prefs.getEditor();
				edit.putInt("evaluateIndex", ++evaluateIndex);
				edit.commit();
			}
		}
	}
			
	////////////////////////////////////////////////////////////
	//       Google Maps Interface Implementations            //
	////////////////////////////////////////////////////////////
	private GoogleMap.OnMapLoadedCallback mapLoadedFirstTimeCallback = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			PelleVikPreferences prefs = PelleVikPreferences.getInstance(getApplicationContext());
			float latitudeNe = prefs.getMapNeLatitude();
			float latitudeSw = prefs.getMapSwLatitude();
			if (prefs.getMapInitPosition().equals("lastPosition") && latitudeNe != 0 && latitudeSw != 0) {
				float longitudeNe = prefs.getMapNeLongitude();
				float longitudeSw = prefs.getMapSwLongitude();
				LatLngBounds bounds = LatLngBounds.builder().include(new LatLng(latitudeNe, longitudeNe)).include(new LatLng(latitudeSw, longitudeSw)).build(); 
				moveCameraIgoneListener(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				if (mapListener != null) {
					mapListener.onMapLoaded(bounds);
				}
			}
			map.setOnMapLoadedCallback(null);
			mapLoadedFirstTimeCallback = null;
		}
	};
		
	private GoogleMap.OnMapLoadedCallback mapLoadedInLayoutCallback = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			if (mapListener != null) {
				ignoreCamera = true;
				mapListener.onMapSizeChanged(listLayout.getVisibility() == View.VISIBLE);
			}
			map.setOnMapLoadedCallback(null);
			mapLoadedInLayoutCallback = null;
		}
	};
		
	private GoogleMap.OnMyLocationChangeListener mapLocationFirstFixListener = new GoogleMap.OnMyLocationChangeListener() {
		
		@Override
		public void onMyLocationChange(Location location) {
			LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());
			moveCameraIgoneListener(CameraUpdateFactory.newLatLngZoom(myPosition, mapStartZoom));
			map.setOnMyLocationChangeListener(null);
			mapLocationFirstFixListener = null;
			if (mapListener != null) { 
				mapListener.onMapLoaded(map.getProjection().getVisibleRegion().latLngBounds);
			}
		}
	};
		
	/**
	 * Keeps the list in step with the map. Every camera change moves the request centre in
	 * PelleVikWSContext, but the list is asked to reload only for user moves that change the zoom
	 * or shift the centre far enough.
	 */
	private class OnCameraChangeListener implements GoogleMap.OnCameraChangeListener {
	
		@Override
		public void onCameraChange(CameraPosition position) {
			LatLng target = position.target;
			
			// Moving the center of the map to set the reference point of the user.
			PelleVikWSContext ctx = PelleVikWSContext.getInstance();
			// The request centre follows every camera change, including the ones skipped below.
			ctx.setLatitude(target.latitude);
			ctx.setLongitude(target.longitude);
			
			// Executes only if the list has already been initialized.
			if (mapListener != null) {
				// Each set of the flag skips exactly one change and clears it.
				if (ignoreCamera) {
					ignoreCamera = false; 
				} else {
					CameraPosition cameraPosition = map.getCameraPosition();
					LatLng newTarget = cameraPosition.target;
					float newZoom = cameraPosition.zoom;
					boolean doRequest = mapZoom != newZoom;
					if (!doRequest) {
						LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
						LatLng boundsNe = bounds.northeast;
						LatLng boundsSw = bounds.southwest;
						// With a visible height of 0.1 degrees the threshold is 0.03, so at the
						// same zoom a 0.02 degree shift keeps the list and a 0.04 degree shift
						// reloads it.
						double incLatitude = 0.3 * (boundsNe.latitude - boundsSw.latitude);  // 30%
						double incLongitude = 0.3 * (boundsNe.longitude - boundsSw.longitude); // 30%
						doRequest = Math.abs(mapCenter.latitude - newTarget.latitude) > incLatitude;
						if (!doRequest) { 
							doRequest = Math.abs(mapCenter.longitude - newTarget.longitude) > incLongitude;
						}
					}
					if (doRequest) {
						mapCenter = newTarget;
						mapZoom = newZoom;
						mapListener.onMapMoved();
					}
				}
			}
		}
	}
	
	private GoogleMap.OnMarkerClickListener mapMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Returning false keeps the default marker behaviour, which moves the camera to the
			// marker; the flag keeps that move from reloading the list.
			ignoreCamera = true;
			return false;
		}
	};
				
	private class SearchAddressListener implements SearchGeoAddressTask.SearchGeoAddressListener {

		@Override
		public void onAddressFound(GeoAddress newGeo) {
			// Fits the camera to the geocoded bounds without triggering a reload and passes the
			// same bounds to the list.
			LatLngBounds mapBounds = LatLngBounds.builder().include(new LatLng(newGeo.latitudeSw, newGeo.longitudeSw)).include(new LatLng(newGeo.latitudeNe, newGeo.longitudeNe)).build();
			moveCameraIgoneListener(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
			if (mapListener != null) { 
				mapListener.onMapLoaded(mapBounds); 
			}
		}
			
	}
	
}
