/*
 * Reuses HawkHandler's proxy and cache resolution and replaces only the final construction step,
 * so connections come out as Hawk2HttpURLConnection.
 */
package net.melvorix.kagetaka.protocol.http;

import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.protocol.URLConnectionCache;

/**
 * 新 http プロトコルハンドラ
 * <p>
 * {@link Hawk2HttpURLConnection} を返す.<br>
 */
public class Hawk2Handler
	extends HawkHandler
{
	URLConnection openConnection( URL url, String proxyHost, int proxyPort, URLConnectionCache.Entry cacheEntry )
	{
		return new Hawk2HttpURLConnection( url, proxyHost, proxyPort, cacheEntry );
	}
}
