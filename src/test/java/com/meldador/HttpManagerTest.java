/*
 * Checks the data centre's wire format by listening on the loopback port named in
 * HttpManager.SERVER_URL with the JDK HttpServer. Each request it handles records the path,
 * Content-Type and raw body into fields, then answers with a fixed JSON body and the status held
 * in status. The callback appends a "succ" or "fail" line to events, and tests compare that whole
 * string. A test calls record() before a request that should reach the server, and stop() frees
 * the port after each test.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data centre's requests, read by a recording server on the setting's port. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
	/**
	 * Stays null until record() runs, which is why stop() checks it first.
	 */
	private HttpServer recorder;
	private String path;
	private String contentType;
	private byte[] body;
	/**
	 * Read only when a request is handled, so a test sets it before the request it affects.
	 */
	private int status = 200;
	private final StringBuilder events = new StringBuilder();

	/**
	 * Each callback writes its outcome plus either the body or the error code. An exact string
	 * match therefore shows exactly one callback per request.
	 */
	private final IDataCenter.IDataCenterEvent event = new IDataCenter.IDataCenterEvent() {
		@Override
		public void onDataRequestSucc(String jsonStr) {
			events.append("succ ").append(jsonStr);
		}

		@Override
		public void onDataRequestFail(int errorCode, String jsonStr) {
			events.append("fail ").append(errorCode);
		}
	};

	private void record() throws Exception {
		// The port comes from the URL, so SERVER_URL must name it explicitly. URI.getPort returns
		// -1 otherwise, and the socket address rejects -1. A backlog of 0 means the system
		// default.
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(HttpManager.SERVER_URL).getPort()), 0);
		recorder.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			// Reads the request body one byte at a time until end of stream, so nothing the client
			// sent is dropped.
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			body = out.toByteArray();
			byte[] answer = "{\"code\":200}".getBytes("UTF-8");
			// The exact content length is given before the body is written, and closing the
			// exchange ends the response.
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		recorder.start();
	}

	@After
	public void stop() {
		if (recorder != null) {
			recorder.stop(0);
		}
	}

	@Test
	public void postSendsAnnotatedFieldsToTheMethodsUrl() throws Exception {
		record();
		// After the method come the token, aid, page, type and limit, in the same order the body's
		// fields must show.
		HttpManager.getDataCenter().getDKComment(event, HttpManager.HttpMethod.POST, "tok 1", 31011, 2, 1, 4);
		assertEquals("/api/getDKComment", path);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		// The body is URL-decoded before comparing, so the space in "tok 1" must be sent encoded
		// and come back as a space.
		assertEquals("access_token=tok 1&aid=31011&page=2&type=1&limit=4", URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
		assertEquals("succ {\"code\":200}", events.toString());
	}

	@Test
	public void picpostSendsTheBitmapAsPngPart() throws Exception {
		record();
		// A plain 70x70 red bitmap gives a real image to encode as the PNG part.
		Bitmap avatar = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(Color.RED);
		HttpManager.getDataCenter().getUserEdit(event, HttpManager.HttpMethod.PICPOST, "tok", "13800000000", "nick", 2, 1, avatar);
		assertEquals("/api/getUserEdit", path);
		// Skips the 9 characters of "boundary=" and keeps the rest of the header as the boundary.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		// ISO-8859-1 maps each byte to exactly one char, so the binary PNG bytes survive as text
		// and can be searched.
		String text = new String(body, "ISO-8859-1");
		assertTrue(text.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"phone\"\r\n\r\n13800000000\r\n"));
		assertTrue(text.contains("name=\"sex\"\r\n\r\n2\r\n"));
		// The PNG signature starts with byte 0x89 followed by "PNG", and it must directly follow
		// the file part's headers.
		int png = text.indexOf("name=\"u_img\"; filename=\"u_img.png\"\r\nContent-Type: image/png\r\n\r\n\u0089PNG");
		assertTrue(png > 0);
		// The multipart body must end with the closing delimiter, i.e. the boundary followed by
		// two dashes.
		assertTrue(text.endsWith("--" + boundary + "--\r\n"));
	}

	@Test
	public void unreachableServerOrErrorStatusEndsInFail() throws Exception {
		// Nothing is listening yet, so the failed connection is expected to report error code -1.
		HttpManager.getDataCenter().getAdv(event, HttpManager.HttpMethod.POST, "");
		assertEquals("fail -1", events.toString());
		status = 500;
		record();
		// Clears the first outcome so that only the 500 answer's callback is compared.
		events.setLength(0);
		HttpManager.getDataCenter().getAdv(event, HttpManager.HttpMethod.POST, "");
		assertEquals("fail 500", events.toString());
	}
}
