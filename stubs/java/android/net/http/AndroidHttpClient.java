/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: a DefaultHttpClient of
 * Apache httpclient, made by newInstance and closed by close(), as CacheFetch uses it.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient
{
	private AndroidHttpClient()
	{
	}

	public static AndroidHttpClient newInstance(String userAgent)
	{
		AndroidHttpClient client = new AndroidHttpClient();
		client.getParams().setParameter("http.useragent", userAgent);
		return client;
	}

	public void close()
	{
		getConnectionManager().shutdown();
	}
}
