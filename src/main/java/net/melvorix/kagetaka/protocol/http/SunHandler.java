/*
 * Parses proxy URLs the same way as HawkHandler, on top of the JDK's internal http handler, and
 * produces a SunHttpURLConnection. An http URL embedded in the file part marks an explicit proxy,
 * which is stored on the target's cache entry. Otherwise the entry's setupProxy may replace the
 * URL that is passed on.
 */
package net.melvorix.kagetaka.protocol.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.protocol.SuperHandler;
import net.melvorix.kagetaka.protocol.URLConnectionCache;

public class SunHandler
	extends sun.net.www.protocol.http.Handler
	implements SuperHandler
{
	public synchronized URLConnection openConnection( URL manualurl )
		throws IOException
	{
		URL url = manualurl;
		boolean useproxy = false;

		String file = manualurl.getFile();
		if( file != null && file.startsWith("http://") ) {
			String ref = manualurl.getRef();
			if( ref != null )
				file = file + "#" + ref;
			try {
				url = new URL( file );
				// The flag is set only after the embedded URL parses; on failure the outer URL is
				// used without a proxy.
				useproxy = true;
			} catch( MalformedURLException muex ) {
				url = manualurl;
			}
		}

		file = url.getFile();
		if( file == null || file.length() == 0 )
			url = new URL( url.getProtocol(), url.getHost(), url.getPort(), "/" );

		URLConnectionCache.Entry cacheEntry = URLConnectionCache.getEntry( url );
		if( useproxy ) {
			cacheEntry.setProxy( manualurl.getHost(), manualurl.getPort() );
		} else {
			// manualurl becomes whatever the entry returns, while url stays the resolved target;
			// both are passed to the connection together with this handler.
			manualurl = cacheEntry.setupProxy( manualurl );
		}
		return new SunHttpURLConnection( manualurl, this, url, cacheEntry );
	}
}
