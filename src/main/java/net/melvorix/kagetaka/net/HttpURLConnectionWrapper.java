/*
 * Presents an existing HttpURLConnection under a URL of its own, answering header, content-length,
 * content-type, date and response queries from the wrapped connection while handing out a separate
 * input stream given at construction. connect() and disconnect() forward to the wrapped
 * connection.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URLConnectionWrapper for HTTP: the response code and message are those of the wrapped
 * connection as well.
 */
public class HttpURLConnectionWrapper extends HttpURLConnection
{
	protected HttpURLConnection connection;
	protected InputStream inputStream;

	public HttpURLConnectionWrapper(URL url, HttpURLConnection connection, InputStream is)
	{
		// The URL passed to super is the one this wrapper reports, and it may differ from the
		// wrapped connection's URL.
		super(url);
		this.connection = connection;
		this.inputStream = is;
	}


// java.net.URLConnection

	public void connect()
		throws
			IOException
	{
		connection.connect();
		// The inherited connected flag is set only after the wrapped connect() returns, so a
		// failing connect leaves this wrapper unconnected.
		connected = true;
	}

	public InputStream getInputStream()
		throws
			IOException
	{
		// Returns the stream given at construction, not the wrapped connection's own, and returns
		// it even before connect().
		return inputStream;
	}

	public String getHeaderField(String name)
	{
		return connection.getHeaderField(name);
	}

	public String getHeaderField(int n)
	{
		return connection.getHeaderField(n);
	}

	public String getHeaderFieldKey(int n)
	{
		return connection.getHeaderFieldKey(n);
	}

	public String getContentType()
	{
		return connection.getContentType();
	}

	public int getContentLength()
	{
		return connection.getContentLength();
	}

	public long getExpiration()
	{
		return connection.getExpiration();
	}

	public long getLastModified()
	{
		return connection.getLastModified();
	}


// java.net.HttpURLConnection

	public int getResponseCode()
		throws
			IOException
	{
		return connection.getResponseCode();
	}

	public String getResponseMessage()
		throws
			IOException
	{
		return connection.getResponseMessage();
	}

	public boolean usingProxy()
	{
		return connection.usingProxy();
	}

	/**
	 * Disconnects the wrapped connection.
	 */
	public void disconnect()
	{
		connection.disconnect();
	}
}
