/*
 * Shows donations page by page from UserDonationListLoader, filtered by the saved
 * UserDonationFilterPreferences, with a LoadingPageView footer that shows progress, an error with
 * retry, a help tip when empty, or a load-more button. Loader LOADER_LIST empties the adapter and
 * starts at page 0; LOADER_LIST_MORE appends the current page. Returning OK from the new-donation
 * or filter screen reloads from the first page, and the filter icon shows whether any filter is
 * set. Item clicks go to the hosting UserDonationActivity, and thumbnails load only while the list
 * is not scrolling.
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
import br.com.pellevik.app.UserDonationActivity;
import br.com.pellevik.app.UserDonationFilterActivity;
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.content.loader.UserDonationListLoader;
import br.com.pellevik.content.model.DonationList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.preferences.UserDonationFilterPreferences;
import br.com.pellevik.utils.LazyImageLoader;
import br.com.pellevik.view.LoadingPageView;

import java.util.ArrayList;
import java.util.List;

public class UserDonationListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<DonationList>
{
  /**
   * Separate ids for the first page and for following pages; onCreateLoader builds both through
   * the same case.
   */
  private static final int LOADER_LIST      = 0;
  private static final int LOADER_LIST_MORE = 1;

  private static final int REQUEST_NEW    = 100;
  private static final int REQUEST_FILTER = 101;
  
  private ListAdapter   adapter;
  private LoadingPageView loadingView;
  private MenuItem filterMenu;

  /**
   * maxResults is the page size from resources; page is the zero-based index of the page requested
   * last.
   */
  private int maxResults;
  private int page;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setHasOptionsMenu(true);
    
    maxResults = getResources().getInteger(R.integer.max_results);
    
    // Made in onCreate, so it outlives the view and is reattached in onActivityCreated.
    adapter = new ListAdapter(getActivity(), R.layout.pellevik_list_item_4, new ArrayList<Pet>());
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    Activity activity = getActivity();

    loadingView = new LoadingPageView(activity);
    loadingView.setOnClickListener(new LoadingPageView.OnClickListener()
    {
      @Override
      public void onTryAgain()
      {
        // Retries the same page number: onLoadMore has already advanced page, and after a failed
        // first load page is still 0, so this repeats the first page.
        getLoaderManager().restartLoader(LOADER_LIST_MORE, null, UserDonationListFragment.this);
      }

      @Override
      public void onLoadMore()
      {
        // Example: after page 0 is shown, this requests page 1.
        page++;
        
        getLoaderManager().restartLoader(LOADER_LIST_MORE, null, UserDonationListFragment.this);
      }
    });
    
    // initLoader can hand back the last result again, and onLoadFinished adds it, so the rows are
    // emptied first to avoid duplicates.
    adapter.clear();
    
    ListView listView = getListView();
    // The adapter pauses thumbnail loading while the list scrolls.
    listView.setOnScrollListener(adapter);
    // The footer is added before setAdapter, which older Android versions require.
    listView.addFooterView(loadingView);
    listView.setAdapter(adapter);
    
    getLoaderManager().initLoader(LOADER_LIST, null, this);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch(requestCode)
    {
      case REQUEST_NEW:
        if(resultCode == Activity.RESULT_OK)
        {
          restartLoader();
        }
        break;

      case REQUEST_FILTER:
        if(resultCode == Activity.RESULT_OK)
        {
          restartLoader();
          changeFilterIcon();
        }
        break;
    }
  }
  
  @Override
  public Loader<DonationList> onCreateLoader(int id, Bundle args)
  {
    Loader<DonationList> loader = null;
    
    // Any new load, first page or more, shows the footer's progress state.
    // A list restored behind an edit form has no views yet; its footer comes with them.
    if(loadingView != null)
    {
      loadingView.showProgress();
    }

    switch(id)
    {
      case LOADER_LIST:
        // No break follows: LOADER_LIST resets the page and rows, then falls into the next case to
        // build the loader for page 0.
        page = 0;
        adapter.clear();
        
      case LOADER_LIST_MORE:
      {
        Activity activity = getActivity();
        
        UserDonationFilterPreferences prefs = UserDonationFilterPreferences.getInstance(activity);

        // Values of 0 or less mean no filter and are passed as null, e.g. status 0 gives null.
        Integer status = prefs.getStatus() > 0 ? prefs.getStatus() : null;
        Integer category = prefs.getPetCategory() > 0 ? prefs.getPetCategory() : null;

        loader = new UserDonationListLoader(activity, page, maxResults, status, category, prefs.getDateIniAsDate(), prefs.getDateEndAsDate());

        break;
      }
    }

    // Null for an unknown id.
    return loader;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.filter, menu);

    // Kept for changeFilterIcon, which skips its work while this is still null.
    filterMenu = menu.findItem(R.id.menu_filter);
    
    changeFilterIcon();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.simple_list_add, container, false);
    
    root.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(getActivity(), UserDonationNewActivity.class);
        startActivityForResult(intent, REQUEST_NEW);
      }
    });

    return root;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    adapter.clear();
    adapter = null;
  }
  
  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    // The footer follows the last pet and has no pet behind it.
    if(position < adapter.getCount())
    {
      ((UserDonationActivity)getActivity()).onListItemClick(id);
    }
  }
  
  @Override
  public void onLoadFinished(Loader<DonationList> loader, DonationList data)
  {
    Exception e = ((UserDonationListLoader)loader).getException();
      
    if(e != null)
    {
      // Rows already shown stay; the footer's retry restarts LOADER_LIST_MORE.
      loadingView.showError(e.getLocalizedMessage());
    }
    else if(data.count < 1)
    {
      // count is the total number of matching donations, not the size of this page.
      loadingView.showHelp(R.string.tip_no_my_donation);
    }
    else
    {
      if(data.list != null)
      {
        adapter.addAll(data.list);
      }
        
      // Example: total 45 with page size 20 shows load-more after 20 and 40 rows and hides the
      // footer at 45.
      if(adapter.getCount() >= data.count)
      {
        loadingView.gone();
      }
      else
      {
        loadingView.showLoadMore();
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<DonationList> loader)
  {
    // Removes rows that came from the loader being discarded.
    adapter.clear();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.menu_filter:
        Intent intent = new Intent(getActivity(), UserDonationFilterActivity.class);
        startActivityForResult(intent, REQUEST_FILTER);
        handled = true;
        break;
    }

    return handled;
  }
  
  /**
   * The next load is LOADER_LIST, whose onCreateLoader case also resets page to 0.
   */
  public void restartLoader()
  {
    adapter.clear();

    getLoaderManager().restartLoader(LOADER_LIST, null, this);
  }
  
  private void changeFilterIcon()
  {
    if(filterMenu != null)
    {
      UserDonationFilterPreferences prefs = UserDonationFilterPreferences.getInstance(getActivity());
      
      // Any positive status, category or date counts as an active filter; the single | evaluates
      // all four reads.
      boolean hasFilter = (prefs.getStatus() > 0 | prefs.getPetCategory() > 0 | prefs.getDateIni() > 0 | prefs.getDateEnd() > 0);

      filterMenu.setIcon(hasFilter ? R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter);
    }
  }
  
  /**
   * ArrayAdapter of pets that also tracks scroll state: while scrolling, rows get a blank image
   * and keep their thumbnail URL in the view's tag, and at idle each visible row with a URL gets
   * its image loaded.
   */
  private class ListAdapter extends ArrayAdapter<Pet> implements AbsListView.OnScrollListener
  {
    private LayoutInflater inflater;
    private LazyImageLoader imageLoader;
    
    private boolean scrolling = false;

    public ListAdapter(Context context, int resourceId, List<Pet> objects)
    {
      super(context, resourceId, objects);
      
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      imageLoader = LazyImageLoader.getInstance(context);
    }
    
    @Override
    public long getItemId(int position)
    {
      // The pet's id is the row id that onListItemClick passes on; hasStableIds below reports
      // these ids as stable.
      return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Pet pet = getItem(position);
    
      if (convertView == null)
      {
        convertView = inflater.inflate(R.layout.pellevik_list_item_4, parent, false);
      }

      ImageView imageView = (ImageView)convertView.findViewById(R.id.thumbView);

      // Stored under its own key so it does not replace the plain tag that holds the URL.
      imageView.setTag(R.id.image, position);
     
      if(scrolling)
      {
        imageView.setImageResource(android.R.color.transparent);
        // The idle pass in onScrollStateChanged reads this tag to load the image.
        imageView.setTag(pet.thumbUrl);
      }
      else if(pet.thumbUrl != null)
      {
        imageLoader.displayImage(pet.thumbUrl, imageView);
      }
      else
      {
        imageView.setImageResource(android.R.color.transparent);
        // Cleared so a recycled row keeps no earlier pet's URL for the idle pass.
        imageView.setTag(null);
      }

      TextView info3Text = (TextView)convertView.findViewById(R.id.info3Text);
      
      // setStatusName fills the text view itself.
      pet.setStatusName(info3Text);

      Context context = imageView.getContext();
      
      ((TextView)convertView.findViewById(R.id.titleText)).setText(pet.getPetTitle());
      ((TextView)convertView.findViewById(R.id.info1Text)).setText(pet.getReportSummary(context));
      ((TextView)convertView.findViewById(R.id.info2Text)).setText(pet.getFormattedAddress());

      return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
      return true;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      switch(scrollState)
      {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
          scrolling = false;

          // Only the visible children, footer included; the footer has no thumbView, which the
          // null check below skips.
          int count = view.getChildCount();
          
          for(int i = 0; i < count; i++)
          {
            ImageView imageView = (ImageView)view.getChildAt(i).findViewById(R.id.thumbView);
          
            if(imageView != null)
            {
              String thumbUrl = (String)imageView.getTag();
            
              if(thumbUrl != null)
              {
                imageLoader.displayImage(thumbUrl, imageView);
              }
            }
          }

          break;
          
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
          scrolling = true;
          break;
      }
    }
  }
}
