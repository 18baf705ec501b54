/*
 * Pages through an array of picture URLs, giving each page a PictureFragment that downloads its
 * image in the background and shows it scaled. getItem packs width, height, position, the whole
 * URL array and the scale type into fragment arguments. onCreateView reads them back and starts a
 * LoadPictureTask. The task caches the downloaded bytes in the app cache directory, then decodes a
 * bitmap sampled to the requested size. Outside GalleryActivity, tapping a picture opens
 * GalleryActivity at that position with the full array.
 */
package br.com.pellevik.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import br.com.pellevik.R;
import br.com.pellevik.app.GalleryActivity;
import br.com.pellevik.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GalleryAdapter extends FragmentPagerAdapter {

	/**
	 * Shared by every download client: 10-second connect and read timeouts, and the platform's
	 * default HTTP user agent string.
	 */
	private static final HttpParams httpParams;
	static {
		httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
	    HttpConnectionParams.setSoTimeout(httpParams, 10000);
	    httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
	    		System.getProperty("http.agent"));
	}
	
	private int height;
	private String[] pictures;
	private ScaleType scaleType;
	private int width;
	
	public GalleryAdapter(FragmentManager fm, String[] pictures,
			ScaleType scaleType, int width, int height) {
		super(fm);
		this.pictures = pictures;
		this.scaleType = scaleType;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public int getCount() {
		return pictures.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		Bundle bundle = new Bundle();
		bundle.putInt(PictureFragment.ARG_WIDTH, width);
		bundle.putInt(PictureFragment.ARG_HEIGHT, height);
		bundle.putInt(PictureFragment.ARG_POSITION, position);
		// The whole array is passed so that a tap can open the gallery with every picture, not
		// just this page's.
		bundle.putStringArray(PictureFragment.ARG_PICTURES, pictures);
		bundle.putSerializable(PictureFragment.ARG_SCALE_TYPE, scaleType);
		
		PictureFragment fragment = new PictureFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	private static class LoadPictureTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;
		private File cacheDir;
		private int width;
		private int height;
		
		public LoadPictureTask(ImageView imageView, int width, int height) {
			this.imageView = imageView;
			this.cacheDir = imageView.getContext().getCacheDir();
			this.width = width;
			this.height = height;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			// The cache file is named after the decimal hash code of the URL, so a later request
			// for the same URL finds the bytes already on disk.
			String cache = String.valueOf(url.hashCode());
			File cacheFile = new File(cacheDir, cache);
			Bitmap bitmap = null;
			
			if (cacheFile.exists()) {
				bitmap = MediaUtils.decodeSampledBitmap(cacheFile, width, height);
				
				// A cached file that fails to decode falls through to a fresh download that
				// overwrites it.
				if (bitmap != null) {
			        return bitmap;
				}
			}
			
			try {
		        HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpClient.execute(request);
	            byte[] tmpBuf = new byte[2048];
	            InputStream in = response.getEntity().getContent();   
	            OutputStream out = new FileOutputStream(cacheFile);
				while (true) {
					int bytesRead = in.read(tmpBuf);
					// Any non-positive count, including -1 at end of stream, ends the copy.
					if (bytesRead <= 0) {
						break;
					}
					out.write(tmpBuf, 0, bytesRead);
				}
				out.close();
				in.close();
				
				bitmap = MediaUtils.decodeSampledBitmap(cacheFile, width, height);
				
			} catch (Exception e) {
			}

			// A failure anywhere in the download, before its decode runs, leaves bitmap null, and
			// onPostExecute then sets a null image.
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread after doInBackground, which is why the view is touched only
			// here.
			imageView.setImageBitmap(result);
		}
	}

	public static class PictureFragment extends Fragment {

		public static final String ARG_WIDTH = "width";
		public static final String ARG_HEIGHT = "height";
		public static final String ARG_POSITION = "position";
		public static final String ARG_PICTURES = "picture";
		public static final String ARG_SCALE_TYPE = "scaleType";
		
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = getArguments();
				int position = bundle.getInt(ARG_POSITION);
				String[] pictures = bundle.getStringArray(ARG_PICTURES);

				Intent intent = new Intent(v.getContext(),
						GalleryActivity.class);
				intent.putExtra("br.com.pellevik.pictures", pictures);
				intent.putExtra("br.com.pellevik.position", position);
				startActivity(intent);
			}
		};
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			int width = bundle.getInt(ARG_WIDTH);
			int height = bundle.getInt(ARG_HEIGHT);
			int position = bundle.getInt(ARG_POSITION);
			String[] pictures = bundle.getStringArray(ARG_PICTURES);
			String picture = pictures[position];
			ScaleType scaleType = (ScaleType) bundle.getSerializable(ARG_SCALE_TYPE);
			
			View layout = inflater.inflate(R.layout.image_loading, container, false);
			ImageView imageView = (ImageView) layout.findViewById(R.id.image);
			imageView.setScaleType(scaleType);
			// The view starts blank until the background task posts its bitmap.
			imageView.setImageBitmap(null);
			// Inside GalleryActivity itself pictures are not clickable, so the gallery never
			// launches another copy of itself from a page.
			if (!(getActivity() instanceof GalleryActivity)) {
				imageView.setOnClickListener(onClickListener);
			}
			
			// One task per created view; width and height bound the sampled decode size.
			new LoadPictureTask(imageView, width, height).execute(picture);
			
			return layout;
		}
	}
}
