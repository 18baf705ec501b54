/*
 * Hosts the user's found-pet list and its edit screen, in one or two panes depending on the
 * inflated layout. onCreate checks for an account first: without one it shows AskUserAccountDialog
 * and adds no list, and with one it puts UserFoundListFragment into listContainer under the tag
 * held in FRAGMENT_LIST_TAG. onListItemClick opens UserFoundEditFragment for a chosen id, either
 * beside the list or in its place with a back-stack entry. The toolbar home button pops that entry
 * or finishes. reloadList finds the list by the same tag and restarts its loader.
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
import br.com.pellevik.app.fragment.UserFoundEditFragment;
import br.com.pellevik.app.fragment.UserFoundListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserFoundActivity extends AppCompatActivity {

	/**
	 * Used both when adding the list and in reloadList; if the two disagree, findFragmentByTag
	 * returns null.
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
			final UserFoundListFragment fragment = new UserFoundListFragment();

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

				// In this class only onListItemClick adds back-stack entries, in single-pane mode,
				// so home goes back to the list there and otherwise leaves the activity.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				} else {
					finish();
				}

				result = true;

				break;
			}

			default: {
				// False leaves unhandled items to other handlers.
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
		// The class name serves as the screen name, and a hit goes out on every onStart, so each
		// return to the foreground counts as a view.
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void onListItemClick(final long id) {
		final Bundle args = new Bundle();
		// The id is passed in the fragment arguments so that the edit fragment still has it after
		// recreation.
		args.putLong("id", id);

		final UserFoundEditFragment fragment = new UserFoundEditFragment();
		fragment.setArguments(args);

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// Without contentContainer the layout is single-pane, so the editor takes the list's place
		// and the back-stack entry lets back or home bring the list back. With two panes the
		// editor sits beside the list and each click replaces the previous editor.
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
		final UserFoundListFragment f = (UserFoundListFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_LIST_TAG);

		// Restarting the loader makes the list query its data again instead of reusing the loaded
		// result.
		f.restartLoader();
	}
}
