package br.com.pellevik.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity que exibe uma page de acordo com estado da conta do usuário.
 */
public class UserViewActivity extends AppCompatActivity {

	/**
	 * Construtor padrão.
	 */
	public UserViewActivity() {

	}

	// Activity
	// ===================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_content);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setFragmentContent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Se a requisição do resultado for de algum evento do
		// UserDisconnectedFragment
		if(requestCode == UserDisconnectedFragment.REQUEST_GOOGLE_PLUS && resultCode == RESULT_OK){
			// Chama UserDisconnectedFragment.onActivityResult
			FragmentManager fm = getSupportFragmentManager();
			// Only REQUEST_GOOGLE_PLUS with RESULT_OK is forwarded. The fragment in frameLayout is cast to
			// UserDisconnectedFragment, so it must be that fragment when this result arrives.
			Fragment fragment = fm.findFragmentById(R.id.frameLayout);
			((UserDisconnectedFragment)fragment).onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	// ===================================================

	/**
	 * Exibe Fragment usuário conectado ou desconectado de acordo com existência
	 * ou não da conta.
	 */
	public void setFragmentContent() {
		// Public so it can run again when the account state changes. The choice depends only on
		// whether UserAccountUtils finds an account.
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.frameLayout);
		FragmentTransaction fts = fm.beginTransaction();

		// Account existente
		if (UserAccountUtils.getAccount(this) != null) {
			// Adds into an empty frame and replaces otherwise, so frameLayout holds one fragment.
			// A fragment restored after recreation is replaced by a fresh one.
			if (fragment == null) {
				fts.add(R.id.frameLayout, new UserConnectedFragment());
			} else {
				fts.replace(R.id.frameLayout, new UserConnectedFragment());
			}
		}
		// Sem Account
		else {
			if (fragment == null) {
				fts.add(R.id.frameLayout, new UserDisconnectedFragment());
			} else {
				fts.replace(R.id.frameLayout, new UserDisconnectedFragment());
			}
		}
		// commit is asynchronous, so findFragmentById sees the new fragment only after the
		// transaction runs.
		fts.commit();
	}
}
