/*
 * Lists found-pet reports (Pet.REPORT_FOUND) page by page, narrowed by the values stored in
 * UserFoundFilterPreferences. Loader LOADER_LIST starts over from page 0 with an empty list, while
 * LOADER_LIST_MORE fetches the current page and appends it. The LoadingPageView footer shows
 * progress, an error with retry, a help tip, or a load-more button, and it drives the `page`
 * counter. A RESULT_OK from the new-report or filter screen reloads from the first page. The inner
 * adapter holds back thumbnails while the list scrolls and loads the visible ones once it stops.
 */
package br.com.pellevik.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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

import br.com.pellevik.R;
import br.com.pellevik.app.UserFoundActivity;
import br.com.pellevik.app.UserFoundFilterActivity;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.loader.UserLostFoundListLoader;
import br.com.pellevik.content.model.LostFoundList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.UserFoundFilterPreferences;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.LoadingPageView;

import java.util.ArrayList;
import java.util.List;

public class UserFoundListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<LostFoundList> {

	/**
	 * Request codes tell the two result sources apart in onActivityResult.
	 */
	private static final int REQUEST_NEW = 100;
	private static final int REQUEST_FILTER = 101;
	/**
	 * Loader ids: LOADER_LIST resets paging, LOADER_LIST_MORE appends the page held in `page`.
	 */
	private static final int LOADER_LIST = 0;
	private static final int LOADER_LIST_MORE = 1;

	/**
	 * Zero-based page index read by onCreateLoader; only LOADER_LIST resets it and only load-more
	 * raises it.
	 */
	private int page;
	/**
	 * Page size, also passed to the loader.
	 */
	private int maxResults;
	private ListAdapter adapter;
	private LoadingPageView loadingView;
	private MenuItem filterMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		maxResults = getResources().getInteger(R.integer.max_results);
		// The adapter is built once, over an empty list, and outlives view recreation; onDestroy
		// clears it and sets it to null.
		adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_4,
				new ArrayList<Pet>());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {

			@Override
			public void onTryAgain() {
				// Retry keeps `page` unchanged, so the failed page is requested again and the rows
				// already shown stay.
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
						UserFoundListFragment.this);
			}

			@Override
			public void onLoadMore() {
				// Incremented before the restart because onCreateLoader reads `page` when it
				// builds the loader.
				page++;
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
						UserFoundListFragment.this);
			}
		});

		// initLoader below may hand back the last result of an existing loader, which
		// onLoadFinished appends, so stale rows are dropped first to avoid duplicates.
		adapter.clear();

		ListView listView = getListView();
		listView.setOnScrollListener(adapter);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);

		// initLoader reuses a running loader with this id instead of starting a new fetch.
		getLoaderManager().initLoader(LOADER_LIST, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_NEW:
			if (resultCode == Activity.RESULT_OK) {
				// A new report was saved, so the list is fetched again from page 0.
				restartLoader();
			}
			break;
		case REQUEST_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// The filter changed: reload with the new values and switch the menu icon to
				// match.
				restartLoader();
				changeFilterIcon();
			}
			break;
		}
	}

	@Override
	public Loader<LostFoundList> onCreateLoader(int id, Bundle args) {
		// Stays null for any id other than the two handled below.
		UserLostFoundListLoader loader = null;
		// The footer shows progress for both a first load and a load-more.
		// A list restored behind an edit form has no views yet; its footer comes with them.
		if (loadingView != null)
			loadingView.showProgress();

		// LOADER_LIST resets page and list, then falls through to build the same loader that
		// LOADER_LIST_MORE uses.
		switch (id) {
		case LOADER_LIST:
			page = 0;
			adapter.clear();
		case LOADER_LIST_MORE:
			Activity activity = getActivity();
			UserFoundFilterPreferences prefs = UserFoundFilterPreferences
					.getInstance(activity);
			// Filter values of 0 or less mean "any" and are passed as null; for example a stored
			// status of 0 gives no status filter.
			Integer status = prefs.getStatus() > 0 ? prefs.getStatus() : null;
			Integer petCategory = prefs.getPetCategory() > 0 ? prefs
					.getPetCategory() : null;
			loader = new UserLostFoundListLoader(activity, page, maxResults, Pet.REPORT_FOUND,
					status, petCategory, prefs.getDateIniAsDate(),
					prefs.getDateEndAsDate());
			break;
		}

		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filter, menu);
		// Kept so changeFilterIcon can refresh the icon later; it is null until the menu exists.
		filterMenu = menu.findItem(R.id.menu_filter);
		changeFilterIcon();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_add, container, false);
		View addButton = view.findViewById(R.id.fab);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserLostFoundNewActivity.class);
				// Tells the new-report screen to create a found report.
				intent.putExtra("br.com.pellevik.report", Pet.REPORT_FOUND);
				startActivityForResult(intent, REQUEST_NEW);
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.clear();
		adapter = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The host activity must be a UserFoundActivity.
		UserFoundActivity callback = (UserFoundActivity) getActivity();
		// The footer follows the last pet and has no pet behind it.
		if (position < adapter.getCount()) {
			callback.onListItemClick(id);
		}
	}

	@Override
	public void onLoadFinished(Loader<LostFoundList> loader, LostFoundList data) {
		// Only UserLostFoundListLoader is created here, so the cast holds.
		Exception exception = ((UserLostFoundListLoader) loader).getException();

		if (exception != null) {
			loadingView.showError(exception.getLocalizedMessage());
		} else {
			// data.count is the total of matching reports, not the size of this page.
			if (data.count < 1) {
				loadingView.showHelp(R.string.tip_no_my_found);
			} else {
				if (data.list != null)
					adapter.addAll(data.list);

				// Example with 20 per page and count 45: after pages 0 and 1 the adapter holds 40,
				// so load-more stays; after page 2 it holds 45 and the footer is hidden.
				if (adapter.getCount() >= data.count) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<LostFoundList> loader) {
		// Drops the rows when the loader's data becomes invalid.
		adapter.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_filter:
			Intent intent = new Intent(getActivity(),
					UserFoundFilterActivity.class);
			startActivityForResult(intent, REQUEST_FILTER);
			result = true;
			break;
		}

		return result;
	}

	/**
	 * Starts over from page 0; onCreateLoader also clears the list and resets the page.
	 */
	public void restartLoader() {
		adapter.clear();
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	/**
	 * Shows the selected filter icon when any of the four filter values is above 0; does nothing
	 * before the menu is created.
	 */
	private void changeFilterIcon() {
		if (filterMenu != null) {
			UserFoundFilterPreferences prefs = UserFoundFilterPreferences
					.getInstance(getActivity());
			boolean active = false;
			active |= prefs.getStatus() > 0;
			active |= prefs.getPetCategory() > 0;
			active |= prefs.getDateIni() > 0;
			active |= prefs.getDateEnd() > 0;
			filterMenu
					.setIcon(active ? R.drawable.ic_action_filter_selected
							: R.drawable.ic_action_filter);
		}
	}

	/**
	 * Serves as the list's adapter and also as its scroll listener, deferring thumbnail loads
	 * while the list moves.
	 */
	private class ListAdapter extends ArrayAdapter<Pet> implements
			AbsListView.OnScrollListener {

		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		/**
		 * True during fling and touch scroll, false once the list is idle.
		 */
		private boolean scrolling = false;

		public ListAdapter(Context context, final int resourceId,
				List<Pet> objects) {
			super(context, resourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are pet ids, which onListItemClick passes to the activity; hasStableIds
			// relies on this.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Pet lostFound = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pellevik_list_item_4,
						parent, false);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.thumbView);
			imageView.setTag(R.id.image, position);

			// While scrolling, the cell is blanked and the URL is left in the plain tag for the
			// idle pass to load.
			if (scrolling) {
				imageView.setImageResource(android.R.color.transparent);
				imageView.setTag(lostFound.thumbUrl);
			} else {
				if (lostFound.thumbUrl != null) {
					imageLoader.displayImage(lostFound.thumbUrl, imageView);
				} else {
					imageView.setImageResource(android.R.color.transparent);
					// With no URL the tag is cleared, so the idle pass skips this cell.
					imageView.setTag(null);
				}

			}

			TextView info3Text = (TextView) convertView
					.findViewById(R.id.info3Text);
			lostFound.setStatusName(info3Text);

			Context context = imageView.getContext();

			TextView text = (TextView) convertView.findViewById(R.id.titleText);
			text.setText(lostFound.getPetTitle());

			text = (TextView) convertView.findViewById(R.id.info1Text);
			text.setText(lostFound.getReportSummary(context));

			text = (TextView) convertView.findViewById(R.id.info2Text);
			text.setText(lostFound.getFormattedAddress());

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				// Only the attached children are visited; the footer has no thumbView and is
				// skipped.
				int count = view.getChildCount();
				for (int i = 0; i < count; i++) {
					View cell = view.getChildAt(i);
					ImageView imageView = (ImageView) cell
							.findViewById(R.id.thumbView);
					if (imageView == null)
						continue;
					// A URL that getView left behind while the list was scrolling.
					String url = (String) imageView.getTag();
					if (url != null) {
						imageLoader.displayImage(url, imageView);
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;
			}
		}
	}
}
