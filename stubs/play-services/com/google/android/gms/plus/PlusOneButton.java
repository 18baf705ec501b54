// Stand-in for Google Play services' PlusOneButton: a plain button that keeps its URL.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

	private String url;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	public void initialize(String url, int activityRequestCode) {
		this.url = url;
	}
}
