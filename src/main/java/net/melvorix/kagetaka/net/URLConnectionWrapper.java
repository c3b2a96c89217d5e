package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection that answers with the header of another, already connected one, and with a stream
 * given in its place (for instance one that has been read ahead of the content handler).
 */
public class URLConnectionWrapper extends URLConnection
{
	protected URLConnection connection;
	protected InputStream inputStream;

	public URLConnectionWrapper(URL url, URLConnection connection, InputStream is)
	{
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
		connected = true;
	}

	public InputStream getInputStream()
		throws
			IOException
	{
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

	public String getContentEncoding()
	{
		return connection.getContentEncoding();
	}

	public long getExpiration()
	{
		return connection.getExpiration();
	}

	public long getDate()
	{
		return connection.getDate();
	}

	public long getLastModified()
	{
		return connection.getLastModified();
	}

	public String toString()
	{
		return super.toString() + "[" + connection + "]";
	}
}
