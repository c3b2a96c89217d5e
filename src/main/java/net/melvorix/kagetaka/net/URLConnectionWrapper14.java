/*
 * Extends URLConnectionWrapper12 by passing getHeaderFields straight through to the wrapped
 * URLConnection; the constructor only forwards its arguments to the superclass.
 */
package net.melvorix.kagetaka.net;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class URLConnectionWrapper14 extends URLConnectionWrapper12
{

	public URLConnectionWrapper14(URL url, URLConnection connection, InputStream is)
	{
		super(url, connection, is);
	}
	
	
// java.net.URLConnection

    public Map getHeaderFields()
    {
    	return connection.getHeaderFields();
    }
	
}
