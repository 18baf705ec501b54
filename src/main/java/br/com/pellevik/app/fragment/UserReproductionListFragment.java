/*
 * Shows the user's reproduction records as a paged list, filtered by the values in
 * UserReproductionFilterPreferences. Loader LOADER_LIST starts again from page 0 with an empty
 * adapter; LOADER_LIST_MORE asks for the current page and appends its rows, the footer's load-more
 * action first advancing the page. The footer LoadingPageView shows progress, an error with retry,
 * a help tip when nothing matches, or a load-more button, and is hidden when every record is
 * shown. The add button and the filter menu start activities whose OK result reloads the list, and
 * a row click passes the pet id to the host UserReproductionActivity. The adapter holds back
 * thumbnails while the list scrolls and loads them when it stops.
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
import br.com.pellevik.app.UserReproductionActivity;
import br.com.pellevik.app.UserReproductionFilterActivity;
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.content.loader.UserReproductionListLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.ReproductionList;
import br.com.pellevik.content.preferences.UserReproductionFilterPreferences;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.LoadingPageView;

import java.util.ArrayList;
import java.util.List;

public class UserReproductionListFragment extends ListFragment
		implements
			LoaderManager.LoaderCallbacks<ReproductionList> {

	/**
	 * Both ids build the same loader; only LOADER_LIST resets the page and clears the rows first.
	 */
	private static final int LOADER_LIST_MORE = 1;
	private static final int LOADER_LIST = 0;

	private static final int REQUEST_NEW = 100;
	private static final int REQUEST_FILTER = 101;
	/**
	 * Page index passed to the loader, counted from 0.
	 */
	private int page;
	private LoadingPageView loadingView;
	private ListAdapter adapter;
	/**
	 * Page size read from resources, passed to the loader as the number of results per page.
	 */
	private int maxResults;
	/**
	 * Null until the options menu is created; changeFilterIcon does nothing before then.
	 */
	private MenuItem filterMenu;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public UserReproductionListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The adapter is made once per fragment, not per view, so it outlives a recreated list
		// view.
		maxResults = getResources().getInteger(R.integer.max_results);

		adapter = new ListAdapter(getActivity(),
				R.layout.pellevik_list_item_4, new ArrayList<Pet>());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {

			@Override
			public void onTryAgain() {
				// Retries the same page, keeping the rows already shown.
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
						UserReproductionListFragment.this);
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the restart, so the new loader asks for the next
				// page.
				page++;
				getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
						UserReproductionListFragment.this);
			}
		});

		// Cleared so a result that initLoader hands back again for an existing loader is not added
		// on top of rows already there.
		adapter.clear();

		ListView listView = getListView();
		listView.setOnScrollListener(adapter);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);
		getLoaderManager().initLoader(LOADER_LIST, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_NEW :
				if (resultCode == Activity.RESULT_OK) {
					// A new record was saved, so the list is loaded again from page 0.
					restartLoader();
				}
				break;
			case REQUEST_FILTER :
				if (resultCode == Activity.RESULT_OK) {
					restartLoader();
					// New filter values take effect through the reload and are also shown in the
					// menu icon.
					changeFilterIcon();
				}
				break;
		}
	}

	@Override
	public Loader<ReproductionList> onCreateLoader(int id, Bundle args) {
		Loader<ReproductionList> ret = null;
		// A list restored behind an edit form has no views yet; its footer comes with them.
		if (loadingView != null)
			loadingView.showProgress();
		switch (id) {
			case LOADER_LIST_MORE :
			case LOADER_LIST :

				// Example: the first load uses page 0 on an empty adapter; load more sets page to
				// 1 and keeps the adapter, so page 1 is appended after page 0.
				if (LOADER_LIST == id) {
					page = 0;
					adapter.clear();
				}

                Activity activity = getActivity();

                UserReproductionFilterPreferences filterPreferences = UserReproductionFilterPreferences.getInstance(activity);

				// A preference of 0 or less means no filter and is passed as null; a status of 0
				// lists every status.
				Integer status = filterPreferences.getStatus() > 0 ? filterPreferences.getStatus() : null;
				Integer category = filterPreferences.getPetCategory() > 0 ? filterPreferences.getPetCategory() : null;
				Integer gender = filterPreferences.getGender() > 0 ? filterPreferences.getGender() : null;

				ret = new UserReproductionListLoader(activity, page, maxResults,
						status,
						category,
						gender,
						filterPreferences.getDateIniAsDate(), filterPreferences.getDateEndAsDate());
				break;

		}
		return ret;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filter, menu);
		filterMenu = menu.findItem(R.id.menu_filter);

		// The icon is set when the menu is built, since filterMenu was null before.
		changeFilterIcon();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.simple_list_add, container,
				false);

		View fab = view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserReproductionNewActivity.class);
				// The result comes back to onActivityResult under REQUEST_NEW.
				startActivityForResult(intent, REQUEST_NEW);
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.clear();
		// Dropped with the fragment; a later adapter call after this point would fail.
		adapter = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The footer follows the last pet and has no pet behind it.
		if (position < adapter.getCount()) {
			((UserReproductionActivity) getActivity()).onListItemClick(id);
		}

	}

	@Override
	public void onLoadFinished(Loader<ReproductionList> loader,
			ReproductionList data) {
		Exception exception = ((UserReproductionListLoader) loader).getException();
		if (exception != null) {
			// The error appears in the footer, whose retry restarts LOADER_LIST_MORE on the same
			// page.
			loadingView.showError(exception.getLocalizedMessage());
		} else {
			// data.count is the total of records across all pages; below 1 nothing matches, so a
			// help tip is shown.
			if (data.count < 1) {
				loadingView.showHelp(R.string.tip_no_my_reproduction);
			} else {

				if (data.list != null) {
					adapter.addAll(data.list);
				}

				// Example: count 25 with a page size of 10 gives 10 rows, then 20, each time
				// offering load more; at 25 the footer is hidden.
				if (adapter.getCount() >= data.count) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}

			}
		}

	}

	@Override
	public void onLoaderReset(Loader<ReproductionList> loader) {
		// The rows came from the reset loader, so they are dropped with it.
		adapter.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.menu_filter :
				Intent intent = new Intent(getActivity(),
						UserReproductionFilterActivity.class);
				startActivityForResult(intent, REQUEST_FILTER);
				ret = true;
				break;
		}

		return ret;
	}

	public void restartLoader() {
		// Public so the host activity can reload the list; clearing here and in onCreateLoader
		// both leave the adapter empty before page 0 arrives.
		adapter.clear();
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	private void changeFilterIcon() {
		if (filterMenu != null) {
			UserReproductionFilterPreferences filterPreferences = UserReproductionFilterPreferences.getInstance(getActivity());
			// Any filter value above 0, dates included, marks the filter as active and selects the
			// highlighted icon.
			boolean hasFilter = filterPreferences.getStatus() > 0
					|| filterPreferences.getPetCategory() > 0
					|| filterPreferences.getGender() > 0
					|| filterPreferences.getDateIni() > 0
					|| filterPreferences.getDateEnd() > 0;
			filterMenu.setIcon(hasFilter
					? R.drawable.ic_action_filter_selected
					: R.drawable.ic_action_filter);
		}
	}

	private class ListAdapter extends ArrayAdapter<Pet>
			implements
				AbsListView.OnScrollListener {

		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		/**
		 * True during a touch scroll or a fling; getView then skips loading images.
		 */
		private boolean scrolling = false;

		public ListAdapter(Context context, int resourceId, List<Pet> list) {
			super(context, resourceId, list);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = LazyImageLoader.getInstance(context);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are pet ids, which hasStableIds promises and onListItemClick passes to the
			// host.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Pet item = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pellevik_list_item_4,
						parent, false);
			}

			ImageView thumbView = (ImageView) convertView
					.findViewById(R.id.thumbView);
			thumbView.setTag(R.id.image, position);
			if (scrolling) {
				// While scrolling, the row shows an empty image and keeps the url in the view's
				// tag for the idle pass in onScrollStateChanged.
				thumbView.setImageResource(android.R.color.transparent);
				thumbView.setTag(item.thumbUrl);
			} else {
				if (item.thumbUrl != null) {
					imageLoader.displayImage(item.thumbUrl, thumbView);
				} else {
					thumbView.setImageResource(android.R.color.transparent);
					// A null tag keeps the idle pass from loading an image into a row without one.
					thumbView.setTag(null);
				}
			}

			TextView info3Text = (TextView) convertView
					.findViewById(R.id.info3Text);
			// The status text and its look are set by the Pet itself.
			item.setStatusName(info3Text);

			Context context = thumbView.getContext();

			// Title
			((TextView) convertView.findViewById(R.id.titleText))
					.setText(item.getPetTitle());

			// Summary
			((TextView) convertView.findViewById(R.id.info1Text))
					.setText(item.getReportSummary(context));

			((TextView) convertView.findViewById(R.id.info2Text))
					.setText(item.getFormattedAddress());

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
				// There's no scrolling
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
					scrolling = false;

					// When scrolling stops, each visible child whose thumbView holds a url tag
					// gets its image loaded; children without a thumbView are skipped.
					int childCount = view.getChildCount();
					for (int i = 0; i < childCount; i++) {
						ImageView thumbView = (ImageView) view.getChildAt(i)
								.findViewById(R.id.thumbView);
						if (thumbView != null) {
							String url = (String) thumbView.getTag();
							if (url != null) {
								imageLoader.displayImage(url, thumbView);
							}
						}
					}

					break;
				// The user is scrolling with a finger on the screen
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
					scrolling = true;
					break;
				// Fling
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
					scrolling = true;
					break;
			}
		}

	}
}
