/*
 * Gives HTTPS access to a URL, serving the body from a cached file or fetching it from the
 * network, either directly or through a proxy tunnel opened with a CONNECT request. With no cache
 * manager, connect() first tries the cache entry's file and, if it opens, presets inputStream so
 * no socket is used. With a manager set through setupCache, the network is always used, and
 * getInputStream tees bodies with codes below 300 into a file the manager supplies. Closing that
 * file marks it valid and registers it with the entry and the manager. Request properties are
 * mirrored into the shared cache entry, except that Proxy-Authorization is held apart for the
 * CONNECT request.
 */
package net.melvorix.kagetaka.protocol.https;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.io.TeeInputStream;
import net.melvorix.kagetaka.protocol.CacheFile;
import net.melvorix.kagetaka.protocol.CacheManager;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.protocol.ProxySupported;
import net.melvorix.kagetaka.protocol.URLConnectionCache;
import net.melvorix.kagetaka.rendering.PostData;

import sun.net.ProgressEntry;
import sun.net.www.MessageHeader;
import sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection;

public class SunDelegateHttpsURLConnection extends AbstractDelegateHttpsURLConnection
		implements CacheSupported, ProxySupported {

	private static final String HTTP_VERSION = "HTTP/1.1";
	private static final int DEFAULT_PORT = 80;
	private static final int CODE_300 = 300;
	private static final int CODE_400 = 400;

	private HttpsURLConnection httpsURLConnection;
	private String proxyHost;
	private int proxyPort;
	private String proxyAuthorization;
	/**
	 * Headers of a CONNECT reply that was not 200; once set, every header getter answers from it
	 * instead of the superclass.
	 */
	private MessageHeader responses;
	private URLConnectionCache.Entry cacheEntry;
	private CacheManager cacheManager;
	private CacheFile cacheFile;
	/**
	 * Set once the cache file was served or completely written; it makes a second
	 * CacheOutputStream.close a no-op and gates removal from the manager.
	 */
	private boolean validCacheFile;
	private PostData postData;
	/**
	 * Once non-null, getInputStream returns it unchanged, and afterConnect is skipped because the
	 * body is already available.
	 */
	private InputStream inputStream;
	/**
	 * True while super.getInputStream runs, so a nested call reaching this method goes straight to
	 * the superclass instead of wrapping the stream a second time.
	 */
	private boolean reentrantInputStream;

	SunDelegateHttpsURLConnection(URL url, sun.net.www.protocol.http.Handler handler,
			HttpsURLConnection httpsURLConnection,
			String proxyHost, int proxyPort, URLConnectionCache.Entry cacheEntry) throws IOException {
		super(url, handler);
		this.httpsURLConnection = httpsURLConnection;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		Debug.out.println("@url=" + url);
		// The field is assigned only after this call, so any request-property setter reached
		// during the setup sees a null cacheEntry and does not forward back to it.
		cacheEntry.setupURLConnection(this);
		this.cacheEntry = cacheEntry;
	}

	public void setupCache(CacheManager cacheManager, PostData postData) {
		this.cacheManager = cacheManager;
		this.postData = postData;
	}

	public void removeCache() {
		cacheEntry.dispose();
		// The entry is always disposed, but the manager is asked to drop the file only if it was
		// actually served or completed.
		if (validCacheFile && cacheManager != null) {
			cacheManager.removeEntry(this, postData);
		}
	}

	public String getCachePath() {
		if (cacheFile != null) {
			return cacheFile.getPath();
		} else {
			return null;
		}
	}

	protected SSLSocketFactory getSSLSocketFactory() {
		return httpsURLConnection.getSSLSocketFactory();
	}

	protected HostnameVerifier getHostnameVerifier() {
		return httpsURLConnection.getHostnameVerifier();
	}

	public void connect() throws IOException {
		if (connected) {
			return;
		}
		// A cached file is read only in the mode without a manager; if opening it throws, the
		// error is logged and control falls through to a real network connect.
		if (cacheManager == null
				&& (cacheFile = cacheEntry.getCacheFile()) != null) {
			try {
				inputStream = cacheFile.getInputStream();
				Debug.out.println("isHit=" + cacheFile.getName() + "," + url);
				validCacheFile = true;
				connected = true;
				// A cache hit reports 200 OK with no network headers at all.
				responseCode = HttpURLConnection.HTTP_OK;
				responseMessage = "OK";
				return;
			} catch (IOException ioe) {
				Debug.out.println(ioe);
			}
		}
		connect(true);
	}

	private void connect(boolean useCache) throws IOException {
		if (proxyHost == null) {
			plainConnect ();
		} else {
			proxiedConnect(url, proxyHost, proxyPort, useCache);
			// A reused client connection skips the CONNECT request; only a fresh one tunnels.
			if (!http.isCachedConnection ()) {
				doTunneling();
			}
		}
		// When a failed CONNECT has already set inputStream to the proxy's reply, the post-connect
		// step is skipped.
		if (inputStream == null) {
			((SunHttpsClient) http).afterConnect();
		}
	}

	protected void plainConnect() throws IOException {
		if (connected) {
			return;
		}
		http = SunHttpsClient.getInstance(getSSLSocketFactory(), url,
				getHostnameVerifier());
		connected = true;
	}

	protected void proxiedConnect(URL url,
			String proxyHost, int proxyPort, boolean useCache) throws IOException {
		if (connected) {
			return;
		}
		// The security check is done on the proxy endpoint before any client is created.
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(proxyHost, proxyPort);
		}
		http = SunHttpsClient.getInstance(getSSLSocketFactory(), url,
				getHostnameVerifier(), proxyHost, proxyPort, useCache);
		connected = true;
	}

	/**
	 * Replaces the client using the stored proxy settings, passing them through even when
	 * proxyHost is null.
	 */
	public void setNewClient(URL url, boolean useCache) throws IOException {
		http = SunHttpsClient.getInstance(getSSLSocketFactory(), url,
				getHostnameVerifier(), proxyHost, proxyPort, useCache);
		if (inputStream == null) {
			((SunHttpsClient) http).afterConnect();
		}
	}

	public void setProxiedClient(URL url,
			String proxyHost, int proxyPort, boolean useCache)
			throws IOException {
		proxiedConnect(url, proxyHost, proxyPort, useCache);
		if (!http.isCachedConnection ()) {
			doTunneling();
		}
		((SunHttpsClient) http).afterConnect();
	}

	/**
	 * Open a tunnel connection through a CONNECT request.
	 */

    protected synchronized void doTunneling() throws IOException {
		// This local reply header shadows the field and is copied to it only when the tunnel
		// fails.
		MessageHeader responses = new MessageHeader();
		if (!connected) {
			proxiedConnect(url, proxyHost, proxyPort, false);
		}
		sendCONNECTRequest();
		http.parseHTTP(responses, new ProgressEntry(url.getFile(), null));
		// The status line is split on whitespace, the version token skipped and the code parsed;
		// for example "HTTP/1.0 407 Proxy Authentication Required" gives 407.
		StringTokenizer st = new StringTokenizer(responses.getValue(0));
		st.nextToken();
		int respCode = Integer.parseInt(st.nextToken().trim());
		if (respCode == HttpURLConnection.HTTP_OK) {
			return;
		} else {
			// A non-200 reply becomes this connection's response, and its body is exposed through
			// inputStream and, for codes of 400 or more, through getErrorStream.
			responseCode = respCode;
			this.responses = responses;
			inputStream = new HttpInputStream(this, http.getInputStream());
		}
    }

    private void sendCONNECTRequest() throws IOException {
		MessageHeader requests = new MessageHeader();
		String host = url.getHost();
		int port = url.getPort();
		if (port == -1) {
			port = url.getDefaultPort();
		}
		// The CONNECT target always carries an explicit port, falling back to the URL's default
		// port, for example "CONNECT host:443 HTTP/1.1".
		requests.prepend("CONNECT " + host + ":" + port + " " + HTTP_VERSION, null);
		host = url.getHost();
		// The Host header omits the port only when it equals 80; port 443 gives "host:443".
		if (port != -1 && port != DEFAULT_PORT) {
			host = host + ":" + String.valueOf(port);
		}
		requests.set("Host", host);

		// Only these request headers are forwarded to the proxy, and each only if it has a value.
		copyRequestProperty(requests, "User-Agent");
		copyRequestProperty(requests, "Accept");
		copyRequestProperty(requests, "Accept-Language");
		copyRequestProperty(requests, "Accept-Encoding");
		copyRequestProperty(requests, "Accept-Charset");
		if (proxyAuthorization != null) {
			requests.set("Proxy-Authorization", proxyAuthorization);
		}
		http.writeRequests(requests, null);
	}

	private void copyRequestProperty(MessageHeader requests, String key) {
		String value = getRequestProperty(key);
		if (value != null) {
			requests.set(key, value);
		}
    }

	public void setRequestProperty(String key, String value) {
		// Matched case-insensitively and kept out of the superclass headers so it is sent only on
		// CONNECT; add and set both overwrite it, and it is still mirrored into the cache entry.
		if (key.equalsIgnoreCase("proxy-authorization")) {
			proxyAuthorization = value;
		} else {
			super.setRequestProperty(key, value);
		}
		if (cacheEntry != null) {
			cacheEntry.setRequestProperty(key, value);
		}
	}

	public void addRequestProperty(String key, String value) {
		if (key.equalsIgnoreCase("proxy-authorization")) {
			proxyAuthorization = value;
		} else {
			super.addRequestProperty(key, value);
		}
		if (cacheEntry != null) {
			cacheEntry.addRequestProperty(key, value);
		}
	}

	/**
	 * The order matters: connect first, so a cache hit or a failed tunnel has already filled
	 * inputStream and is returned as is.
	 */
	public synchronized InputStream getInputStream() throws IOException {
		if (!connected) {
			connect();
		}
		if (inputStream != null) {
			return inputStream;
		}
		if (reentrantInputStream) {
			return super.getInputStream();
		}
		reentrantInputStream = true;
		try {
			InputStream is = super.getInputStream();
			// The tee is added only in manager mode, for codes below 300, and when the manager
			// hands out a file; the content length is passed along to the tee.
			if (cacheManager != null && responseCode < CODE_300
				&& (cacheFile = cacheManager.getFile(this)) != null) {
				is = new TeeInputStream(is,
					new CacheOutputStream(this, cacheFile),
					getContentLength());
			}
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				Debug.out.println("isNmod=," + url);
			} else {
				Debug.out.println("isMiss=" + (cacheFile != null ? cacheFile.getName() : "") + "," + url);
			}
			// The stream is kept so later calls, including those from the header getters, return
			// the same stream and do not reopen it.
			inputStream = is;
			return is;
		} finally {
			reentrantInputStream = false;
		}
	}

	public InputStream getErrorStream() {
		// This covers the failed-tunnel case, where inputStream holds the proxy's error body.
		if (connected && responseCode >= CODE_400 && inputStream != null) {
			return inputStream;
		} else {
			return super.getErrorStream();
		}
	}

	public String getHeaderField(String name) {
		// Forces the connection so the superclass or the tunnel reply has headers; an IOException
		// is ignored and the lookup still runs.
		try {
			getInputStream();
		} catch (IOException ioe) {
		}
		return responses != null
				? responses.findValue(name) : super.getHeaderField(name);
	}
	
	public Map getHeaderFields() {
		try {
			getInputStream();
		} catch (IOException ioe) {
		}
		return responses != null
				? responses.getHeaders() : super.getHeaderFields();
	}

	public String getHeaderField(int index) {
		try {
			getInputStream();
		} catch (IOException ioe) {
		}
		return responses != null
				? responses.getValue(index) : super.getHeaderField(index);
	}

	public String getHeaderFieldKey(int index) {
		try {
			getInputStream();
		} catch (IOException ioe) {
		}
		return responses != null
				? responses.getKey(index) : super.getHeaderFieldKey(index);
	}

	/**
	 * Closing this proxy-reply stream also clears the connection's client reference, even when the
	 * close itself throws.
	 */
	private static final class HttpInputStream extends FilterInputStream {

		private final SunDelegateHttpsURLConnection connection;

		private HttpInputStream(SunDelegateHttpsURLConnection connection,
					InputStream is) {
			super(is);
			this.connection = connection;
		}
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				connection.http = null;
			}
		}
	}

	/**
	 * The cache file becomes valid only on the first close, after all bytes are flushed; close
	 * locks the connection, so the state checks and the registration happen under the same lock
	 * that getInputStream takes.
	 */
	private static final class CacheOutputStream extends FileOutputStream {

		private final SunDelegateHttpsURLConnection connection;

		private CacheOutputStream(SunDelegateHttpsURLConnection connection,
					File file) throws IOException {
			super(file);
			this.connection = connection;
		}
		public void close() throws IOException {
			synchronized (connection) {
				if (connection.validCacheFile) {
					return;
				}
				super.close();
				connection.validCacheFile = true;
				connection.cacheEntry.setCacheFile(connection.cacheFile);
				if (connection.cacheManager != null) {
					connection.cacheManager.addEntry(
							connection, connection.postData,
							connection.cacheFile);
				}
			}
		}
	}
}
