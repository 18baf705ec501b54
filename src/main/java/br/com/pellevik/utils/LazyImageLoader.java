package br.com.pellevik.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Cache de Imagens Assíncrono. Cuida de threads e memoria.
 */
public class LazyImageLoader {

	private static LazyImageLoader me;
	
	private static final HttpParams httpParams = new BasicHttpParams();
	static {
		// The 10 s connect and read timeouts bound how long one download can hold the single
		// loader thread, which serves the queue one task at a time.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		httpParams.setParameter("http.useragent", System.getProperty("http.agent"));
	}
	private SoftHashMap< String , Bitmap > cache = new SoftHashMap< String , Bitmap >();
	private PhotosQueue photosQueue = new PhotosQueue();
	private PhotosLoader photoLoaderThread= new PhotosLoader();
	private File cacheDir;
	private BitmapFactory.Options opts = new BitmapFactory.Options();

	private LazyImageLoader(Context ctx){		
		// Make background thread low priority, to avoid affecting UI performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		cacheDir = ctx.getCacheDir();
		// A sample size of 1 decodes images at full resolution.
		opts.inSampleSize = 1;
	}

	/**
	 * Para prevenir multiplas threads por causa da mudança de handlers
	 */
	public static LazyImageLoader getInstance(Context ctx){
		if(me == null)
			me = new LazyImageLoader(ctx);
		return me;
	}

	public void clearCache(){
		cache.clear();
		for(File f : cacheDir.listFiles())
			f.delete();
	}	

	/** 
	 * Coloca uma imagem em um ImageView de maneira assíncrona. Se a imagem está no cache,
	 * coloca imediatamente; senão, enfileira para uma thread conseguir a imagem.
	 */
	public void displayImage(String URL, ImageView imageView){		
		Bitmap bitmap = cache.get(URL);
		// The tag is set to the URL before loading, so the loader thread can tell whether this
		// view was later bound to another URL.
		imageView.setTag(URL);
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
		else if(imageView != null)
			queuePhoto(URL, imageView);
	}

	/**
	 * Apaga uma imagem do cache
	 */
	public void removeImage(String url){
		cache.remove(url);
		String filename=String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		f.delete();
	}

	/**
	 * Interrompe a thread de download e descarta a instância
	 */
	public void stopThread(){
		if(photoLoaderThread != null) {
			photoLoaderThread.interrupt();
		}
		// Clearing the instance lets getInstance build a new loader, since an interrupted thread
		// cannot be started again.
		me = null;
	}

	private Bitmap getBitmap(String url){

		// Disk cache files are named by the URL's hashCode, the same scheme removeImage uses.
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		// Is the bitmap in our disk cache?
		Bitmap bitmap = null; 
		// A disk hit skips the network. A file that fails to decode is downloaded again over
		// itself.
		if(f.exists()){
			bitmap = decodeFile(f);
			if(bitmap != null)
				return bitmap;
		}		

		// Download the image into the disk cache
		try {
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);

			final InputStream imageIn = response.getEntity().getContent();
			final OutputStream imageOut = new FileOutputStream(f);
			final byte[] bytes = new byte[2048];
			int read;
			while ((read = imageIn.read(bytes)) > 0) {
				imageOut.write(bytes, 0, read);
			}
			imageOut.close();
			imageIn.close();

			bitmap = decodeFile(f);			
		} catch (IOException e) {}
		return bitmap;
	}

	private void queuePhoto(String url, ImageView imageView)	{    
		// This ImageView might have been used for other images, so we clear 
		// the queue of old tasks before starting.
		photosQueue.clean(imageView);
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		// Offer and notifyAll use the same lock the loader waits on, so a waiting loader wakes for
		// the new task.
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.offer(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// Start thread if it's not started yet
		if(photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private Bitmap decodeFile(File f){

		Bitmap b = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
		} catch (IOException e) {}
		return b;
	}

	/**
	 * Objeto de foto; ao rodar na thread de UI, coloca o bitmap no imageView
	 */
	private class PhotoToLoad implements Runnable {
		public Bitmap bitmap;
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
		}

		@Override
		public void run() {
			// A null bitmap from a failed download leaves the view's current image unchanged.
			if(bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Lida com a queue usando o bitmap
	 */
	private class PhotosQueue {
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
		public void clean(ImageView view){

			synchronized(LazyImageLoader.this.photosQueue.photosToLoad){

				// The index advances only when nothing was removed, because remove() shifts later
				// entries down.
				for(int i = 0 ;i < photosToLoad.size(); ){					
					if(photosToLoad.get(i).imageView == view)
						photosToLoad.remove(i);
					else ++i;					
				}
			}
		}
	}

	/**
	 * Thread de download 
	 */
	private class PhotosLoader extends Thread {


		@Override
		public void run() {
			try {
				while(!this.isInterrupted()){
					// The queue is checked under the lock it is offered and notified under, so no
					// notification comes between the check and the wait.
					synchronized(photosQueue.photosToLoad){
						if(photosQueue.photosToLoad.size()<1)
							// An interrupt during wait throws InterruptedException, which ends the
							// loop and the thread.
							photosQueue.photosToLoad.wait();
					}
					if(photosQueue.photosToLoad.size()>0)
					{
						PhotoToLoad photoToLoad;
						synchronized(photosQueue.photosToLoad){
							photoToLoad=photosQueue.photosToLoad.poll();
						}
						// clean may have taken the task seen above before the poll.
						if(photoToLoad == null)
							continue;
						// An earlier task may already have loaded the same URL, so the memory
						// cache is checked again.
						Bitmap b = cache.get(photoToLoad.url);

						if(b == null){
							b = getBitmap(photoToLoad.url);
							cache.put(photoToLoad.url, b);							
						}

						Object tag = photoToLoad.imageView.getTag();

						// Only if is the same tag.
						if(tag != null && tag.equals(photoToLoad.url))
						{

							photoToLoad.bitmap = b;
							// The view's context must be an Activity. The bitmap is handed to the
							// UI thread because views may only be changed there.
							Activity a=(Activity)photoToLoad.imageView.getContext();
							a.runOnUiThread(photoToLoad);
						}
					}				

				}
			} catch (InterruptedException e) {}
		}
	}
}
