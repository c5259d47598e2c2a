/*
 * Turns each IDataCenter call into one HTTP POST: the proxy reads the method's @Url for the path
 * and each parameter's @ProtcolParam for the field name, builds the body in memory, sends it and
 * reports the outcome to the event passed first. The call blocks the calling thread until the
 * reply or a timeout.
 */
package com.meldador.datacenter;

import android.graphics.Bitmap;

import com.meldador.datacenter.annotation.ProtcolParam;
import com.meldador.datacenter.annotation.Url;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 网络请求：getDataCenter() 返回 IDataCenter 的代理，按方法的 @Url 和参数的 @ProtcolParam
 * 组成请求，在调用线程上同步发出，并把结果交给第一个参数 IDataCenterEvent。
 */
public class HttpManager
{
	/** 服务器地址，可用系统属性 meldador.server 指向别处 */
	public static final String SERVER_URL = System.getProperty("meldador.server", "http://127.0.0.1:18618");

	private static final String BOUNDARY = "----meldador-boundary";

	public enum HttpMethod
	{
		/** 表单提交 */
		POST,
		/** 带图片的 multipart 提交，Bitmap 参数作为 PNG 文件 */
		PICPOST
	}

	private static IDataCenter mDataCenter = null;

	public static IDataCenter getDataCenter()
	{
		if (mDataCenter == null)
		{
			// Built lazily on first call; every proxy made here behaves the same because it holds
			// no state of its own.
			mDataCenter = (IDataCenter) Proxy.newProxyInstance(IDataCenter.class.getClassLoader(), new Class[] { IDataCenter.class }, new InvocationHandler()
			{
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
				{
					request(method, args);
					// Every IDataCenter method returns void, so null is the only value to give
					// back.
					return null;
				}
			});
		}
		return mDataCenter;
	}

	private static void request(Method method, Object[] args)
	{
		// Argument layout every method keeps: event first, HttpMethod second, then the annotated
		// fields.
		IDataCenter.IDataCenterEvent event = (IDataCenter.IDataCenterEvent) args[0];
		HttpMethod httpMethod = (HttpMethod) args[1];
		Annotation[][] annotations = method.getParameterAnnotations();
		HttpURLConnection connection = null;
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 2; i < args.length; i++)
			{
				// Reads the first annotation of parameter i, so each field parameter needs
				// @ProtcolParam as its only or first annotation.
				String name = ((ProtcolParam) annotations[i][0]).value();
				if (httpMethod == HttpMethod.PICPOST)
				{
					writePart(body, name, args[i]);
				}
				else
				{
					if (body.size() > 0)
					{
						body.write('&');
					}
					// Example: app_key "k1" then name "a b" gives app_key=k1&name=a+b; ints go
					// through String.valueOf, so sex 1 sends "1".
					body.write((URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(args[i]), "UTF-8")).getBytes("UTF-8"));
				}
			}
			if (httpMethod == HttpMethod.PICPOST)
			{
				// Closing delimiter, which follows the last part's trailing CRLF.
				body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			}
			connection = (HttpURLConnection) new URL(SERVER_URL + method.getAnnotation(Url.class).url()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", httpMethod == HttpMethod.PICPOST ? "multipart/form-data; boundary=" + BOUNDARY : "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
			int status = connection.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream; read turns a null
			// stream into "".
			String result = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			// Only exactly 200 counts as success; any other status, such as 201 or 404, goes to
			// onDataRequestFail with that status as the code.
			if (status == HttpURLConnection.HTTP_OK)
			{
				event.onDataRequestSucc(result);
			}
			else
			{
				event.onDataRequestFail(status, result);
			}
		}
		catch (IOException e)
		{
			// -1 marks a request that never got a status, such as a timeout or refused connection;
			// the message is the exception text.
			event.onDataRequestFail(-1, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/** multipart 的一段：Bitmap 作为 PNG 文件，其余作为文本 */
	private static void writePart(ByteArrayOutputStream body, String name, Object value) throws IOException
	{
		body.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
		if (value instanceof Bitmap)
		{
			body.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, body);
		}
		else
		{
			body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value).getBytes("UTF-8"));
		}
		body.write("\r\n".getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
