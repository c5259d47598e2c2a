package com.meldador.tools;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Process-wide holder of decoded images, keyed by their address.
 */
public class ImageMemoryCache {

	private static ImageMemoryCache instance;
	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	private ImageMemoryCache() {
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static synchronized ImageMemoryCache getInstance() {
		if (instance == null) {
			instance = new ImageMemoryCache();
		}
		return instance;
	}

	/**
	 * Drops every image held.
	 */
	public synchronized void clear() {
		mCache.clear();
	}
}
