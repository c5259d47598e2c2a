/*
 * Loads images from URLs off the main thread and applies them to ImageViews, either as the image
 * or as a background drawable. Each load method hands the URL to loadDrawable, which downloads on
 * a five-thread pool and posts the bitmap back through the Handler to a callback that applies
 * non-null results. One shared instance lives in a static field.
 */
package com.meldador.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

	private static AsyncImageLoader imageLoader;
	private ImageMemoryCache mImageMemoryCache = null;

	private AsyncImageLoader() {
		mImageMemoryCache = ImageMemoryCache.getInstance();
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static AsyncImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new AsyncImageLoader();
		}
		imageLoader.clearMem();
		return imageLoader;
	}

	public void loadPortrait(Context _context, final ImageView mPortraitIv, String strImagUrl) {
		Bitmap mPortraitBp = loadDrawable(strImagUrl, new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if(imageBitmap != null){
					mPortraitIv.setImageBitmap(imageBitmap);
				}
			}
		});
		//缓存中有图片的情况对图片的设置
		if (mPortraitBp != null){ 
			mPortraitIv.setImageBitmap(mPortraitBp);
		}
	}

	public void loadBackground(final ImageView mPortraitIv, String strImagUrl) {
		Bitmap mPortraitBp = loadDrawable(strImagUrl, new ImageCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if(imageBitmap != null){
					BitmapDrawable bd = new BitmapDrawable(imageBitmap);
					mPortraitIv.setBackgroundDrawable(bd);
				}
			}
		});
		if (mPortraitBp != null)
		{
			BitmapDrawable bd = new BitmapDrawable(mPortraitBp);
			mPortraitIv.setBackgroundDrawable(bd);
		}
		System.gc();
	}
	
	public void loadImage(final ImageView mPortraitIv, String strImagUrl) {
		Bitmap mPortraitBp = loadDrawable(strImagUrl, new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if(imageBitmap != null){
					mPortraitIv.setImageBitmap(imageBitmap);
				}
			}
		});
		if (mPortraitBp != null)
		{
			mPortraitIv.setImageBitmap(mPortraitBp);
		}
		System.gc();
	}
	
	public void clearMem(){
	}
	// Asynchronous image loading on a fixed pool of five worker threads
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * A Handler made with no arguments binds to the looper of the thread that constructs the
	 * loader, so callbacks and view updates run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Returns at once with null; the bitmap reaches the caller only through
	 * imageCallback.imageLoaded, posted via handler.
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		executorService.submit(new Runnable() {
			public void run() {
				// Runs on a pool thread; a null bitmap is still posted, and each callback skips
				// null so the view keeps its old image.
				final Bitmap bitMap = ImageUtil.getUrlBitMap(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(bitMap, imageUrl);
					}
				});
				
			}
		});
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

}
