// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: sends a form POST on a
// background thread (multipart/form-data when a file is added, else url-encoded) and answers on
// the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Every request goes to the server: nothing is cached. */
	public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
		return this;
	}

	/**
	 * The method argument is ignored and every request goes out as a form POST, unlike xUtils 2,
	 * which sends the request with the method it is given.
	 */
	public <T> void send(HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		// Each call starts a thread of its own, where xUtils 2 runs its requests on a shared
		// thread pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = post(url, params);
					mainHandler.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>((T) body));
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private static String post(String url, RequestParams params) throws IOException {
		boolean multipart = false;
		for (RequestParams.Field field : params.getFields()) {
			multipart |= field.value instanceof File;
		}
		String boundary = "----xutils" + System.nanoTime();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		for (RequestParams.Field field : params.getFields()) {
			if (!multipart) {
				if (form.size() > 0) {
					form.write('&');
				}
				form.write((URLEncoder.encode(field.name, "UTF-8") + "="
						+ URLEncoder.encode(field.value == null ? "" : (String) field.value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			} else if (field.value instanceof File) {
				File file = (File) field.value;
				form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.name
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + field.mimeType
						+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				form.write(Files.readAllBytes(file.toPath()));
				form.write("\r\n".getBytes(StandardCharsets.UTF_8));
			} else {
				form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.name
						+ "\"\r\n\r\n" + (field.value == null ? "" : field.value) + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		if (multipart) {
			form.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", multipart
					? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				form.writeTo(out);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				in.transferTo(reply);
				return reply.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}
}
