package de.velbefen.android.generic.tasks;

import de.velbefen.android.generic.cache.Cache;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP request as an {@link AbstractAsyncTask}. Order in the background:
 * extendedPreDoInBackground(url), then (unless a valid cached copy exists) open connection,
 * extendedPreConnect, connect, extendedPostConnect, extendedHandleResult, read the body, and
 * finally extendedPostDoInBackground(body) turns the body into the result.
 * <p>
 * A response other than 2xx or 304 fails the task with the error body in {@link FailHolder#response}.
 * When the connection fails, a cached copy (even an expired one) is used if the configuration has
 * a cache; otherwise the task fails.
 *
 * @param <RESULT> the result handed to {@link #onSuccess(Object)}
 */
public abstract class AbstractHttpAsyncTask<RESULT> extends AbstractAsyncTask<RESULT> {

	protected String url;

	private final HttpAsyncTaskConfiguration configuration;
	private String requestMethod = "GET";
	private Map<String, String> postParams;

	/**
	 * Outcome of the last doConnection call.
	 */
	private FailHolder connectionFail;
	private boolean connectionProblem;
	private long responseExpiration;

	public AbstractHttpAsyncTask() {
		this(null, null);
	}

	public AbstractHttpAsyncTask(String url) {
		this(url, null);
	}

	public AbstractHttpAsyncTask(String url, HttpAsyncTaskConfiguration configuration) {
		this.url = url;
		this.configuration = configuration;
	}

	public AbstractHttpAsyncTask<RESULT> setUrl(String url) {
		this.url = url;
		return this;
	}

	public AbstractHttpAsyncTask<RESULT> setRequestMethod(String method) {
		this.requestMethod = method;
		return this;
	}

	/**
	 * Switches the task's own request to POST with the params as form body.
	 */
	public AbstractHttpAsyncTask<RESULT> setPostRequestMethod(Map<String, String> params) {
		this.postParams = params;
		return this;
	}

	@Override
	protected RESULT extendedDoInBackground() {
		extendedPreDoInBackground(url);

		// only GET responses are cached
		Cache cache = configuration != null && postParams == null && "GET".equals(requestMethod) ? configuration.getCache() : null;
		byte[] response = cache != null ? cache.load(url, false) : null;

		if (response == null) {
			response = connect(url, postParams);

			if (connectionFail != null) {
				byte[] cached = connectionProblem && cache != null ? cache.load(url, true) : null;
				if (cached == null) {
					failed = connectionFail;
					if (connectionProblem) {
						onConnectionProblemWithoutViableContent(failed);
					}
					return null;
				}
				Log.debug("HttpAsyncTask - connection problem, cached copy used, url: " + url);
				onConnectionProblemWithCacheFallback();
				response = cached;
			} else if (cache != null && response != null) {
				cache.save(url, response, configuration.getValidUntil(responseExpiration));
			}
		}

		return extendedPostDoInBackground(response);
	}

	/**
	 * Runs a request without body synchronously on the calling thread, with the method that
	 * setRequestMethod gave (the task's own POST request keeps its method and body).
	 *
	 * @return the response body, or null if the request failed or extendedHandleResult consumed
	 * the body
	 */
	protected byte[] doConnection(String url) {
		return connect(url, null);
	}

	/**
	 * POST with the params as form body, or without params a request with the method that
	 * setRequestMethod gave.
	 */
	private byte[] connect(String url, Map<String, String> params) {
		connectionFail = null;
		connectionProblem = false;
		responseExpiration = 0;

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (HttpAsyncTaskConfiguration.defaultUserAgent != null) {
				connection.setRequestProperty("User-Agent", HttpAsyncTaskConfiguration.defaultUserAgent);
			}

			extendedPreConnect(connection);
			// after extendedPreConnect, which may change the method
			connection.setRequestMethod(params != null ? "POST" : requestMethod);

			if (params != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = connection.getOutputStream();
				try {
					os.write(Util.serializePostParams(params).getBytes("UTF-8"));
				} finally {
					os.close();
				}
			}

			connection.connect();
			extendedPostConnect(connection, url);

			int code = connection.getResponseCode();
			// 304 answers a conditional request the caller made; the caller reads it
			if ((code < 200 || code >= 300) && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
				Log.warn("HttpAsyncTask - response code " + code + ", url: " + url);
				connectionFail = new FailHolder(new IOException("HTTP " + code + ", url: " + url));
				connectionFail.response = read(connection.getErrorStream());
				return null;
			}

			if (extendedHandleResult(connection)) {
				return null;
			}

			responseExpiration = connection.getExpiration();
			return read(connection.getInputStream());
		} catch (IOException e) {
			Log.error("HttpAsyncTask - connection failed, url: " + url, e);
			connectionFail = new FailHolder(e);
			connectionProblem = true;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] read(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * Before the request; may change {@link #url}.
	 */
	protected void extendedPreDoInBackground(String finalUrl) {
	}

	/**
	 * Before connecting: set headers or the request method.
	 */
	protected void extendedPreConnect(HttpURLConnection connection) {
	}

	/**
	 * After connecting, before the response code is checked.
	 */
	protected void extendedPostConnect(HttpURLConnection connection, String url) {
	}

	/**
	 * @return true if the body has been consumed here; extendedPostDoInBackground then gets null
	 */
	protected boolean extendedHandleResult(HttpURLConnection connection) {
		return false;
	}

	/**
	 * Turns the response body into the result (background thread).
	 */
	protected abstract RESULT extendedPostDoInBackground(byte[] response);

	/**
	 * The connection failed and there is no cached copy (background thread).
	 */
	protected void onConnectionProblemWithoutViableContent(FailHolder failHolder) {
	}

	/**
	 * The connection failed and a cached copy is used instead (background thread).
	 */
	protected void onConnectionProblemWithCacheFallback() {
	}
}
