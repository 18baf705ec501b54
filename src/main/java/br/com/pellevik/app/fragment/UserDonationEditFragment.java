/*
 * Edits one existing donation in a form that is filled either by a DonationLoader or from the
 * saved bundle, and sends the result back from a background task. The loader's result goes to
 * onLoadFinished, which shows an error (with retry when an exception was thrown) or fills the
 * controls and switches to the form. Picking a category rebuilds the breed spinner through
 * manageBreedSpinner, which selects the pet's breed. The save menu item copies the controls into
 * the shared pet in SaveTask before the update call. Controls are created in onCreateView, so they
 * exist before onActivityCreated restores them.
 */
package br.com.pellevik.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.app.UserDonationActivity;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.loader.DonationLoader;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.view.ToastHelper;
import br.com.pellevik.widget.PetBreedAdapter;
import br.com.pellevik.widget.PetCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one existing donation. The pet is loaded by the id in ARG_ID, shown in the form, and sent
 * back through PelleVikWS when saved.
 */
public class UserDonationEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Pet>
{
  /**
   * Read as a long in onCreateLoader from the fragment's arguments, which both initLoader and
   * restartLoader pass on; a missing key reads as 0.
   */
  public static final String ARG_ID   = "id";

  /**
   * Bundle keys: status, category and gender hold spinner positions, breed holds a breed id, and
   * pet holds the serialized pet, whose presence marks a finished load.
   */
  private static final String KEY_STATUS = "status";
  private static final String KEY_PET_CATEGORY = "category";
  private static final String KEY_PET_BREED = "breed";
  private static final String KEY_GENDER = "gender";
  private static final String KEY_MORE = "more";
  private static final String KEY_PET = "pet";
  
  private Spinner statusSpinner;
  private Spinner categorySpinner;
  private Spinner breedSpinner;
  private Spinner genderSpinner;
  private EditText moreEdit;

  private View view;
  
  /**
   * Null until loaded or restored; a save is ignored while it is null, and manageBreedSpinner
   * reads its breed id.
   */
  private Pet pet;
  
  /**
   * Kept so onDestroy can reach the running save's dialog and cancel it.
   */
  private SaveTask saveTask;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Without this onCreateOptionsMenu is not called and no save item appears.
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    // On recreation after the pet was loaded, the pet and the form are restored from the bundle and
    // the form is shown; otherwise the loader is started (again) to fill them.
    if(savedInstanceState != null && savedInstanceState.getSerializable(KEY_PET) != null)
    {
      pet = (Pet)savedInstanceState.getSerializable(KEY_PET);
      statusSpinner.setSelection(savedInstanceState.getInt(KEY_STATUS));
      categorySpinner.setSelection(savedInstanceState.getInt(KEY_PET_CATEGORY));
      // The breed list is rebuilt by the category listener, which then selects pet.petBreedId.
      pet.petBreedId = savedInstanceState.getInt(KEY_PET_BREED);
      genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
      moreEdit.setText(savedInstanceState.getString(KEY_MORE));
      ((ViewSwitcher)view.findViewById(R.id.switcher)).showNext();
    }
    else
    {
      // initLoader reuses a loader that survived recreation and hands its last result to
      // onLoadFinished, so the pet is not fetched again in that case.
      getLoaderManager().initLoader(0, getArguments(), this);
    }
  }

  @Override
  public Loader<Pet> onCreateLoader(int id, Bundle args)
  {
    return new DonationLoader(getActivity(), args.getLong(ARG_ID));
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  { 
    // The save item is handled in onOptionsItemSelected under R.id.menu_save.
    inflater.inflate(R.menu.save, menu);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final Activity activity = getActivity();

    // Kept in a field because onActivityCreated, onLoadFinished and the retry button find the
    // progress, error and switcher views through it.
    view = inflater.inflate(R.layout.pellevik_edit, container, false);
    
    // Status codes are position + 1: SaveTask adds 1 and onLoadFinished subtracts 1, so the array
    // order must follow the codes.
    ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(activity, R.array.status_options, android.R.layout.simple_spinner_item);
    statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    statusSpinner = (Spinner)view.findViewById(R.id.statusSpinner);
    statusSpinner.setAdapter(statusAdapter);
    
    // The gender position is stored as pet.gender unchanged, in both directions.
    ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity, R.array.gender_pet_select_options, android.R.layout.simple_spinner_item);
    genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    genderSpinner = (Spinner)view.findViewById(R.id.genderSpinner);
    genderSpinner.setAdapter(genderAdapter);
    
    // The copy is what gets altered below, leaving the list returned by getList as it was.
    List<PetCategory> categories = new ArrayList<PetCategory>(PetCategory.getList(activity)); 
    categories.remove(0); //remove a primeira opção da lista
    
    PetCategoryAdapter categoryAdapter = new PetCategoryAdapter(activity, android.R.layout.simple_spinner_item, categories);
    categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    categorySpinner = (Spinner)view.findViewById(R.id.categorySpinner);
    categorySpinner.setAdapter(categoryAdapter);
    
    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id)
      {
        // The item id is taken as the category id; SaveTask reads the same id from the spinner.
        manageBreedSpinner(activity, (int)id);
      }

      @Override
      public void onNothingSelected(AdapterView< ? > adapter){}
    });
    
    breedSpinner = (Spinner)view.findViewById(R.id.breedSpinner);
    moreEdit = (EditText)view.findViewById(R.id.moreEdit);

    // Dates are not part of this form and are not touched when saving.
    view.findViewById(R.id.dateEdit).setVisibility(View.GONE);
    
    return view;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    // The window token comes from a form control, which exists once onCreateView has run.
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(statusSpinner.getWindowToken(), 0);

    // A save still running is cancelled with its dialog, so it reports to no dead screen; the
    // restored form can be saved again.
    if(saveTask != null)
    {
      saveTask.dialog.dismiss();
      saveTask.cancel(true);
    }
  }
  
  @Override
  public void onLoadFinished(Loader<Pet> loader, Pet data)
  {
    // The exception is checked before the data, so a failed load offers a retry even if some data
    // came back.
    Exception exception = ((DonationLoader)loader).getException();
    
    if(exception != null)
    {
      view.findViewById(R.id.progressBar).setVisibility(View.GONE);

      TextView errorText = (TextView)view.findViewById(R.id.errorText);

      errorText.setText(exception.getMessage());
      errorText.setVisibility(View.VISIBLE);
        
      Button button = (Button)view.findViewById(R.id.tryButton);
      
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          // The retry hides itself and the error, shows progress, and restartLoader runs a new
          // load whose result comes back here.
          v.setVisibility(View.GONE);
            
          view.findViewById(R.id.errorText).setVisibility(View.GONE);
          view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            
          restartLoader();
        }
      });
    }
    else if(data == null)
    {
      // A missing record shows the message with no retry button.
      view.findViewById(R.id.progressBar).setVisibility(View.GONE);

      TextView errorText = (TextView)view.findViewById(R.id.errorText);

      errorText.setText(R.string.error_record_not_found);
      errorText.setVisibility(View.VISIBLE);
    }
    else
    {
      pet = data;

      PetCategoryAdapter adapter = (PetCategoryAdapter)categorySpinner.getAdapter();
      
      // getPosition searches the list with equals, so this probe, built from the id alone, must
      // equal the listed category.
      int position = adapter.getPosition(new PetCategory(data.petCategoryId));
      
      categorySpinner.setSelection(position);
      // The listener only runs when the position changes: after a recreation while loading it
      // ran before pet was there, so the breed list is built here as well.
      manageBreedSpinner(getActivity(), data.petCategoryId);
      
      genderSpinner.setSelection(data.gender);
      // Example: status 2 selects position 1.
      statusSpinner.setSelection(data.status-1);
      moreEdit.setText(data.description);

      ((ViewSwitcher)view.findViewById(R.id.switcher)).showNext();
    }
  }

  @Override
  public void onLoaderReset(Loader<Pet> loader){}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_save:
        // A fresh task is made on every save because an AsyncTask instance can only be executed
        // once. Nothing is saved before the pet is loaded.
        if(pet != null)
        {
          saveTask = new SaveTask();
          saveTask.execute();
        }

        // The item counts as handled even when nothing is saved.
        return true;
    }

    return false;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Positions are saved, and onActivityCreated restores them with setSelection; the breed is
    // saved by id (0 when none), because its list is only rebuilt after the category is selected.
    outState.putSerializable(KEY_PET, pet);
    outState.putInt(KEY_STATUS, statusSpinner.getSelectedItemPosition());
    outState.putInt(KEY_PET_CATEGORY, categorySpinner.getSelectedItemPosition());
    outState.putInt(KEY_PET_BREED, (int)breedSpinner.getSelectedItemId());
    outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());

    outState.putString(KEY_MORE, moreEdit.getEditableText().toString());
  }
  
  private PetBreedAdapter getBreedAdapter(Context context, int categoryId)
  {
    List<PetBreed> data = new ArrayList<PetBreed>(PetBreed.getListByCategory(context, categoryId)); 
      
    // Placeholder with breed id 0 at position 0; SaveTask stores no breed name for id 0.
    data.add(0, new PetBreed(categoryId, 0, getString(R.string.Not_define)));

    PetBreedAdapter adapter = new PetBreedAdapter(context, android.R.layout.simple_spinner_item, data);
      
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    return adapter;
  }
  
  private void manageBreedSpinner(Context context, int categoryId)
  {
    // Drops the previous category's breeds before anything else, so a category without breeds
    // leaves none behind.
    breedSpinner.setAdapter(null);
    breedSpinner.setSelection(0);
    
    // only categories 1, 2 and 3 have breeds
    if(categoryId == PetCategory.CATEGORY_DOG || categoryId == PetCategory.CATEGORY_CAT || categoryId == PetCategory.CATEGORY_BIRD)
    {
      PetBreedAdapter adapter = getBreedAdapter(context, categoryId);

      breedSpinner.setVisibility(View.VISIBLE);
      breedSpinner.setAdapter(adapter);
      
      // A breed id of 0 means none, so the placeholder at position 0 stays selected, as it does
      // before the pet is loaded.
      if(pet != null && pet.petBreedId > 0)
      {
        // Found by equals on a probe made from the category and breed ids.
        int pos = adapter.getPosition(new PetBreed(categoryId, pet.petBreedId));
        
        breedSpinner.setSelection(pos);
      }
    }
    else
    {
      breedSpinner.setVisibility(View.GONE);
    }
  }
  
  private void restartLoader()
  {
    // Unlike initLoader, this discards the current loader's result and loads again.
    getLoaderManager().restartLoader(0, getArguments(), this);
  }
  
  /**
   * One save: onPreExecute shows a wait dialog, doInBackground copies the controls into pet and
   * sends it with an account auth token, and onPostExecute shows the error or a success toast and
   * asks the activity to reload its list.
   */
  private class SaveTask extends AsyncTask<Void, Void, Object>
  {
    /**
     * Created in onPreExecute; dismissed in onPostExecute or by onDestroy.
     */
    ProgressDialog dialog;

    @Override
    protected void onPreExecute()
    {
      dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getString(R.string.wait_saving));
      dialog.setCanceledOnTouchOutside(false);
      dialog.setIndeterminate(true);
      dialog.show();
    }
    
    @Override
    protected Object doInBackground(Void... params)
    {
      // Null means success; otherwise the caught exception is returned, and the Object result type
      // lets onPostExecute test it with instanceof.
      Exception exception = null;
      
      Activity activity = getActivity();

      int category = (int)categorySpinner.getSelectedItemId();
      int breed = (int)breedSpinner.getSelectedItemId();
      
      // Position 0 becomes status 1.
      pet.status = statusSpinner.getSelectedItemPosition()+1;

      pet.petCategoryId = category;
      pet.petCategoryName = PetCategory.getCategoryName(activity, pet.petCategoryId);
      
      pet.petBreedId = breed;
      // Example: the placeholder gives breed 0, so the name is null and no lookup is made.
      pet.petBreedName = breed > 0 ? PetBreed.getBreedName(activity, pet.petCategoryId, breed) : null;
      
      pet.gender = genderSpinner.getSelectedItemPosition();
      pet.description = moreEdit.getEditableText().toString();
      
      try
      {
        Account account = UserAccountUtils.getAccount(activity);
        AccountManager manager = AccountManager.get(activity);
        // This call blocks, which is why it runs in doInBackground; false asks for no notification
        // when authentication fails.
        String authToken = manager.blockingGetAuthToken(account, "br.com.pellevik", false);

        PelleVikWS.getInstance(activity).donationUpdate(authToken, pet);
      }
      catch(Exception e)
      {
        // Failures from the account lookup, the token request and the update all end up here as
        // the task's result.
        exception = e;
      }
      
      return exception;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      dialog.dismiss();
      
      if(result instanceof Exception)
      {
        AlertSupportDialog alert = new AlertSupportDialog();
        alert.setArguments(((Exception)result).getMessage());
        alert.show(getFragmentManager(), "dialog");
      }
      else
      {
        // The host must be a UserDonationActivity, as the cast on the next line requires.
        ToastHelper.show(getActivity(), R.string.success_saved, Toast.LENGTH_LONG);
        
        ((UserDonationActivity)getActivity()).reloadList();
      }
    }
  }
}
