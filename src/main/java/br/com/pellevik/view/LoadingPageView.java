/*
 * Shows one of five prebuilt states inside a frame: an error with a retry icon, HTML help text, a
 * load-more prompt, a plain message, or an indeterminate spinner. prepare builds every state view
 * once at construction. Each show method clears the frame and adds just one of them, so at most
 * one state is a child at a time. The frame's own click handler checks that child to choose
 * between onTryAgain and onLoadMore on the listener set through the custom OnClickListener
 * interface.
 */
package br.com.pellevik.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.pellevik.R;

public class LoadingPageView extends FrameLayout {

	private View errorView;
	private View helpView;
	private OnClickListener listener;
	private View messageView;
	private View moreView;
	private View progressView;
	
    public LoadingPageView(Context context) {
        super(context);
        prepare();
    }

    public LoadingPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    /**
     * Leaves the frame empty, so getChildAt(0) yields no state and clicks do nothing until another
     * show method runs.
     */
    public void gone() {
    	removeAllViews();	
    }
    
    /**
     * The platform listener slot holds the dispatcher installed in prepare, so any outside attempt
     * to replace it throws; callers register through the interface overload below instead.
     */
    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
    	throw new IllegalAccessError("You can not invoke this method.");
    }

    public void setOnClickListener(OnClickListener listener) {
    	this.listener = listener;
    }
    
    public void showError(CharSequence text) {
    	removeAllViews();
    	((TextView) errorView).setText(text);
    	addView(errorView);
    }

    /**
     * The string resource is parsed as HTML, so markup inside it renders as styled text.
     */
    public void showHelp(int textId) {
    	removeAllViews();
    	Spanned spanned = Html.fromHtml(getContext().getString(textId));
    	((TextView) helpView).setText(spanned);
    	addView(helpView);
    }
    
    public void showLoadMore() {
    	removeAllViews();
    	addView(moreView);
    }
    
    public void showMessage(int textId) {
    	removeAllViews();
    	((TextView) messageView).setText(textId);
    	addView(messageView);
    }
    
    public void showProgress() {
    	removeAllViews();
    	addView(progressView);
    }
    
    private void prepare() {
    	Context context = getContext();
    	
    	Resources res = getResources();
    	DisplayMetrics metrics = res.getDisplayMetrics();
    	// Five density-independent pixels converted to device pixels for the error view's side
    	// padding; at a density of 2.0 this gives 10 pixels.
    	int padding = (int) TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
    	
    	// Error, message, load-more and progress states share this 70 dp row height, so the area
    	// keeps its size when switching among them; the help view gets no fixed params.
    	int height = (int) TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
    	LayoutParams commonParams = new LayoutParams(
    			LayoutParams.WRAP_CONTENT, height, Gravity.CENTER);
    	Drawable refreshIcon = res.getDrawable(R.drawable.ic_refresh_black_24dp);
    	// setCompoundDrawables draws nothing unless bounds are already set, so they are taken from
    	// the intrinsic size here; the same drawable object serves both the error and load-more
    	// views.
    	refreshIcon.setBounds(0, 0, refreshIcon.getIntrinsicWidth(),
    			refreshIcon.getIntrinsicHeight());
    	
    	TextView textView = new TextView(context);
    	textView.setCompoundDrawables(refreshIcon, null, null, null);
    	textView.setGravity(Gravity.CENTER_VERTICAL);
    	textView.setLayoutParams(commonParams);
    	textView.setPadding(padding, 0, padding, 0);
    	textView.setTextAppearance(context, R.style.TextLoading);
    	errorView = textView;

    	padding = (int) TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

    	textView = new TextView(context);
    	textView.setGravity(Gravity.CENTER_VERTICAL);
    	textView.setPadding(padding, padding, padding, padding);
    	textView.setTextAppearance(context, R.style.TextListHelp);
    	helpView = textView;
    	
    	textView = new TextView(context);
    	textView.setGravity(Gravity.CENTER);
    	textView.setLayoutParams(commonParams);
    	textView.setTextAppearance(context, R.style.TextLoading);
    	messageView = textView;
    	
    	textView = new TextView(context);
    	textView.setCompoundDrawables(refreshIcon, null, null, null);
    	textView.setGravity(Gravity.CENTER);
    	textView.setLayoutParams(commonParams);
    	textView.setText(R.string.Load_more);
    	textView.setTextAppearance(context, R.style.TextLoading);
    	moreView = textView;

    	// The spinner is centered inside a frame of the shared row height, so the progress state
    	// takes the same space as the text states.
    	FrameLayout frameLayout = new FrameLayout(context);
    	frameLayout.setLayoutParams(commonParams);
    	LayoutParams progressParams = new LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
    			Gravity.CENTER);
    	ProgressBar progressBar = new ProgressBar(context);
    	progressBar.setIndeterminate(true);
    	progressBar.setLayoutParams(progressParams);
    	frameLayout.addView(progressBar);
    	progressView = frameLayout;
    	
    	super.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Dispatch depends on the state showing: error retries and load-more loads.
					// Clicks on any other state, or with no state left after gone, are ignored.
					View view = getChildAt(0);
					if (errorView.equals(view)) {
						listener.onTryAgain();
					} else if (moreView.equals(view)) {
						listener.onLoadMore();
					}
				}
			}
		});
    }
    
    public interface OnClickListener {
    	
    	public void onLoadMore();
    	
    	public void onTryAgain();
    }
}
