package br.com.pellevik.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import br.com.pellevik.content.UserProfileFacade;

/**
 * Loads the device owner's profile. Any error, such as a missing permission, ends in a null
 * result.
 */
public class UserProfileLoader extends AsyncTaskLoader<UserProfileFacade.UserProfile> {

	private UserProfileFacade.UserProfile data;

	public UserProfileLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(UserProfileFacade.UserProfile data) {
		this.data = data;
		if (isReset()) {
			this.data = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public UserProfileFacade.UserProfile loadInBackground() {
		try {
			return UserProfileFacade.get(getContext());
		} catch (Exception e) {
			Log.e("PelleVik", "Error loading user profile.", e);
		}
		return null;
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// The cache goes with the reset, so a later start loads afresh.
		data = null;
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}

		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
