/*
 * Detects a quick downward drag that begins with the list scrolled to its top and reports it to a
 * registered listener, while still passing every event on to ListView for normal scrolling. A down
 * event records the time, the position and whether the first item is visible. Move events move the
 * start point whenever the finger goes back up. The up event fires onListSwipe when the net drop
 * beats a screen-height fraction within 500 milliseconds.
 */
package br.com.pellevik.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ListView;

import br.com.pellevik.R;

public class ListSwipeView extends ListView {

	private static final int INTERVAL = 500;
	
	private float lastY;
	private OnSwipeListener listener;
	private long startMillis;
	private float startY;
	
	private boolean stateRefreshEnabed;
	/**
	 * Minimum downward travel in pixels, set once in init; for example a divisor of 4 on a
	 * 1920-pixel-tall screen gives 480.
	 */
	private int threshold;
	
	public ListSwipeView(Context context) {
        super(context);
        init();
    }

    public ListSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	@SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (listener != null) {
    		float y = ev.getY();
    		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stateRefreshEnabed = (getFirstVisiblePosition() == 0);
				startMillis = System.currentTimeMillis();
				startY = y;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// An upward move resets the anchor, so only the final downward stretch counts
				// toward the threshold.
				if (lastY > y) {
					startY = y;
				}
				lastY = y;
				break;
				
			case MotionEvent.ACTION_UP:
				if (stateRefreshEnabed && (y - startY) > threshold &&
						(System.currentTimeMillis() - startMillis) <= INTERVAL) {
					listener.onListSwipe();
				}
				break;
			}
    	}
        return super.onTouchEvent(ev);
    }
    
    public void setOnSwipeListener(OnSwipeListener listener) {
    	this.listener = listener;
    }
    
    private void init() {
    	Resources res = getResources();
    	int thresholdDivisor = res.getInteger(R.integer.list_swipe_threshold_divisor);
    	DisplayMetrics metrics = res.getDisplayMetrics();
    	threshold = metrics.heightPixels / thresholdDivisor;
    }
    
	public interface OnSwipeListener {
		
		public void onListSwipe();
	}
}
