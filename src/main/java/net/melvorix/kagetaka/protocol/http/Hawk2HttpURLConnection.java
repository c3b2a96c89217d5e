package net.melvorix.kagetaka.protocol.http;

import java.net.URL;
import java.util.Map;

import net.melvorix.kagetaka.protocol.URLConnectionCache;

/**
 * JDK 1.2 以降用 HttpURLConnection 実装
 * <p>
 * {@link HawkHttpURLConnection} に、後の JDK の URLConnection が持つリクエストヘッダの操作を加える.
 */
public class Hawk2HttpURLConnection
	extends HawkHttpURLConnection
{
	/////////////////////////////////////////////////////////////
	/**
	 * インスタンス生成.<br>
	 * {@link URLConnectionCache URLConnectionCache} のエントリを使用する
	 */
	protected Hawk2HttpURLConnection( URL url, String proxyHost, int proxyPort, URLConnectionCache.Entry cacheEntry )
	{
		super( url, proxyHost, proxyPort, cacheEntry );
	}

	/////////////////////////////////////////////////////////////
	// URLConnection
	/////////////////////////////////////////////////////////////
	/**
	 * 同じキーがあっても値を追加する.
	 * @see java.net.URLConnection#addRequestProperty(String,String)
	 */
	public void addRequestProperty( String key, String value )
	{
		super.addRequestProperty( key, value );
		// 保護
		checkMessageHeader( key, value );
		this.requests.add( key, value );
		// キャッシュエントリにも追加する
		if( this.cacheEntry != null )
			this.cacheEntry.addRequestProperty( key, value );
	}

	/**
	 * 認証ヘッダを除いたリクエストヘッダ (キー毎の値の Vector).
	 * @see java.net.URLConnection#getRequestProperties()
	 */
	public Map getRequestProperties()
	{
		if( this.connected )
			throw new IllegalStateException( "Already connected" );
		return this.requests.getHeaders( EXCLUDE_HEADERS );
	}
}
