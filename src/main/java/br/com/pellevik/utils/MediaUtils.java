package br.com.pellevik.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers for the pictures taken with the camera or picked from the gallery.
 */
public class MediaUtils {

	/**
	 * Never returns null. A Uri that does not resolve to a local path gives a file that does not
	 * exist.
	 */
	public static File getImageFile(Context context, Uri uri) {
		String path = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri, projection, null, null, null);
				if (c != null && c.moveToFirst()) {
					path = c.getString(0);
				}
			} catch (Exception e) {
				// Not a media Uri
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return new File(path == null ? "" : path);
	}

	/**
	 * Decodes the file scaled down by a power of two so that it still covers reqWidth x
	 * reqHeight. Returns null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(file, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return decodeFile(file, options);
	}

	/**
	 * BitmapFactory.decodeFile over a stream of its own: under Robolectric on Java 17 the
	 * framework's closing of its stream fails (java.io is not opened to it). Null on failure.
	 */
	private static Bitmap decodeFile(File file, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
