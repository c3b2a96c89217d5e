/*
 * Turns an http URL into a HawkHttpURLConnection after deciding which proxy to use. A URL whose
 * file part is itself an http URL counts as an explicit proxy request, and the outer host and port
 * are stored on the target's URLConnectionCache entry. Otherwise the proxy last stored on that
 * entry is reused. The package-private four-argument openConnection is the single construction
 * step that subclasses replace.
 */
package net.melvorix.kagetaka.protocol.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.protocol.SuperHandler;
import net.melvorix.kagetaka.protocol.URLConnectionCache;

public class HawkHandler
	implements SuperHandler
{
	/////////////////////////////////////////////////////////////
	/**
	 * URL と、指定されたプロトコルを使って、{@link java.net.URLConnection URLConnection} をオープンする<bR>
	 * proxy 指定 URL ( http://proxy/http://host/file ) を解釈することが出来る。
	 */
	public synchronized URLConnection openConnection( URL manualurl )
		throws IOException
	{
		URL url = manualurl;
		String proxyHost = null;
		int proxyPort = 0;

		String file = manualurl.getFile();
		if( file != null && file.startsWith("http://") ) {
			try {
				String ref = manualurl.getRef();
				if( ref != null ) file = file + "#" + ref;
				url = new URL( file );
				proxyHost = manualurl.getHost();
				proxyPort = manualurl.getPort();
			} catch( MalformedURLException muex ) {
				// If the embedded URL cannot be parsed, the request goes directly to the outer URL
				// with no proxy.
				url = manualurl;
			}
		}

		file = url.getFile();
		// An empty path becomes "/", so the cache lookup and the request both use an explicit root
		// path.
		if( file == null || file.length() == 0 )
			url = new URL( url.getProtocol(), url.getHost(), url.getPort(), "/" );

		URLConnectionCache.Entry cacheEntry = URLConnectionCache.getEntry( url );
		if( proxyHost == null ) {
			// Host and port are read together under the entry's monitor.
			synchronized( cacheEntry ) {
				proxyHost = cacheEntry.getProxyHost();
				proxyPort = cacheEntry.getProxyPort();
			}
		} else {
			// An explicit proxy overrides and is remembered for later requests to the same target
			// URL.
			cacheEntry.setProxy( manualurl.getHost(), manualurl.getPort() );
		}
		return openConnection( url, proxyHost, proxyPort, cacheEntry );
	}

	/////////////////////////////////////////////////////////////
	/**
	 * openConnection サブルーチン
	 * ( Hawk2Handler でオーバーライドされる )
	 */
	URLConnection openConnection( URL url, String proxyHost, int proxyPort, URLConnectionCache.Entry cacheEntry )
	{
		return new HawkHttpURLConnection( url, proxyHost, proxyPort, cacheEntry );
	}
}
