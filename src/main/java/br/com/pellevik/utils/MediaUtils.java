package br.com.pellevik.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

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
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
