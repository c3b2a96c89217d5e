/*
 * Resolves about: URLs: each connection is delegated to AboutURLConnection, and the external form
 * is rebuilt from the protocol, a colon and the file part.
 */
package net.melvorix.kagetaka.protocol.about;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * about: プロトコルハンドラクラス.
 */
public class Handler
	extends URLStreamHandler
{
	/**
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
	 */
	public synchronized URLConnection openConnection(URL newURL)
	{
		return new AboutURLConnection(newURL);
	}

	/**
	 * @see java.net.URLStreamHandler#toExternalForm(URL)
	 */
	public String toExternalForm(URL newURL)
	{
		String s = newURL.getFile();
		// A leading slash is dropped, so a file part of "/blank" gives "about:blank" rather than
		// "about:/blank".
		if( s.startsWith("/") )
			s = s.substring(1);
		return new StringBuffer( newURL.getProtocol() )
					.append(":").append( s ).toString();
	}
}
