package br.com.pellevik.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new toast cancels the one still showing.
 */
public class ToastHelper {

	private static Toast toast;

	public static void show(Context context, int resId, int duration) {
		show(context, context.getText(resId), duration);
	}

	public static void show(Context context, CharSequence text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
