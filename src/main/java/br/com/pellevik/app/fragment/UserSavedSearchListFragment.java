/*
 * Shows the user's saved searches in a list filled by a loader with id 0, with a LoadingPageView
 * footer that shows progress, an error or a help tip depending on how the load ends. onCreateView
 * builds the list, adapter and footer, and onActivityCreated then starts the loader.
 * onCreateLoader shows progress, and onLoadFinished either fills the adapter or switches the
 * footer to an error or help state. Tapping a row or its launch button passes the saved search id
 * to the hosting UserSavedSearchActivity. restartLoader clears the rows and loads them again.
 */
package br.com.pellevik.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.app.UserSavedSearchActivity;
import br.com.pellevik.content.loader.UserSavedSearchListLoader;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.view.LoadingPageView;

import java.util.List;

public class UserSavedSearchListFragment
    extends Fragment
    implements LoaderManager.LoaderCallbacks<List<UserSavedSearch>>,
        AdapterView.OnItemClickListener {

    private LoadingPageView loadingView;
    private ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under id 0, for example after a
        // configuration change, so the list is not fetched again; a new one is created only when
        // none exists.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.simple_list, container, false);
        loadingView = new LoadingPageView(activity);
        loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
            @Override
            public void onLoadMore() {
            }

            @Override
            public void onTryAgain() {
                // Restarting discards the old loader and calls onCreateLoader again, which puts
                // the footer back into progress before the new load runs.
                getLoaderManager().restartLoader(0, null, UserSavedSearchListFragment.this);
            }
        });
        adapter = new ListAdapter(activity, android.R.layout.simple_list_item_2);
        ListView list = (ListView)view.findViewById(android.R.id.list);
        // The footer is not selectable, so taps on it never reach onItemClick. On older platform
        // versions a footer must be added before setAdapter, which is why it comes first here.
        list.addFooterView(loadingView, null, false);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public Loader<List<UserSavedSearch>> onCreateLoader(int id, Bundle args) {
        // Progress shows every time a loader is created, including after restartLoader. A list
        // restored behind an edit form has no views yet; its footer comes with them.
        if (loadingView != null)
            loadingView.showProgress();
        return new UserSavedSearchListLoader(getActivity());
    }

    /**
     * Binds each saved search to a saved_search_list_item row and uses the saved search id as the
     * item id.
     */
    private class ListAdapter
        extends ArrayAdapter<UserSavedSearch> {

        private LayoutInflater inflater;

        public ListAdapter(Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            UserSavedSearch savedSearch = super.getItem(position);
            return savedSearch.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserSavedSearch savedSearch = getItem(position);

            // A recycled row is reused as it is, and every field below is set again, so no value
            // from an earlier item stays visible.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.saved_search_list_item, parent, false);

            Context context = getContext();
            TextView titleText = (TextView)convertView.findViewById(R.id.titleText);
            titleText.setText(savedSearch.title);
            TextView info1Text = (TextView)convertView.findViewById(R.id.info1Text);
            info1Text.setText(savedSearch.getReportName(context));
            TextView info2Text = (TextView)convertView.findViewById(R.id.info2Text);
            info2Text.setText(savedSearch.getPetFilterName(context));

            View launchButton = convertView.findViewById(R.id.launchButton);
            // One shared listener serves every row, and the tag tells it which search was tapped;
            // it casts the tag back to Long, so the id must box to Long.
            launchButton.setTag(savedSearch.id);
            launchButton.setOnClickListener(onClickLaunchButtonListener);

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the host is a UserSavedSearchActivity; any other host throws
        // ClassCastException.
        UserSavedSearchActivity activity = (UserSavedSearchActivity)getActivity();
        activity.onListItemClick(id);
    }

    @Override
    public void onLoadFinished(Loader<List<UserSavedSearch>> loader, List<UserSavedSearch> data) {
        // The loader reports failure separately from its list result. The exception is checked
        // first, so an error takes precedence even when data came back.
        Exception exception = ((UserSavedSearchListLoader)loader).getException();
        if(exception != null) {
            loadingView.showError(exception.getLocalizedMessage());
        }
        else if(data == null || data.size() < 1) {
            // On an error or an empty result the adapter is left as it was and only the footer
            // changes.
            loadingView.showHelp(R.string.tip_no_search_saved);
        }
        else {
            // Clearing before addAll makes a reload replace the rows instead of appending to them;
            // gone then hides the footer.
            adapter.clear();
            adapter.addAll(data);
            loadingView.gone();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<UserSavedSearch>> loader) {
        // Drops the rows so the list keeps no references to data from the reset loader.
        adapter.clear();
    }

    private View.OnClickListener onClickLaunchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long id = (Long)v.getTag();

            UserSavedSearchActivity activity = (UserSavedSearchActivity)getActivity();
            activity.loadSearch(id);
        }
    };

    public void restartLoader() {
        // The adapter is null until onCreateView runs, so a restart before the views exist only
        // reloads.
        if (adapter != null)
            adapter.clear();
        getLoaderManager().restartLoader(0, null, this);
    }
}
