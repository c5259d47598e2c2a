package com.meldador.cache;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the disk cache: logging, connection reuse and copying a stream.
 */
public class CacheUtils {

	private static final String TAG = "CacheUtils";

	public static void Debug(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Before Froyo, reusing a kept-alive HttpURLConnection could corrupt later responses, so
	 * keep-alive is turned off there. Later releases are left as they are.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Copies everything from in to out. Neither stream is closed; the caller closes them.
	 */
	public static void CopyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}
}
