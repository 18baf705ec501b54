/*
 * Paged list of lost-pet reports, filtered by values stored in UserLostFilterPreferences. A loader
 * fetches one page at a time. LOADER_LIST resets to page 0 and clears the list, and
 * LOADER_LIST_MORE fetches the current page number. The footer LoadingPageView shows progress, an
 * error with retry, a help text, or a load-more button, and its callbacks drive the paging. The
 * result of the filter screen or of a new report reloads from the first page. The filter menu icon
 * shows whether any filter is set, and ListAdapter delays thumbnail loading until scrolling stops.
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
import br.com.pellevik.app.UserLostActivity;
import br.com.pellevik.app.UserLostFilterActivity;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.content.loader.UserLostFoundListLoader;
import br.com.pellevik.content.model.LostFoundList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.UserLostFilterPreferences;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.LoadingPageView;

import java.util.ArrayList;
import java.util.List;

public class UserLostListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<LostFoundList> {

    /**
     * Zero-based index of the page to fetch next; it is reset only when LOADER_LIST is created.
     */
    private int page;

    /**
     * Page size read from an integer resource and sent with every page request.
     */
    private int maxResults;

    private LoadingPageView loadingView;

    private ListAdapter adapter;

    private static final int LOADER_LIST = 0;
    private static final int LOADER_LIST_MORE = 1;

    private static final int REQUEST_NEW = 100;
    private static final int REQUEST_FILTER = 101;

    private MenuItem filterMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        maxResults = getResources().getInteger(R.integer.max_results);
        adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_4, new ArrayList<Pet>());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        loadingView = new LoadingPageView(context);
        loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
            public void onTryAgain() {
                // Retry keeps the page number, so the failed page is requested again.
                getLoaderManager().restartLoader(LOADER_LIST_MORE, null, UserLostListFragment.this);
            }

            public void onLoadMore() {
                // Advances before restarting, so the loader created in onCreateLoader asks for the
                // following page.
                page++;
                getLoaderManager().restartLoader(LOADER_LIST_MORE, null, UserLostListFragment.this);
            }
        });
        adapter.clear();
        ListView list = getListView();
        list.setOnScrollListener(adapter);
        // The footer is added before setAdapter because older ListView versions reject footers
        // added after an adapter is set.
        list.addFooterView(loadingView);
        list.setAdapter(adapter);
        // An existing loader and its last result are reused rather than refetched.
        getLoaderManager().initLoader(LOADER_LIST, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_NEW:
                // A report published by the new-report flow returns RESULT_OK, and the list then
                // reloads from page 0 so the new report can appear.
                if (resultCode == Activity.RESULT_OK) {
                    restartLoader();
                }
                break;
            case REQUEST_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    restartLoader();
                    changeFilterIcon();
                }
                break;
        }
    }

    @Override
    public Loader<LostFoundList> onCreateLoader(int id, Bundle args) {
        Loader<LostFoundList> loader = null;
        // A list restored behind an edit form has no views yet; its footer comes with them.
        if (loadingView != null)
            loadingView.showProgress();
        switch (id) {
            case LOADER_LIST:
                // With no break, this case falls through into LOADER_LIST_MORE, so a full reload
                // is a page-more request for page 0 on an emptied adapter.
                page = 0;
                adapter.clear();
            case LOADER_LIST_MORE:
                Context context = getActivity();
                UserLostFilterPreferences prefs = UserLostFilterPreferences.getInstance(context);
                // A stored value of zero or less means no filter, and it is sent as null; for
                // example a status of 0 is not sent as a criterion.
                Integer status = prefs.getStatus() > 0 ? prefs.getStatus() : null;
                Integer petCategory = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;
                loader = new UserLostFoundListLoader(context, page, maxResults,
                        Pet.REPORT_LOST, status, petCategory,
                        prefs.getDateIniAsDate(), prefs.getDateEndAsDate());
                break;
        }
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);
        // Kept so changeFilterIcon can update the icon later; until the menu exists the field is
        // null and that method does nothing.
        filterMenu = menu.findItem(R.id.menu_filter);
        changeFilterIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_list_add, container, false);
        View addButton = v.findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UserLostFoundNewActivity.class);
                intent.putExtra("br.com.pellevik.report", Pet.REPORT_LOST);
                startActivityForResult(intent, REQUEST_NEW);
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.clear();
        // Nulled after clearing, so any later callback that reaches the adapter would fail rather
        // than act on a destroyed screen.
        adapter = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer follows the last pet and has no pet behind it.
        if (position < adapter.getCount()) {
            ((UserLostActivity) getActivity()).onListItemClick(id);
        }
    }

    @Override
    public void onLoadFinished(Loader<LostFoundList> loader, LostFoundList data) {
        // The loader reports failures through its own field rather than through the data, so the
        // error is checked first.
        Exception error = ((UserLostFoundListLoader) loader).getException();
        if (error != null) {
            loadingView.showError(error.getLocalizedMessage());
        } else if (data.count < 1) {
            loadingView.showHelp(R.string.tip_no_my_lost);
        } else {
            if (data.list != null) {
                adapter.addAll(data.list);
            }
            // Pages are appended until the adapter holds the server's total count. With a page
            // size of, say, 20 and a count of 45, the list holds 20, 40 and then 45 items, and
            // only the third page hides the footer.
            if (adapter.getCount() >= data.count) {
                loadingView.gone();
            } else {
                loadingView.showLoadMore();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<LostFoundList> loader) {
        // Drops items that belong to the loader being reset so the list never shows stale data.
        adapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                Intent intent = new Intent(getActivity(), UserLostFilterActivity.class);
                startActivityForResult(intent, REQUEST_FILTER);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public void restartLoader() {
        adapter.clear();
        getLoaderManager().restartLoader(LOADER_LIST, null, this);
    }

    private void changeFilterIcon() {
        if (filterMenu != null) {
            UserLostFilterPreferences prefs = UserLostFilterPreferences.getInstance(getActivity());
            boolean hasStatus = prefs.getStatus() > 0;
            boolean hasPetCategory = prefs.getPetCategory() > 0;
            boolean hasDateIni = prefs.getDateIni() > 0;
            boolean hasDateEnd = prefs.getDateEnd() > 0;
            // Any one of the four filters set above zero switches to the highlighted icon.
            boolean selected = hasStatus | hasPetCategory | hasDateIni | hasDateEnd;
            filterMenu.setIcon(selected ? R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter);
        }
    }

    /**
     * Array adapter for pets that is also the list's scroll listener, so it can pause thumbnail
     * loading during scrolls.
     */
    private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener {

        private LayoutInflater inflater;

        private LazyImageLoader imageLoader;

        private boolean scrolling = false;

        public ListAdapter(Context context, int textViewResourceId, List<Pet> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.imageLoader = LazyImageLoader.getInstance(context);
        }

        @Override
        public long getItemId(int position) {
            // The pet's own id is used as the row id, and with hasStableIds this is the id that
            // onListItemClick passes to the activity.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Pet item = getItem(position);
            if (view == null) {
                view = inflater.inflate(R.layout.pellevik_list_item_4, parent, false);
            }
            ImageView thumbView = (ImageView) view.findViewById(R.id.thumbView);
            // The position goes under a separate key, so it never overwrites the plain tag that
            // carries the deferred thumbnail URL.
            thumbView.setTag(R.id.image, position);
            if (scrolling) { /* load later */
                // During a scroll the image is blanked and its URL is parked in the tag; the idle
                // handler below loads it later.
                thumbView.setImageResource(android.R.color.transparent);
                thumbView.setTag(item.thumbUrl);
            } else if (item.thumbUrl != null) {
                imageLoader.displayImage(item.thumbUrl, thumbView);
            } else {
                thumbView.setImageResource(android.R.color.transparent);
                // Clearing the tag stops the idle pass from reloading an old URL left by a
                // recycled row.
                thumbView.setTag(null);
            }
            TextView info3Text = (TextView) view.findViewById(R.id.info3Text);
            item.setStatusName(info3Text);
            Context context = thumbView.getContext();
            ((TextView) view.findViewById(R.id.titleText)).setText(item.getPetTitle());
            ((TextView) view.findViewById(R.id.info1Text)).setText(item.getReportSummary(context));
            ((TextView) view.findViewById(R.id.info2Text)).setText(item.getFormattedAddress());
            return view;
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
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    scrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    scrolling = false;
                    // Walks only the visible child rows and loads each parked URL. The footer has
                    // no thumbnail view, so the null check skips it.
                    int i = 0;
                    int count = view.getChildCount();
                    while (i < count) {
                        ImageView thumb = (ImageView) view.getChildAt(i).findViewById(R.id.thumbView);
                        if (thumb != null) {
                            String thumbUrl = (String) thumb.getTag();
                            if (thumbUrl != null) {
                                imageLoader.displayImage(thumbUrl, thumb);
                            }
                        }
                        i++;
                    }
                    break;
            }
        }
    }
}
