/*
 * Extends the platform ScrollView so that a single listener, once set, hears every scroll change.
 */
package br.com.pellevik.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollView that tells its listener each time it scrolls.
 */
public class ScrollView extends android.widget.ScrollView {

	/**
	 * At most one listener. Setting a new one replaces the old, and null turns reporting off.
	 */
	private OnScrollViewListener listener;

	public ScrollView(Context context) {
		super(context);
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// l and t are the new horizontal and vertical scroll offsets, oldl and oldt the
			// previous ones.
			listener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollViewListener {
		void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt);
	}
}
