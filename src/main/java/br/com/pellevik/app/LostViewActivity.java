/*
 * Shows one lost-pet report, using the same flow as the found view but passing Pet.REPORT_LOST to
 * the action buttons. The extras from the launching intent are copied into loader 0's arguments,
 * and a LostFoundLoader is built from the id they carry. When loading finishes, an error or a null
 * result goes to the inherited handlers; otherwise the detail views are filled and revealed. The
 * loaded Pet stays in a field that getShareUrl reads.
 */
package br.com.pellevik.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.pellevik.R;
import br.com.pellevik.content.loader.LostFoundLoader;
import br.com.pellevik.content.model.Pet;

import com.google.android.gms.plus.PlusOneButton;

/**
 * Classe principal para exibinição de um item LOST, ou seja, PET perdido
 * <p>
 */
public class LostViewActivity extends AbstractViewActivity implements LoaderManager.LoaderCallbacks<Pet> {

    /**
     * Holds the last successfully loaded Pet; it is null until onLoadFinished takes the data
     * branch.
     */
    private Pet lostFound;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = new Bundle();
        args.putAll(this.getIntent().getExtras());
        // With id 0 already registered, for example after rotation, initLoader keeps the existing
        // loader and redelivers its result.
        this.getSupportLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader<Pet> onCreateLoader(final int id, final Bundle args) {
        // The id is read from the intent extras under "br.com.pellevik.id"; a missing key yields 0.
        return new LostFoundLoader(this, args.getLong("br.com.pellevik.id"));
    }

    @Override
    public void onLoadFinished(final Loader<Pet> loader, final Pet data) {
        // The cast is valid because onCreateLoader only returns a LostFoundLoader. An exception
        // takes precedence, so a null result caused by an error is reported as an error.
        final Exception exception = ((LostFoundLoader) loader).getException();
        if (exception != null) {
            this.showExceptionOnLoad(exception);
        } else if (data == null) {
            this.showNoDataFound();
        } else {
            lostFound = data;
            this.title = data.getPetTitle();
            this.subtitle = data.getReportSummary(this);
            this.createViewGallery(data.pictures);
            this.createViewMap(data.latitude, data.longitude);
            this.createViewButtons(Pet.REPORT_LOST, data.id, data.contactPhone);
            // Adiciona as views dos detalhes
            ((TextView) findViewById(R.id.titleText)).setText(this.title);
            ((TextView) findViewById(R.id.subtitleText)).setText(this.subtitle);
            ((TextView) findViewById(R.id.addressText)).setText(data.getFormattedAddress());
            ((TextView) findViewById(R.id.descriptionText)).setText(data.description);
            // Formatted with the short date pattern of the user's locale and settings.
            final String s = DateFormat.getDateFormat(this).format(data.createdDate);
            ((TextView) findViewById(R.id.publishedText)).setText(this.getString(R.string.Published_day, s));
            // Configura gerenciador do botão de +1 do Google
            final PlusOneButton plusOneButton = (PlusOneButton) findViewById(R.id.plusOneButton);
            plusOneButton.initialize(data.url, 0);
            // Altera a visualização para exibir todas as views recém configuradas
            ((ViewSwitcher) findViewById(R.id.switcher)).showNext();
        }
    }

    @Override
    public void onLoaderReset(final Loader<Pet> loader) {
    }

    @Override
    protected void restartLoader() {
        final Bundle args = new Bundle();
        args.putAll(this.getIntent().getExtras());
        // restartLoader replaces the existing loader instead of reusing it, which forces a fresh
        // fetch with the same id.
        this.getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    protected String getShareUrl() {
        return lostFound.url;
    }
    
}
