package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * The handle a URL connection holds on one HttpConnection for one exchange: it sends the request,
 * reads the response header and gives the body as a stream. When the body has been read to its
 * end the connection goes back to the keep-alive pool (if the server allows), otherwise it is
 * closed.
 */
public class HttpClient
{
	static final KeepAliveManager keepAliveManager = new KeepAliveManager();

	/** http.keepAlive=false turns keep-alive off. */
	private static final boolean keepAliveProperty =
		"false".equalsIgnoreCase(System.getProperty("http.keepAlive")) == false;

	final HttpConnection connection;
	/** The connection has been handed back (pooled or closed). */
	private boolean released;


	HttpClient(HttpConnection connection)
	{
		this.connection = connection;
	}


	/**
	 * A kept-alive connection to the host if there is one, otherwise a new one. Port -1 is the
	 * protocol's default port (80 for a proxy).
	 */
	public static HttpClient getInstance(String protocol, String host, int port, boolean usingProxy)
		throws
			IOException
	{
		if (port == -1) {
			port = usingProxy ? 80 : getDefaultPort(protocol);
		}
		HttpConnection connection = keepAliveManager.get(protocol, host, port);
		if (connection == null) {
			connection = open(new HttpConnection(protocol, host, port, usingProxy));
		}
		return new HttpClient(connection);
	}


	/**
	 * Opens the connection; one that fails to open is closed.
	 */
	static HttpConnection open(HttpConnection connection)
		throws
			IOException
	{
		try {
			connection.open();
		}
		catch (IOException e) {
			connection.close();
			throw e;
		}
		return connection;
	}


	static int getDefaultPort(String protocol)
	{
		return "https".equalsIgnoreCase(protocol) ? 443 : 80;
	}


	public boolean usingProxy()
	{
		return connection.usingProxy;
	}


	/**
	 * Whether to ask the server for keep-alive.
	 */
	public boolean candoHttpKeepAlive()
	{
		return keepAliveProperty;
	}


	/**
	 * A failed send may be tried again on a new connection when this one came from the pool: the
	 * server may have closed it meanwhile.
	 */
	public boolean needRetry()
	{
		return connection.reused;
	}


	/**
	 * Sends the request line and header (and the body from the poster), reads the response header
	 * into responses and returns the body. noBody is set for HEAD requests; keepAlive false keeps
	 * the connection out of the pool after this exchange (a CONNECT tunnel).
	 */
	public InputStream send(MessageHeader requests, PosterOutputStream poster, MessageHeader responses,
								boolean noBody, boolean keepAlive)
		throws
			IOException
	{
		HttpConnection c = connection;
		requests.write(c.serverOutput);
		if (poster != null) {
			poster.writeTo(c.serverOutput);
			c.serverOutput.flush();
		}

		// Interim 1xx replies (100 Continue) are skipped.
		String status;
		int code;
		do {
			boolean complete = responses.parse(c.serverInput);
			if ((status = responses.get(0)) == null || responses.keyAt(0) != null) {
				throw new IOException("Unexpected end of file from server");
			}
			if (complete == false) {
				keepAlive = false;
			}
			code = getCode(status);
		} while (code >= 100 && code < 200);

		// HTTP/1.1 keeps the connection unless told to close; HTTP/1.0 only when asked.
		String value = responses.get(c.usingProxy ? "Proxy-Connection" : "Connection");
		if (value == null) {
			value = responses.get("Connection");
		}
		value = (value != null) ? value.toLowerCase() : "";
		if (status.startsWith("HTTP/1.1")) {
			keepAlive &= value.indexOf("close") < 0;
		}
		else {
			keepAlive &= value.indexOf("keep-alive") >= 0;
		}
		c.timeout = getTimeout(responses.get("Keep-Alive"));

		InputStream in;
		String encoding = responses.get("Transfer-Encoding");
		long length = getLength(responses.get("Content-Length"));
		if (noBody || code == 204 || code == 304) {
			in = new EmptyInputStream(this, c.serverInput);
		}
		else if (encoding != null && encoding.toLowerCase().indexOf("chunked") >= 0) {
			in = new ChunkedInputStream(this, c.serverInput, responses);
		}
		else if (length == 0) {
			in = new EmptyInputStream(this, c.serverInput);
		}
		else {
			// Without a length the body ends when the server closes the connection.
			if (length < 0) {
				keepAlive = false;
			}
			in = new LengthInputStream(this, c.serverInput, length);
		}
		c.setKeepingAlive(keepAlive);
		return in;
	}


	/**
	 * The end of the body: a normal end (close false) pools a connection that may be kept alive;
	 * otherwise the connection is closed. Only the first call counts.
	 */
	synchronized void release(InputStream in, boolean close)
	{
		if (released) {
			return;
		}
		released = true;
		if (close == false && connection.isKeepingAlive()) {
			connection.reused = false;
			connection.idle();
			keepAliveManager.add(connection);
		}
		else {
			connection.close();
		}
	}


	/**
	 * Lets the connection go: unless the body has already been released, it is closed.
	 */
	public synchronized void dispose()
	{
		if (released) {
			return;
		}
		released = true;
		connection.close();
	}


	/**
	 * "HTTP/1.1 404 Not Found" gives 404; -1 when there is no number.
	 */
	private static int getCode(String status)
	{
		int start = status.indexOf(' ');
		if (start < 0) {
			return -1;
		}
		int end = status.indexOf(' ', ++start);
		try {
			return Integer.parseInt(status.substring(start, end < 0 ? status.length() : end).trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}


	private static long getLength(String value)
	{
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}


	/**
	 * "timeout=15, max=100" gives 15000.
	 */
	private static int getTimeout(String value)
	{
		int index;
		if (value == null || (index = value.toLowerCase().indexOf("timeout=")) < 0) {
			return HttpConnection.DEFAULT_TIMEOUT;
		}
		int end = index += 8;
		while (end < value.length() && Character.isDigit(value.charAt(end))) {
			end++;
		}
		try {
			return Integer.parseInt(value.substring(index, end)) * 1000;
		}
		catch (NumberFormatException e) {
			return HttpConnection.DEFAULT_TIMEOUT;
		}
	}


	/**
	 * A body of a known length, or up to the end of the stream when the length is -1. The end
	 * releases the connection; a close before the end closes it.
	 */
	private static final class LengthInputStream extends InputStream implements InputStreamExtension
	{
		private HttpClient http;
		private InputStream in;
		private long odd;
		private StreamMonitor streamMonitor;

		private LengthInputStream(HttpClient http, InputStream in, long length)
		{
			this.http = http;
			this.in = in;
			this.odd = length;
		}

		public synchronized int read()
			throws
				IOException
		{
			byte[] b = new byte[1];
			return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
		}

		public synchronized int read(byte[] b, int off, int len)
			throws
				IOException
		{
			ensureOpen();
			if (odd == 0) {
				release(StreamMonitor.END_OF_STREAM);
				return -1;
			}
			if (len == 0) {
				return 0;
			}
			int n;
			try {
				n = in.read(b, off, (odd > 0 && odd < len) ? (int)odd : len);
			}
			catch (IOException e) {
				release(StreamMonitor.ERROR);
				throw e;
			}
			if (n == -1) {
				if (odd > 0) {
					release(StreamMonitor.ERROR);
					throw new IOException("Premature EOF");
				}
				release(StreamMonitor.END_OF_STREAM);
				return -1;
			}
			if (streamMonitor != null) {
				streamMonitor.pass(b, off, n);
			}
			if (odd > 0 && (odd -= n) == 0) {
				release(StreamMonitor.END_OF_STREAM);
			}
			return n;
		}

		public synchronized int available()
			throws
				IOException
		{
			ensureOpen();
			// After the end the connection may be closed already: nothing more is at hand.
			int n = (http == null) ? 0 : in.available();
			return (odd >= 0 && odd < n) ? (int)odd : n;
		}

		/**
		 * With a monitor the bytes already at hand are read first, so that it may still see the
		 * whole body.
		 */
		public synchronized void close()
			throws
				IOException
		{
			if (in == null) {
				return;
			}
			try {
				if (streamMonitor != null) {
					byte[] b = new byte[512];
					for (int len; http != null && (len = available()) > 0; ) {
						read(b, 0, Math.min(len, b.length));
					}
				}
				release(StreamMonitor.ABORT);
			}
			finally {
				in = null;
			}
		}

		private void release(int cause)
		{
			if (http == null) {
				return;
			}
			try {
				http.release(in, cause != StreamMonitor.END_OF_STREAM);
			}
			finally {
				http = null;
				if (streamMonitor != null) {
					try {
						streamMonitor.stop(cause);
					}
					finally {
						streamMonitor = null;
					}
				}
			}
		}

		private void ensureOpen()
			throws
				IOException
		{
			if (in == null) {
				throw new IOException("Stream closed");
			}
		}

		public void setStreamMonitor(StreamMonitor sm)
		{
			streamMonitor = sm;
		}
	}
}
