package com.meldador.cache;

import android.content.Context;

import com.meldador.tools.MD5Generator;

import java.io.File;

/**
 * A folder of downloaded files, one per URL. A file's name is the MD5 of its URL, so the same URL
 * always maps to the same file and any URL gives a valid file name. Nothing is evicted: the size
 * given to openCache is not enforced.
 */
public class DiskLruCache {

	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	/**
	 * Opens the cache on the folder, creating the folder when it is missing.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir);
	}

	/**
	 * The folder uniqueName under the app's cache directory.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * The path of the file that holds (or will hold) the URL's download.
	 */
	public String createFilePath(String key) {
		return new File(mCacheDir, MD5Generator.getMD5(key)).getAbsolutePath();
	}

	/**
	 * True when the URL's file is already in the folder.
	 */
	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}

	/**
	 * The path createFilePath gives for the URL in the "http" cache that CacheFetch downloads to.
	 */
	public static String getfilePath(Context context, String key) {
		return new DiskLruCache(getDiskCacheDir(context, "http")).createFilePath(key);
	}
}
