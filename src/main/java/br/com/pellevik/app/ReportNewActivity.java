package br.com.pellevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import br.com.pellevik.R;
import br.com.pellevik.content.model.Pet;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Tela para envio de Reports.
 * Demonstra ao usuário quais tipos de Reports ele pode criar.
 * Os tipos são:
 * - Perdi meu PET;
 * - Encontrei um PET;
 * - Quero fazer uma doação (de PET ou relacionada a PET);
 * - Quero me inscrever ou me oferecer como Reprodutor de PETs
 * 
 * O usuário deve clicar em um dos itens para iniciar o Report.
 */
public class ReportNewActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pellevik_new_report);
        // Configura a barra de ações
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Listener do click na opção Perdi
        this.findViewById(R.id.lostOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Lost and found share one form; the extra tells it which: 1 for lost, 2 for
                // found.
                final Intent intent = new Intent(ReportNewActivity.this, UserLostFoundNewActivity.class);
                intent.putExtra("br.com.pellevik.report", Pet.REPORT_LOST);
                // This screen is not finished, so Back from the form returns here.
                ReportNewActivity.this.startActivity(intent);
            }
        });
        // Listener do click na opção Encontrei
        this.findViewById(R.id.foundOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(ReportNewActivity.this, UserLostFoundNewActivity.class);
                intent.putExtra("br.com.pellevik.report", Pet.REPORT_FOUND);
                ReportNewActivity.this.startActivity(intent);
            }
        });
        // Listener do click na opção Doação
        this.findViewById(R.id.donationOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Donation and reproduction have their own forms and need no report extra.
                final Intent intent = new Intent(ReportNewActivity.this, UserDonationNewActivity.class);
                ReportNewActivity.this.startActivity(intent);
            }
        });
        // Listener do click na opção Reprodução
        this.findViewById(R.id.reproductionOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(ReportNewActivity.this, UserReproductionNewActivity.class);
                ReportNewActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up only closes this activity and returns to whatever started it; other items return
            // false for default handling.
            case android.R.id.home:
                // Simula um click no botão Voltar
                this.finish();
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
        // Sent on every onStart, so returning from a form counts as a new screen view.
        t.setScreenName(this.getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
}
