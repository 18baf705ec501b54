package br.com.pellevik.app;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.widget.GalleryAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity responsável por exibir a galeria de imagens em modo de tela cheia.
 * <p>
 */
public class GalleryActivity extends AppCompatActivity {

    private static final String KEY_CURRENT_ITEM = "currentItem";

    private ViewPager gallery;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gallery);
        // Configura a barra de ações
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Recupera os parâmetros
        final Bundle extras = this.getIntent().getExtras();
        // Callers must pass this array; its length is read below.
        final String[] pictures = extras.getStringArray("br.com.pellevik.pictures");
        // Recupera a posição do item selecionado
        int currentItem;
        // On a fresh start the caller's position is used; after recreation the page the user last
        // saw wins.
        if (savedInstanceState == null) {
            // Recupera o valor enviado através do Bundle, chegando de outra activity
            currentItem = extras.getInt("br.com.pellevik.position", 0);
        } else {
            // A rotação de tela já aconteceu. Recupera o valor prévio salvo
            currentItem = savedInstanceState.getInt(KEY_CURRENT_ITEM);
        }
        // Aplica na view o texto informativo para o usuário 
        final TextView galleryText = (TextView) findViewById(R.id.galleryText);
        // Positions are 0-based but shown 1-based: position 0 of 5 pictures gives the arguments 1
        // and 5.
        galleryText.setText(getString(R.string.format_showing, currentItem + 1, pictures.length));
        // Recuperea dimensões da tela para ajustar o tamanho das imagens
        final Point point = AppUtils.getWindowDimentions(this);
        // Configura o adaptador para fazer a o showview das imagens
        final GalleryAdapter adapter = new GalleryAdapter(
                this.getSupportFragmentManager(), pictures, ImageView.ScaleType.FIT_CENTER, point.x, point.y);
        // Aplica o adaptador na galeria
        this.gallery = (ViewPager) findViewById(R.id.gallery);
        this.gallery.setAdapter(adapter);
        // Must come after setAdapter, because ViewPager ignores the current item while it has no
        // adapter.
        this.gallery.setCurrentItem(currentItem);
        // Registered after setCurrentItem, so the initial page does not fire it; the text for that
        // page is set by hand above.
        this.gallery.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                galleryText.setText(getString(R.string.format_showing, position + 1, pictures.length));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Simula um click no botão Voltar
                this.finish();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt(KEY_CURRENT_ITEM, this.gallery.getCurrentItem());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Envia os dados de Analytics para a central
        final Tracker t = ((PelleVikApplication) this.getApplication()).getTracker();
        // A screen view is sent on every start, including a return from another activity, named by
        // the full class name.
        t.setScreenName(this.getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
