/*
 * Detail screen for one donation report. It loads the pet through a loader, by the id in its
 * intent extras, and fills the shared view layout. A load error shows the retry state and an empty
 * result the not-found message. Otherwise the pet is kept for the share link, and the gallery,
 * map, buttons and texts are filled before the switcher moves to its next child.
 */
package br.com.pellevik.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.content.loader.DonationLoader;
import br.com.pellevik.content.model.Pet;

import com.google.android.gms.plus.PlusOneButton;

public class DonationViewActivity extends AbstractViewActivity
        implements LoaderManager.LoaderCallbacks<Pet> {

    private Pet pet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent extras are copied into the loader arguments; restartLoader builds the same
        // arguments for a retry.
        Bundle args = new Bundle();
        args.putAll(getIntent().getExtras());
        getSupportLoaderManager().initLoader(0, args, this);

    }

    @Override
    public Loader<Pet> onCreateLoader(int id, Bundle args) {
        return new DonationLoader(this, args.getLong("br.com.pellevik.id"));
    }

    @Override
    public void onLoadFinished(Loader<Pet> loader, Pet pet) {

        // The loader reports failure through getException rather than its result, so that is
        // checked before the null test.
        Exception exception = ((DonationLoader)loader).getException();
        if (exception != null) {
            showExceptionOnLoad(exception);
        } else if (pet == null) {
            showNoDataFound();
        } else {

            // Kept so getShareUrl can read its link.
            this.pet = pet;

            // The toolbar slide-in reads these fields, so they are set as soon as the data
            // arrives.
            title = pet.getPetTitle();
            subtitle = pet.getReportSummary(this);
            createViewGallery(pet.pictures);
            createViewMap(pet.latitude, pet.longitude);
            // Passes the donation type, so the contact screen uses the donation contact call.
            createViewButtons(Pet.REPORT_DONATION, pet.id, pet.contactPhone);

            ((TextView) findViewById(R.id.titleText)).setText(title);
            ((TextView) findViewById(R.id.subtitleText)).setText(subtitle);
            ((TextView) findViewById(R.id.addressText)).setText(pet.getFormattedAddress());
            ((TextView) findViewById(R.id.descriptionText)).setText(pet.description);

            // Formatted with the device's own date format.
            String s = DateFormat.getDateFormat(this).format(pet.createdDate);
            ((TextView) findViewById(R.id.publishedText)).setText(getString(R.string.Published_day, s));

            PlusOneButton button = (PlusOneButton) findViewById(R.id.plusOneButton);
            button.initialize(pet.url, 0);

            ((ViewSwitcher) findViewById(R.id.switcher)).showNext();
        }
    }

    @Override
    public void onLoaderReset(Loader<Pet> loader) {

    }

    @Override
    protected void restartLoader() {
        Bundle args = new Bundle();
        args.putAll(getIntent().getExtras());
        // restartLoader drops the previous result and loads again, whereas initLoader would hand
        // back the existing one.
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    protected String getShareUrl() {
        return pet.url;
    }
}
