/*
 * Hosts the user's reproduction list and its edit screen. onCreate needs an account: without one
 * it only shows AskUserAccountDialog, and with one it adds UserReproductionListFragment to
 * listContainer under FRAGMENT_LIST_TAG. onListItemClick opens UserReproductionEditFragment for
 * the clicked id, either in the detail pane or in place of the list with a back-stack entry,
 * depending on the layout. The home button unwinds that entry or finishes, and reloadList uses the
 * tag to find the list and restart its loader.
 */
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
import br.com.pellevik.app.fragment.UserReproductionEditFragment;
import br.com.pellevik.app.fragment.UserReproductionListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserReproductionActivity extends AppCompatActivity {

	/**
	 * Must be the same for the add and for the lookup in reloadList, or findFragmentByTag returns
	 * null there.
	 */
	private static final String FRAGMENT_LIST_TAG = "list";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_content_list_detail);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (UserAccountUtils.getAccount(this) == null) {
			final AskUserAccountDialog dialog = new AskUserAccountDialog();
			// After recreation the fragment manager restores the dialog itself.
			if (savedInstanceState == null) {
				dialog.show(getSupportFragmentManager(), "account");
			}
		} else if (savedInstanceState == null) {
			final UserReproductionListFragment fragment = new UserReproductionListFragment();

			// include fragment
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.listContainer, fragment, FRAGMENT_LIST_TAG);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

			case android.R.id.home: {
				final FragmentManager fm = getSupportFragmentManager();

				// Only onListItemClick in single-pane mode adds entries here, so home steps back
				// from the editor to the list, or else closes the activity.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				} else {
					finish();
				}

				result = true;

				break;
			}

			default: {
				// Unhandled items return false so the framework can offer them to other handlers.
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		final Tracker t = ((PelleVikApplication) getApplication())
				.getTracker();
		// Sent on each onStart with the class name as the screen, so every return to this screen
		// counts again.
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void onListItemClick(final long id) {
		final Bundle args = new Bundle();
		// Carried in the fragment arguments under "id" so it survives recreation of the edit
		// fragment.
		args.putLong("id", id);

		final UserReproductionEditFragment fragment = new UserReproductionEditFragment();
		fragment.setArguments(args);

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// No contentContainer means a single pane: the editor replaces the list and a back-stack
		// entry lets back or home restore it. With two panes the editor fills contentContainer,
		// and a new click replaces it without a back-stack entry.
		if (findViewById(R.id.contentContainer) == null) {
			ft.replace(R.id.listContainer, fragment);
			ft.addToBackStack(null);
		} else {
			ft.replace(R.id.contentContainer, fragment);
		}

		ft.commit();
	}

	public void reloadList() {
		// get list fragment
		final UserReproductionListFragment f = (UserReproductionListFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_LIST_TAG);

		// Restarting the loader discards the loaded result and queries the list again.
		f.restartLoader();
	}
}
