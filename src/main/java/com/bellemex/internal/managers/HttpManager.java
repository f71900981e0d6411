package com.bellemex.internal.managers;

import android.os.Build;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Only the most recently opened connection is kept. Each request replaces it, and disconnect acts
 * only on that one.
 */
public class HttpManager {

	/**
	 * 10000 ms = 10 seconds, used for both the connect and read timeouts.
	 */
	private static final int SOCKET_TIMEOUT = 10000;
	private HttpURLConnection urlConnection;
	private static final int ERROR_STATUS_CODE = 400;

	/**
	 * Where this system property is set (for example http://127.0.0.1:8080), its scheme and host
	 * replace those of every engine URL the SDK builds; unset, the URLs stay as written.
	 */
	public static final String ENGINE_PROPERTY = "bellemex.engine";

	public static String toEngineUrl(String url) {
		String engine = System.getProperty(ENGINE_PROPERTY);
		if (engine == null || engine.trim().length() == 0) {
			return url;
		}
		return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(engine.trim()));
	}

	/**
	 * @param url
	 *            URL to send the request into
	 * @param userAgent
	 *            identifies the user agent for given http requests
	 * @param extraParameters
	 *            extra parameters which will be passed with the HTTP Request url
	 * @return ByteArray of the HTTP response data
	 * @throws IOException
	 * @throws NetworkException
	 */
	public byte[] getResponseFromHttpRequest(String url, String userAgent, Map<?, ?> extraParameters) throws IOException, NetworkException {
		StringBuilder urlParams = new StringBuilder();
		// extraParameters must not be null, and its keys and values must be Strings because of the
		// casts below.
		for (Map.Entry<?, ?> p : extraParameters.entrySet()) {
			// The first parameter gets '?' or '&' depending on whether the URL already has a
			// query. For example, "a" with {k: v} becomes "a?k=v", and "a?x=1" becomes
			// "a?x=1&k=v".
			if (urlParams.length() != 0) {
				urlParams.append('&');
			}
			else if (!url.contains("?")) {
				urlParams.append('?');
			}
			else {
				urlParams.append('&');
			}
			// URLEncoder uses form encoding, so a space becomes '+'.
			urlParams.append(URLEncoder.encode((String) p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode((String) p.getValue(), "UTF-8"));
		}

		return getResponseFromHttpRequest(url + urlParams.toString(), userAgent);
	}

	/**
	 * 
	 * @param url
	 *            URL target URL address
	 * @param userAgent
	 *            User-Agent addition for HTTP Header, pass null to not include
	 * @return byte[] which includes data returned
	 */
	public byte[] getResponseFromHttpRequest(final String url, String userAgent) throws IOException, NetworkException {
		URL requesUrl = new URL(url);
		urlConnection = getConnection(requesUrl, userAgent);
		checkNetworkStatus(urlConnection);

		// The whole body is read into memory.
		return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
	}

	public InputStream getResponseStream(final String url, String userAgent) throws IOException, NetworkException {
		URL requesUrl = new URL(url);
		urlConnection = getConnection(requesUrl, userAgent);
		checkNetworkStatus(urlConnection);
		// The caller owns the returned stream and must close it.
		return urlConnection.getInputStream();
	}

	public void disconnect() {
		if (urlConnection != null && urlConnection.getURL() != null) {
			urlConnection.disconnect();
		}
	}

	/**
	 * Opens a connection with the given User-Agent and the socket timeouts set.
	 */
	private HttpURLConnection getConnection(URL requesUrl, String userAgent) throws IOException {
		urlConnection = (HttpURLConnection) requesUrl.openConnection();
		urlConnection.setRequestProperty("User-Agent", userAgent);

		// 10 seconds
		urlConnection.setConnectTimeout(SOCKET_TIMEOUT);

		// 10 seconds
		urlConnection.setReadTimeout(SOCKET_TIMEOUT);

		// On API levels above HONEYCOMB_MR2 (13), asks the server to close the connection after
		// each response, so it is not kept for reuse.
		if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
			urlConnection.setRequestProperty("Connection", "close");
		}

		return urlConnection;
	}

	/**
	 * Throws a NetworkException for the HTTP error codes 502, 504, 501 and 403.
	 */
	private void checkNetworkStatus(HttpURLConnection urlConnection) throws NetworkException, IOException {

		int statusCode = urlConnection.getResponseCode();

		// Only 403, 501, 502 and 504 are mapped here. Other codes of 400 or more fall through, and
		// getInputStream then throws an IOException.
		if (statusCode >= ERROR_STATUS_CODE) {
			// HTTP Error codes
			if (statusCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
				throw new NetworkException("HTTP Bad Gateway", statusCode);
			}
			else if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
				throw new NetworkException("HTTP Gateway Timeout.", statusCode);
			}
			else if (statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
				throw new NetworkException("HTTP Not Implemented.", statusCode);
			}
			else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new NetworkException("HTTP Forbidden.", statusCode);
			}
		}
	}

	/**
	 * @param url
	 *            String content
	 * @return MIME type
	 */
	public String getContentType(String url) throws Exception {
		URL urlObj = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
		// HEAD fetches headers only. getContentType returns null when the server sends no
		// Content-Type.
		conn.setRequestMethod("HEAD");
		conn.connect();
		return conn.getContentType();
	}
}
