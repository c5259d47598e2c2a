/*
 * Static helpers that fetch images over HTTP. dowanLoadBitmap checks a disk cache in the "http"
 * cache directory: if the URL is already a key it returns the mapped file, otherwise it streams
 * the response into that file and returns it, or null on failure. dowanLocalBitmap decodes the
 * file whose path DiskLruCache derives from the URL. dowanLoadBitmap_inputStream downloads and
 * decodes a bitmap in memory, returning null on a non-200 status, a missing body or an I/O error.
 * The class keeps no state, and the cache is reopened on each call.
 */
package com.meldador.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CacheFetch {

	public static File dowanLoadBitmap(Context mContext, String urlString) {
		// The size limit 20971520 is 20 × 1024 × 1024 bytes, that is 20 MB.
		final DiskLruCache cache = DiskLruCache.openCache(mContext,
				DiskLruCache.getDiskCacheDir(mContext, "http"),
				20971520);
		System.out.println("cache.createFilePath(urlString) = "+cache.createFilePath(urlString));
		// The path is derived from the URL before the key check, so a hit and a fresh download
		// both return this same file.
		File cacheFile = new File(cache.createFilePath(urlString));
		if (cache.containsKey(urlString)) {
			CacheUtils.Debug(cacheFile.toString()
					+ "downloadBitmap - found in http cache - " + urlString);
		} else {
			CacheUtils.Debug("downloadBitmap - downloading - " + urlString);
			CacheUtils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			try {
				System.out.println("urlString = "+urlString);
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				final InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				out = new BufferedOutputStream(new FileOutputStream(cacheFile));
				CacheUtils.CopyStream(in, out);
			} catch (final MalformedURLException e) {
				e.printStackTrace();
				cacheFile = null;
			} catch (final IOException e) {
				e.printStackTrace();
				cacheFile = null;
			} finally {
				// Runs on success and on failure. An error while closing the output is only
				// logged, so the file is still returned.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						CacheUtils.Debug("Error in downloadBitmap - " + e);
					}
				}
			}
		}
		return cacheFile;
	
	}
	
	/**
	 * BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, so a
	 * cache miss yields null.
	 */
	public static Bitmap dowanLocalBitmap(Context mContext, String imageUrl){
		String pictureUrl = DiskLruCache.getfilePath(mContext, imageUrl);
		System.out.println("pictureUrl = "+pictureUrl);
		return BitmapFactory.decodeFile(pictureUrl);
	}
	
	public static Bitmap dowanLoadBitmap_inputStream(String imageUrl){
		HttpClient httpClient = AndroidHttpClient.newInstance("Android"); 
		final HttpParams httpParams = httpClient.getParams(); 
        // The connect timeout is 3000 ms; the next line sets a 3000-byte socket buffer, not a
        // timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000); 
        HttpConnectionParams.setSocketBufferSize(httpParams, 3000);
        HttpGet httpGet = null;
        try {
	        httpGet = new HttpGet(imageUrl);
	        final HttpResponse response = httpClient.execute(httpGet);
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        	final HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream inputStream = null;
	                try {
	                	inputStream = entity.getContent();
	                    // Returning from inside this try still runs the finally block, which
	                    // closes the stream and consumes the entity before the outer finally
	                    // closes the client.
	                    return BitmapFactory.decodeStream(inputStream);
	                } finally {
	                    if (inputStream != null) {
	                    	inputStream.close();
	                    }
	                    entity.consumeContent();
	                }
	            }
	        }
        } catch (ClientProtocolException e) {  
            // Aborting the request releases its connection before the client is closed.
            httpGet.abort();
            e.printStackTrace();
        } catch (IOException e) {  
        	httpGet.abort();  
        	e.printStackTrace();
        } finally { 
        	((AndroidHttpClient) httpClient).close();
        }  
        // Reached on a non-200 status, a null entity or a caught exception.
        return null;
	}
}
