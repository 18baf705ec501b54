package br.com.pellevik.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.app.dialog.AskUserAccountDialog;
import br.com.pellevik.app.fragment.UserDonationEditFragment;
import br.com.pellevik.app.fragment.UserDonationListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity responsável por apresentar para o usuário a lista de doações 
 * cadastradas por ele e permitir visualizar ou alterar algum 
 * dado de um item cadastrado anteriormente.
 * <br>
 * Utiliza o layout simple_content_list_detail. Quando o layout possui o 
 * container de conteúdo, a lista aparece de um lado e o formulário de edição 
 * do outro; caso contrário, o formulário substitui a lista.
 * <p>
 */
public class UserDonationActivity extends AppCompatActivity {

    private static final String FRAGMENT_LIST_TAG = "list";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.simple_content_list_detail);
        // Configura a barra de ações
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Confere se o usuário tem acesso e conta configurada
        if (UserAccountUtils.getAccount(this) == null) {
            final AskUserAccountDialog dialog = new AskUserAccountDialog();
            // After recreation the fragment manager restores the dialog itself.
            if (savedInstanceState == null) {
                dialog.show(this.getSupportFragmentManager(), "account");
            }
        } else if (savedInstanceState == null) {
            // Cria a lista e aplica
            final UserDonationListFragment fragment = new UserDonationListFragment();
            // Only on a fresh start: after recreation the FragmentManager restores the list
            // itself, and adding it again would duplicate it.
            final FragmentManager fm = this.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The tag is how reloadList finds this fragment later.
            ft.replace(R.id.listContainer, fragment, FRAGMENT_LIST_TAG);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Recupera numero de telas aplicadas na Activity
                final FragmentManager fm = this.getSupportFragmentManager();
                // In single-pane mode the edit form sits on the back stack; Up pops it back to the
                // list before closing the activity.
                if (fm.getBackStackEntryCount() > 0) {
                    // Remove a última tela, se houver
                    fm.popBackStack();
                } else {
                    // Simula um click no botão Voltar
                    this.finish();
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Envia os dados de Analytics para a central
        final Tracker t = ((PelleVikApplication) this.getApplication()).getTracker();
        t.setScreenName(this.getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public void onListItemClick(final long id) {
        // Cria e configura o Fragment que será exibido na tela
        final Bundle args = new Bundle();
        // The edit fragment reads the item id from the "id" argument.
        args.putLong("id", id);
        final UserDonationEditFragment fragment = new UserDonationEditFragment();
        fragment.setArguments(args);
        // Altera a origem do Fragment exibido neste momento
        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // No contentContainer means single pane: the form replaces the list and goes on the back
        // stack, so Back or Up returns to the list. In two-pane mode only the detail side is
        // replaced, without history.
        if (this.findViewById(R.id.contentContainer) == null) {
            ft.replace(R.id.listContainer, fragment);
            ft.addToBackStack(null);
        } else {
            ft.replace(R.id.contentContainer, fragment);
        }
        ft.commit();
    }

    public void reloadList() {
        final UserDonationListFragment f = 
                (UserDonationListFragment) this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_TAG);
        // Requires the list fragment to be present under FRAGMENT_LIST_TAG.
        f.restartLoader();
    }

}
