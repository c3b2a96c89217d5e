/*
 * Adds getPermission(), which answers with the permission of the wrapped connection rather than
 * the default for this wrapper's URL.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

/**
 * URLConnectionWrapper with the members that JDK 1.2 added.
 */
public class URLConnectionWrapper12 extends URLConnectionWrapper
{

	public URLConnectionWrapper12(URL url, URLConnection connection, InputStream is)
	{
		super(url, connection, is);
	}


// java.net.URLConnection

	public Permission getPermission()
		throws
			IOException
	{
		return connection.getPermission();
	}

}
