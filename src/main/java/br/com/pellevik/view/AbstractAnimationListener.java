package br.com.pellevik.view;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing, so subclasses override only what they need.
 */
public abstract class AbstractAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
