package com.meldador.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image helpers: download and decode a remote picture, and scale a bitmap.
 */
public class ImageUtil {

	/**
	 * Downloads the picture at the address and decodes it. Returns null when the address is
	 * malformed, the download fails or the bytes are not an image.
	 */
	public static Bitmap getUrlBitMap(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns a new bitmap of the given width and height in pixels, stretched from the source.
	 */
	public static Bitmap scaleImage(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
}
