/*
 * Hosts the user's lost-pet list and its edit screen. Without an account, onCreate shows
 * AskUserAccountDialog and places no list. With an account, UserLostListFragment goes into
 * listContainer, tagged with FRAGMENT_LIST_TAG. onListItemClick shows UserLostEditFragment for an
 * id, next to the list in two-pane layouts or over it with a back-stack entry in single-pane ones.
 * Home pops that entry or ends the activity, and reloadList looks the list up by tag to restart
 * its loader.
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
import br.com.pellevik.app.fragment.UserLostEditFragment;
import br.com.pellevik.app.fragment.UserLostListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserLostActivity extends AppCompatActivity {

	/**
	 * Shared by the add in onCreate and the lookup in reloadList; they must stay equal or the
	 * lookup finds nothing.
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
			final UserLostListFragment fragment = new UserLostListFragment();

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

				// Back-stack entries come from onListItemClick in single-pane mode, so home first
				// returns to the list and otherwise finishes.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				} else {
					finish();
				}

				result = true;

				break;
			}

			default: {
				// Returning false leaves other items to other handlers.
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
		// Runs on every onStart under the class name, so each time the screen comes back into view
		// a new view is recorded.
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void onListItemClick(final long id) {
		final Bundle args = new Bundle();
		// Put in the arguments so the edit fragment can read the id again after recreation.
		args.putLong("id", id);

		final UserLostEditFragment fragment = new UserLostEditFragment();
		fragment.setArguments(args);

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// A missing contentContainer marks the single-pane layout, where the editor replaces the
		// list and the back-stack entry brings the list back. In the two-pane layout the editor
		// fills the detail pane, and each click replaces the one shown before.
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
		final UserLostListFragment f = (UserLostListFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_LIST_TAG);

		// Makes the list fetch its data again instead of keeping the current result.
		f.restartLoader();
	}
}
