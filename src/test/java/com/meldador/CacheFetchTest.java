/*
 * Checks the two paths CacheFetch offers for remote images. dowanLoadBitmap stores a download as a
 * file under the cache directory, dowanLocalBitmap decodes that file, and
 * dowanLoadBitmap_inputStream fetches and decodes without any cache. Stopping the base class's
 * server mid-test proves what the cache serves with no network.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldador.cache.CacheFetch;
import com.meldador.datacenter.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** CacheFetch downloads into the disk cache, reuses it, decodes it, and fetches directly. */
public class CacheFetchTest extends ServerTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void downloadsIntoCacheThenHitsWithoutServer() {
		String url = HttpManager.SERVER_URL + "/img/adv1.png";
		File file = CacheFetch.dowanLoadBitmap(context, url);
		assertEquals(new File(context.getCacheDir(), "http"), file.getParentFile());
		// 0x89 is the first byte of the PNG signature, so the file holds the image bytes as
		// served.
		assertEquals(0x89, readFirstByte(file));

		server.stop();
		// With the server stopped, getting back the same File shows the second call is answered
		// from the cache.
		assertEquals(file, CacheFetch.dowanLoadBitmap(context, url));
		Bitmap bitmap = CacheFetch.dowanLocalBitmap(context, url);
		assertEquals(64, bitmap.getWidth());
		assertEquals(64, bitmap.getHeight());
	}

	@Test
	public void failedDownloadAnswersNullAndCachesNothing() {
		assertNull(CacheFetch.dowanLoadBitmap(context, "no-scheme/adv1.png"));
		String missing = HttpManager.SERVER_URL + "/nothing/adv1.png";
		assertNull(CacheFetch.dowanLoadBitmap(context, missing));
		// The http folder must exist and be empty, so failed downloads leave no partial file.
		assertEquals(0, new File(context.getCacheDir(), "http").list().length);
	}

	@Test
	public void fetchesAndDecodesDirectly() {
		Bitmap bitmap = CacheFetch.dowanLoadBitmap_inputStream(HttpManager.SERVER_URL + "/img/adv2.png");
		assertEquals(64, bitmap.getWidth());
		assertEquals(64, bitmap.getHeight());
	}

	@Test
	public void directFetchAnswersNullOnNon200OrNoServer() {
		assertNull(CacheFetch.dowanLoadBitmap_inputStream(HttpManager.SERVER_URL + "/nothing/adv2.png"));
		server.stop();
		assertNull(CacheFetch.dowanLoadBitmap_inputStream(HttpManager.SERVER_URL + "/img/adv2.png"));
	}

	private static int readFirstByte(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			// read() returns -1 for an empty file, which fails the 0x89 check; an IOException is
			// turned into an AssertionError so callers need no throws clause.
			return in.read();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
