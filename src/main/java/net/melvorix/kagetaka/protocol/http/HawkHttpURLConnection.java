/*
 * Implements an HTTP/1.1 connection over the project's HttpClient, with an optional proxy and a
 * file cache kept per URL in a URLConnectionCache entry. connect() either serves the entry's
 * cached file or obtains an HttpClient to the origin or the proxy. getInputStream() drives the
 * exchange: it builds the headers once, sends any buffered body, retries on a fresh socket when
 * the client allows it, follows redirects up to maxRedirects, and attaches a CacheOutputStream
 * that copies a 2xx body to a cache file. getResponseCode and the header getters go through
 * getInputStream(), and release() resets the code, stream and client so the loop can reconnect.
 */
package net.melvorix.kagetaka.protocol.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.io.CausedIOException;
import net.melvorix.kagetaka.net.HttpClient;
import net.melvorix.kagetaka.net.InputStreamExtension;
import net.melvorix.kagetaka.net.MessageHeader;
import net.melvorix.kagetaka.net.PosterOutputStream;
import net.melvorix.kagetaka.net.StreamMonitor;
import net.melvorix.kagetaka.net.URLUtils;
import net.melvorix.kagetaka.protocol.CacheFile;
import net.melvorix.kagetaka.protocol.CacheManager;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.protocol.ProxySupported;
import net.melvorix.kagetaka.protocol.URLConnectionCache;
import net.melvorix.kagetaka.rendering.PostData;
import net.melvorix.kagetaka.util.CausedRuntimeException;

/**
 * 自己開発版 HttpURLConnection 実装
 */
public class HawkHttpURLConnection
	extends HttpURLConnection
	implements CacheSupported, ProxySupported
{
	/////////////////////////////////////////////////////////////
	/** 使用する HTTP プロトコルバージョン */
	protected static final String HTTP_VERSION = "HTTP/1.1";
	/** accept メッセージヘッダ */
	protected static final String ACCEPT_STRING = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

	/** 除外させるリクエストメッセージヘッダ */
	static final String[] EXCLUDE_HEADERS = new String[] {
		"Proxy-Authorization",
		"Authorization",
	};

	/** デフォルトのポスターサイズ */
	private static final int POSTER_SIZE = 256;

	/** If-Modified-Since: 日付フォーマット */
	private static SimpleDateFormat modifiedSinceFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
	static {
		// Formatting in GMT keeps the literal 'GMT' suffix correct whatever the default time zone
		// is.
		modifiedSinceFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
	}

	/** 最大リダイレクト回数 */
	protected static int maxRedirects;
	/** 厳格なPOSTリダイレクト */
	private static boolean strictPostRedirect;

	static {
		// 最大リダイレクト回数
		int max = 20;
		String s;
		// The kagetaka-specific property wins, and the generic one is read only when it is absent;
		// an unparsable value leaves the default of 20.
		if( (s = System.getProperty("kagetaka.http.maxRedirects")) == null )
			s = System.getProperty("http.maxRedirects");
		if( s != null ) {
			try {
				max = Integer.parseInt(s);
			} catch( NumberFormatException e ) {}
		}
		maxRedirects = max;

		// POST リダイレクトの厳格化設定
		if( (s = System.getProperty("kagetaka.http.strictPostRedirect")) == null )
			s = System.getProperty("http.strictPostRedirect");
		// An absent property means false, and Boolean.valueOf treats anything other than "true"
		// (ignoring case) as false.
		strictPostRedirect = ( s != null ) ? Boolean.valueOf(s).booleanValue() : false;
	}

	/////////////////////////////////////////////////////////////
	/** プロキシ使用フラグ */
	protected boolean usingProxy;
	/** ProxyHost */
	protected String proxyHost;
	/** ProxyPort */
	protected int proxyPort;
	/** インタフェース HttpClient */
	protected HttpClient http;
	/** リクエストメッセージヘッダ */
	protected MessageHeader requests;
	/** レスポンスメッセージヘッダ */
	protected MessageHeader responses;
	/** 受信インターフェースストリーム */
	protected InputStream inputStream;
	/** 例外保持 */
	protected Exception rememberedException;
	/** 送信インターフェースストリーム */
	private PosterOutputStream poster;
	/** リクエストメッセージヘッダ設定済みフラグ */
	private boolean setupRequests;
	/** キャッシュ(マネージャ)インターフェース */
	private CacheManager cacheManager;
	/** キャッシュ(ファイル)インターフェース */
	private CacheFile cacheFile;
	/** キャッシュ ファイル インターフェース valid flag */
	private boolean validCacheFile;
	/** POST Data */
	private PostData postData;
	/** Cache 参照 (URLConnectionCache Entry) */
	protected URLConnectionCache.Entry cacheEntry;

	/** 例外時動作フラグ */
	protected boolean responseException;
	/** Instance Follow Redirects */
	protected boolean instanceFollowRedirects = HttpURLConnection.getFollowRedirects();


	/////////////////////////////////////////////////////////////
	/**
	 * インスタンス生成.<br>
	 * {@link URLConnectionCache URLConnectionCache} のエントリを使用する
	 */
	HawkHttpURLConnection( URL url, String proxyHost, int proxyPort, URLConnectionCache.Entry cacheEntry )
	{
		super( url );
		Debug.out.println("++ URL : "+url+" : "+proxyHost+":"+proxyPort);

		// The header maps are created first. cacheEntry is assigned last, so any
		// setRequestProperty call made from setupURLConnection finds it null and is not copied
		// back to the entry.
		this.requests = new MessageHeader();
		this.responses = new MessageHeader();

		// Proxy 設定
		this.setupProxy( proxyHost, proxyPort );

		// Cache の 設定
		cacheEntry.setupURLConnection( this );

		// Cache 参照保持
		this.cacheEntry = cacheEntry;
	}

	/**
	 * @see net.melvorix.kagetaka.protocol.CacheSupported#setupCache(CacheManager,PostData)
	 */
	public void setupCache( CacheManager cm, PostData pd )
	{
		// Once a manager is set, connect() no longer serves the entry's cached file, and
		// getCacheManager() prefers this manager.
		this.cacheManager = cm;
		this.postData = pd;

		// Cache 登録
		this.cacheEntry.setCacheManager( cm );
	}

	/**
	 * @see net.melvorix.kagetaka.protocol.CacheSupported#removeCache
	 */
	public void removeCache()
	{
		// 切断、解放
		this.cacheEntry.dispose();

		// キャッシュ登録されていたら削除
		if( this.validCacheFile && this.cacheManager != null ) {
			// Only a file that was served from the cache or saved completely (validCacheFile) is
			// removed from the manager.
			this.cacheManager.removeEntry( this, this.postData );
		}
	}

	/**
	 * @see net.melvorix.kagetaka.protocol.CacheSupported#getCachePath
	 */
	public String getCachePath()
	{
		// Stays null until connect() finds a cached file or getInputStream() gets one from the
		// manager.
		if( this.cacheFile != null )
			return this.cacheFile.getPath();
		else
			return null;
	}

	/////////////////////////////////////////////////////////////
	// HttpURLConnection
	/////////////////////////////////////////////////////////////
	/**
	 * @see java.net.URLConnection#connect
	 */
	public synchronized void connect()
		throws IOException
	{
		// A second call after a successful connect does nothing.
		if( connected )
			return;

		// キャッシュ取得
		if( this.cacheManager == null ) {
			// The cached file is used only when no manager came through setupCache. The status is
			// then fixed at 200 OK with no network traffic, and responses stays empty.
			if( (this.cacheFile = this.cacheEntry.getCacheFile()) != null ) {
				try {
					if( (this.inputStream = this.cacheFile.getInputStream()) != null ) {
						Debug.out.println("* ruse=" + this.cacheFile.getName() + "," + this.url);
						this.validCacheFile = true;
						this.connected = true;
						this.responseCode = HTTP_OK;
						this.responseMessage = "OK";
						return;
					}
				} catch( IOException ex ) { Debug.out.println(ex); }
			}
		}

		// 接続
		if( this.usingProxy )
			proxiedConnect();
		else
			plainConnect();

		// This point is reached only after an HttpClient was obtained; the request itself is sent
		// later, by getInputStream().
		this.connected = true;
	}

	/**
	 * @see java.net.HttpURLConnection#getResponseCode()
	 */
	public int getResponseCode()
		throws IOException
	{
		// すでに取得済
		if( this.responseCode != -1 )
			return this.responseCode;

		// socket (httpclient) が利用可能とは限らないので、getInputStream()でheaderとる
		try {
			// Fetching the stream fills responses as a side effect. Its exception is swallowed
			// here and surfaces below through rememberedException if no status line arrived.
			getInputStream();
		} catch( Exception ex ) {}

		// レスポンスヘッダの1行目(cached)
		String statusline = this.responses.get(0);
		// With no status line, a remembered failure is rethrown wrapped; otherwise a generic
		// IOException is thrown.
		if( statusline == null ) {
			rethrowException();
			throw new IOException("Invalid response");
		}

		// "HTTP/X.Y"
		if( statusline.startsWith("HTTP/1.") == false )
			return -1;

		int codeStart, codeEnd;

		// Example: for "HTTP/1.1 404 Not Found" the first space is at 8, so codeStart becomes 9
		// and codeEnd 12, giving the message "Not Found" and the code 404. A line such as
		// "HTTP/1.0 200" has no second space, so codeEnd is the length and the message is left as
		// it was.
		codeStart = statusline.indexOf(' ');
		if( codeStart < 0 )
			return -1;

		// simple get HTTP response code (skip spaces)
		for( codeStart++; codeStart < statusline.length() && statusline.charAt(codeStart) == ' '; codeStart++);
		codeEnd = statusline.indexOf(' ', codeStart);
		if( codeEnd == -1 ) {
			codeEnd = statusline.length();
		} else if( codeEnd < statusline.length() ) {
			this.responseMessage = statusline.substring(codeEnd + 1);
		}

		try {
			// Only a successfully parsed code is stored in responseCode; any other outcome returns
			// -1, and a later call parses again.
			return (this.responseCode = Integer.parseInt(statusline.substring(codeStart, codeEnd)));
		} catch(NumberFormatException e) {}

		return -1;
	}

	/**
	 * @see java.net.HttpURLConnection#getOutputStream
	 */
	public OutputStream getOutputStream()
		throws IOException
	{
		// A connection served from the cache has no socket to write to.
		if( this.validCacheFile )
			throw new ProtocolException( "Cannot write output by cache." );

		try {
			if( this.doOutput == false )
				throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");

			// Asking for output silently turns a GET into a POST.
			if( this.method.equals("GET") )
				this.method = "POST";

			// Output is allowed only for POST or PUT, or for any method when the protocol is not
			// "http".
			if( ("POST".equals(this.method) || "PUT".equals(this.method) ||
				"http".equals(this.url.getProtocol()) == false) == false )
			{
				throw new ProtocolException("HTTP method " + this.method +
											" doesn't support output");
			}

			if( this.inputStream != null )
				throw new ProtocolException("Cannot write output after reading input.");

			// Every call returns the same PosterOutputStream. setupRequests later closes it and
			// uses its size for Content-Length, so the body must be written before the input side
			// is read.
			if( this.poster == null )
				this.poster = new PosterOutputStream( POSTER_SIZE );
			return this.poster;
		}
		catch( RuntimeException ex ) {
			// Any failure also drops the client and any open stream.
			release();
			throw ex;
		}
		catch( IOException ex ) {
			release();
			throw ex;
		}
	}

	/**
	 * @see java.net.HttpURLConnection#getInputStream()
	 */
	public synchronized InputStream getInputStream()
		throws IOException
	{
		if( this.doInput == false )
			throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");

		// A failure from an earlier attempt is replayed, wrapped, on every later call, so calling
		// again does not retry the connection.
		if( this.rememberedException != null ) {
			rethrowException();
		}
		// already socket is ready.
		if( this.inputStream != null )
			return this.inputStream;

		// IOException 時に解放するかどうか
		boolean releaseWhenException = true;

		// releaseWhenException stays true except when an HTTP error status is turned into an
		// exception; then the stream is kept open so getErrorStream() can still return it.
		try {
			int nredirects = 0;
			for(;;) {
				// The outer loop starts again after each redirect and reconnects, because
				// followRedirect released the client.
				if( this.connected == false ) {
					// When connect() served a cached file, that stream is returned at once and no
					// request is sent.
					connect();
					// キャッシュ入手？
					if( this.inputStream != null )
						return this.inputStream;
				}

				for(;;) {
					// setupRequests() builds the headers only once; after a POST-to-GET redirect
					// it builds them again because followRedirect cleared its flag.
					try {
						// 送信して、 リクエストストリーム用意
						this.inputStream = this.http.send( setupRequests(), this.poster, this.responses,
														this.method.equals("HEAD") || this.method.equals("TRACE"),
														true );
					} catch( java.io.IOException ioex ) {
						try {
							// When the client reports that a retry is possible, the socket is
							// released and a fresh connect() resends the same headers; otherwise
							// the IOException propagates, and the finally block still releases.
							if( this.http.needRetry() == false )
								throw ioex;	// use finally block
							// retry...
						} finally {
							release();
						}
						// 別のソケットで再試行
						checkIOException( ioex );
						// checkIOException, a no-op hook here, can stop the retry by throwing
						// before the reconnect.
						connect();
						continue;
					}

					// レスポンスコード取得
					int statuscode = getResponseCode();
					// A 2xx response whose stream supports monitoring is mirrored into a cache
					// file from the manager. The file becomes valid only when
					// CacheOutputStream.stop reports a clean end.
					CacheManager cm = getCacheManager();
					// ストリームを監視してキャッシュファイルへ保存する
					if( cm != null && 200 <= statuscode && statuscode < 300
						&& this.inputStream instanceof InputStreamExtension &&
						( this.cacheFile = cm.getFile(this) ) != null ) {
						((InputStreamExtension)this.inputStream).setStreamMonitor(
							new CacheOutputStream(this, this.cacheFile)
						);
					}

					if( this.responseCode == HTTP_NOT_MODIFIED )
						Debug.out.println("* nmod=,"+this.url);
					else
						Debug.out.println("* miss="+(this.cacheFile != null ? this.cacheFile.getName() : "")+","+this.url);

					// Redirects count toward maxRedirects; with the default of 20, the twentieth
					// redirect throws instead of looping again.
					if( followRedirect(statuscode) ) {
						release();
						if( ++nredirects >= maxRedirects ) {
							throw new ProtocolException( "Server redirected too many times ("
														+ nredirects + ")" );
						}
						// break leaves only the inner loop, so the outer loop reconnects to the
						// new target.
						break;
					}

					// with Exception
					if( this.responseException && statuscode >= 400 ) {
						// In exception mode the stream stays open, so the error body can still be
						// read through getErrorStream() after the throw.
						releaseWhenException = false;
						// 404, 410 だけ FileNotFoundException にする
						switch( statuscode ) {
						// 404 and 410 map to FileNotFoundException, and every other status of 400
						// or more maps to a plain IOException.
						case HttpURLConnection.HTTP_NOT_FOUND:
						case HttpURLConnection.HTTP_GONE:
							throw new java.io.FileNotFoundException( this.url.toString() );
						default:
							throw new java.io.IOException( "Server returned HTTP response code: " +
												statuscode + " for URL: " + this.url.toString() );
						}
					}

					// Outside exception mode, 4xx and 5xx bodies are also returned here as the
					// normal stream.
					return this.inputStream;
				}
			}

		} catch( RuntimeException ex ) {
			// Runtime failures are logged, release everything and are remembered just like IO
			// failures.
			Debug.err.println("### ERROR ### HawkHttpURLConnection.getInputStream : "+ex);
			ex.printStackTrace( Debug.err );
			release();
			this.rememberedException = ex;
			throw ex;
		} catch( java.io.IOException ex ) {
			// The failure is remembered even when nothing was released, so later calls to
			// getInputStream replay it.
			if( releaseWhenException ) {
				Debug.out.println("### WARNING ### HawkHttpURLConnection.getInputStream : "+ex);
				ex.printStackTrace( Debug.out );
				release();
			}
			this.rememberedException = ex;
			throw ex;
		}
	}

	// follow 3xx redirects, returning true if this is a case for retry
	private boolean followRedirect( int statuscode )
		throws IOException
	{
		if( getInstanceFollowRedirects() == false )
			return false;

		// Only 300 to 303, 305 and 307 are followed; 304, 306 and anything above 307 go back to
		// the caller unchanged.
		if( statuscode < HTTP_MULT_CHOICE || statuscode == HTTP_NOT_MODIFIED
												|| statuscode == 306
												|| statuscode > 307 )
			return false;

		String location = getHeaderField("Location");
		if( location == null )
			return false;

		// absolute url?
		URL redir;
		try {
			redir = new URL(location);
			if( this.url.getProtocol().equalsIgnoreCase(redir.getProtocol()) == false )
				return false;
		}
		catch( java.net.MalformedURLException mex ) {
			redir = new URL(this.url, location);
		}

		// URLからリダイレクト アドレスに変更
		release();
		// The old response headers are cleared so the next status line is read fresh by
		// getResponseCode.
		this.responses = new MessageHeader();	// 初期化

		// 305 keeps the URL and the method but sends the request through the Location host as a
		// proxy, rewriting only the request line to the full-URL form.
		if( statuscode == HTTP_USE_PROXY ) { // =305
			setupProxy( redir.getHost(), redir.getPort() );
			this.requests.set(0, this.method + " " + getConnectURL() + " " +
							HTTP_VERSION, null);
			return true;
		}

		// POST は strictPostRedirect でなければ (307 を除き) GET に変えてリダイレクトする
		this.url = redir;
		// Example: a POST answered by 302 becomes a GET with a rebuilt header set and no body.
		// With strictPostRedirect, or on a 307, the method and body are kept, and only the request
		// line and Host change.
		if( this.method.equals("POST") && strictPostRedirect == false && statuscode != 307 ) {
			setupRequests = false;
			this.requests = new MessageHeader();
			this.poster = null;
			this.setRequestMethod( "GET" );
		} else {
			this.requests.set(0, this.method + " " + getConnectURL() + " " +
							HTTP_VERSION, null);
			this.requests.set("Host", getHostHeader( false ));
		}
		return true;
	}

	/**
	 * @see java.net.HttpURLConnection#getErrorStream
	 */
	public InputStream getErrorStream()
	{
		// The same stream serves as the error stream whenever a connected response has a status of
		// 400 or more.
		if( this.connected && this.responseCode >= 400 && this.inputStream != null )
			return this.inputStream;
		return null;
	}

	/**
	 * @see java.net.URLConnection#getRequestProperty(String)
	 */
	public String getRequestProperty(String key)
	{
		// Authorization and Proxy-Authorization are hidden from callers, compared ignoring case; a
		// null key skips the check.
		for( int i = 0; key != null && i < EXCLUDE_HEADERS.length; i++ ) {
			if( key.equalsIgnoreCase(EXCLUDE_HEADERS[i]) )
				return null;
		}
		return this.requests.get(key);
	}

	/**
	 * @see java.net.URLConnection#setRequestProperty(String,String)
	 */
	public void setRequestProperty(String key, String value)
	{
		// The superclass call applies its own argument and connected-state checks; the header is
		// then validated, stored locally and copied to the cache entry.
		super.setRequestProperty( key, value );
		// 保護
		checkMessageHeader( key, value );
		this.requests.set( key, value );
		// キャッシュエントリにも設定する
		if( this.cacheEntry != null )
			this.cacheEntry.setRequestProperty( key, value );
	}

	/**
	 * @see java.net.URLConnection#getHeaderField(String)
	 */
	public String getHeaderField(String name)
	{
		try {
			// Each header getter forces the exchange and ignores its failure; the lookup then sees
			// only what responses already holds.
			getInputStream();
		} catch (IOException e) {}
		return this.responses.get(name);
	}

	/**
	 * @see java.net.URLConnection#getHeaderField(int)
	 */
	public String getHeaderField(int n)
	{
		try {
			getInputStream();
		} catch (IOException e) {}
		return this.responses.get(n);
	}

	/**
	 * @see java.net.URLConnection#getHeaderFieldKey(int)
	 */
	public String getHeaderFieldKey(int n)
	{
		try {
			getInputStream();
		} catch (IOException e) {}
		return this.responses.keyAt(n);
	}

	/////////////////////////////////////////////////////////////
	// HttpURLConnection
	/////////////////////////////////////////////////////////////
	/**
	 * @see java.net.HttpURLConnection#disconnect
	 */
	public void disconnect()
	{
		release();
	}


	// HttpURLConnection

	/**
	 * @see java.net.HttpURLConnection#usingProxy
	 */
	public boolean usingProxy()
	{
		return this.usingProxy;
	}

	/**
	 * @see java.net.HttpURLConnection#getInstanceFollowRedirects
	 */
	public boolean getInstanceFollowRedirects()
	{
		return this.instanceFollowRedirects;
	}

	/**
	 * @see java.net.HttpURLConnection#setInstanceFollowRedirects
	 */
	public void setInstanceFollowRedirects(boolean followRedirects)
	{
		this.instanceFollowRedirects = followRedirects;
	}


	/////////////////////////////////////////////////////////////
	// PROTECTED
	/////////////////////////////////////////////////////////////


	/////////////////////////////////////////////////////////////
	/**
	 * プロキシを使わずに接続する
	 */
	protected synchronized void plainConnect()
		throws IOException
	{
		this.http = HttpClient.getInstance( this.url.getProtocol(), this.url.getHost(), this.url.getPort(), false );
	}


	/////////////////////////////////////////////////////////////
	/**
	 * プロキシ経由で接続する
	 */
	protected synchronized void proxiedConnect()
		throws IOException
	{
		this.http = HttpClient.getInstance( this.url.getProtocol(), this.proxyHost, this.proxyPort, true );
	}

	/////////////////////////////////////////////////////////////
	/**
	 * リソースの開放
	 */
	protected synchronized void release()
	{
		// Resetting responseCode to -1 makes getResponseCode parse the status again after the next
		// send.
		this.responseCode = -1;

		if( this.inputStream != null ) {
			InputStream is = this.inputStream;
			this.inputStream = null;

			try {
				is.close();
			} catch( java.io.IOException ioex ) {}
		}

		// connected is cleared only when a client existed, so a connection served from the cache
		// stays connected after release.
		if( this.http != null ) {
			this.http.dispose();
			this.http = null;
			this.connected = false;
		}
	}

	/////////////////////////////////////////////////////////////
	/**
	 * プロキシ設定を行う
	 *
	 * @param host ホスト名。 null可(no proxy指定)
	 * @param port ポート番号
	 */
	protected void setupProxy( String host, int port )
	{
		// A null host turns proxying off; the port is stored either way.
		this.usingProxy = host != null;
		this.proxyHost = host;
		this.proxyPort = port;
	}


	//////////////////////////////////////////////////////////
	/**
	 * プロパティ文字列が不正な文字列かどうかチェックする。
	 *
	 * @param key プロパティ名
	 * @param value プロパティ値(null許容)
	 */
	protected void checkMessageHeader(String key, String value)
	{
		char LF = '\n';
		int index;
		// Keys may not contain any newline.
		if( (index = key.indexOf(LF)) != -1 ) {
			throw new IllegalArgumentException("Illegal character(s) in message header field: " + key);
		}

		// null は有効である
		if( value == null )
			return;

		index = 0;
		// A newline in a value is allowed only when a space or tab follows it, as in a folded
		// continuation. For example, "a\n b" passes, while "a\nb" or a trailing "\n" throws.
		while( (index = value.indexOf(LF, index)) != -1 ) {
			index++;
			if( index >= value.length() ||
				(value.charAt(index) != ' ' && value.charAt(index) != '\t') )
			{
				throw new IllegalArgumentException("Illegal character(s) in message header value: " + value);
			}
		}
	}

	/////////////////////////////////////////////////////////////
	/**
	 * URLアドレスを取得する
	 * プロキシが無い場合は、内部URLで、プロキシがある場合は フルパスのURLとなる。
	 */
	protected String getConnectURL()
	{
		// Through a proxy the request line needs the absolute URL; on a direct connection it needs
		// only the file part, and an empty file is sent as "/".
		return this.usingProxy ? URLUtils.getFullPath( this.url ) : ( this.url.getFile().length() == 0 ? "/" : this.url.getFile() );
	}

	/////////////////////////////////////////////////////////////
	/**
	 * ホストヘッダ生成<br>
	 *
	 * @param mustPort trueなら、ポート番号を必ず付ける
	 * @return "host[:port]"
	 */
	protected String getHostHeader( boolean mustPort )
	{
		String host = this.url.getHost();
		int port = this.url.getPort();
		int def_port = getDefaultPort();
		// Examples: port -1 or 80 gives "host", and port 8080 gives "host:8080"; with mustPort and
		// port -1 the result is "host:80".
		if( mustPort || port != -1 && port != def_port ) {
			host = host + ":" + String.valueOf((port != -1) ? port : def_port);
		}
		return host;
	}

	/////////////////////////////////////////////////////////////
	/**
	 * <BR>指定したURLに対するデフォルトのポート番号を返します。
	 * はじめにURLがアクセスした時に、使用されます。
	 * @return デフォルトのポート番号
	 */
	protected int getDefaultPort()
	{
		return 80;
	}

	/////////////////////////////////////////////////////////////
	/**
	 * リクエストメッセージヘッダ設定<br>
	 */
	protected MessageHeader setupRequests()
	{
		// 一度だけ
		if( this.setupRequests )
			return this.requests;

		// リクエストヘッダ用意
		this.requests.prepend(this.method + " " + getConnectURL() + " "
				+ HTTP_VERSION, null);
		// The request line was just prepended as entry 0, and followRedirect later rewrites it in
		// place. The defaults use setIfNotSet so headers supplied by the caller win. this.http
		// must already exist, so connect() has to run first.
		this.requests.setIfNotSet("Host", getHostHeader( false ));
		this.requests.setIfNotSet("Accept", ACCEPT_STRING);

		// keep-alive requests
		if( this.http.candoHttpKeepAlive() ) {
			// Proxied requests announce keep-alive with Proxy-Connection, and direct ones with
			// Connection.
			if( this.usingProxy )
				this.requests.setIfNotSet("Proxy-Connection", "keep-alive");
			else
				this.requests.setIfNotSet("Connection", "keep-alive");
		}

		// If-Modified-Since 用意
		long ifm = getIfModifiedSince();
		// Zero, the URLConnection default, means no conditional request.
		if( ifm > 0 ) {
			String ims;
			// SimpleDateFormat is not thread-safe, and this instance is static and shared by all
			// connections, hence the lock.
			synchronized( modifiedSinceFormat ) {
				ims = modifiedSinceFormat.format(new Date(ifm));
			}
			this.requests.setIfNotSet("If-Modified-Since", ims);
		}

		// キャッシュ防止
		if( getUseCaches() == false ) {
			// Disabling caches only adds no-cache headers; it does not stop connect() from serving
			// the file cache.
			this.requests.setIfNotSet("Cache-Control", "no-cache");
			this.requests.setIfNotSet("Pragma", "no-cache");
		}

		// ポスター用意
		if( this.poster != null ) {
			// The body is closed before its size is taken, and Content-Length is set
			// unconditionally, so it overrides any value the caller gave.
			synchronized( this.poster ) {
				// 閉じる
				try {
					this.poster.close();
				} catch( IOException e ) {}

				// Content-Type: x-www-form-urlencoded
				if( this.method.equals("PUT") == false )
					this.requests.setIfNotSet("Content-Type", "application/x-www-form-urlencoded");

				// default HTTP Content-Length
				this.requests.set("Content-Length", String.valueOf(this.poster.size()));
			}
		}

		// The flag stops a second request line being prepended on retries; followRedirect clears
		// it when it switches a POST to a GET.
		this.setupRequests = true;

		return this.requests;
	}

	/////////////////////////////////////////////////////////////
	/**
	 * IOException時の検出・・・ stub
	 * @param ex 検出した例外
	 */
	protected void checkIOException( java.io.IOException ex )
		throws java.io.IOException
	{
		// stub...
	}

	// private

	/////////////////////////////////////////////////////////////
	/**
	 * 例外の再スロー
	 */
	private void rethrowException()
		throws java.io.IOException
	{
		if( this.rememberedException != null ) {
			// Runtime failures are replayed as CausedRuntimeException, and all others as
			// CausedIOException.
			if( this.rememberedException instanceof RuntimeException )
				throw new CausedRuntimeException( this.rememberedException );
			throw new CausedIOException( this.rememberedException );
		}
	}

	/////////////////////////////////////////////////////////////
	/**
	 * 使用するキャッシュマネージャを取得する
	 */
	private CacheManager getCacheManager()
	{
		// The manager from setupCache wins over the entry's manager; getInputStream and
		// CacheOutputStream both resolve it here.
		return this.cacheManager != null ? this.cacheManager : this.cacheEntry.getCacheManager();
	}


	/////////////////////////////////////////////////////////////
	// INNER CLASS
	//---------------------------------------------------------
	/**
	 * ファイルへキャッシュ保存
	 */
	private final static class CacheOutputStream
		extends FileOutputStream
		implements StreamMonitor
	{
		private File file;	// null means stopped
		private boolean error;	// write error occurred
		private final HawkHttpURLConnection connection;

		private CacheOutputStream( HawkHttpURLConnection connection, File file ) throws IOException
		{
			// The file is opened here, so a cache file that cannot be created makes getInputStream
			// fail with an IOException before the monitor is attached.
			super(file);
			this.connection = connection;
			this.file = file;
		}

		/**
		 * @see net.melvorix.kagetaka.net.StreamMonitor#pass(int)
		 */
		public void pass( int ch )
		{
			if( this.error )
				return;

			// A write failure is recorded and later writes are skipped, so the download goes on
			// while the cache copy is dropped at stop.
			try {
				write( ch );
			} catch( IOException e ) {
				this.error = true;
			}
		}

		/**
		 * @see net.melvorix.kagetaka.net.StreamMonitor#pass(byte[],int,int)
		 */
		public void pass( byte[] b, int offset, int len )
		{
			if( this.error )
				return;

			try {
				write( b, offset, len );
			} catch( IOException e ) {
				this.error = true;
			}
		}

		/**
		 * @see net.melvorix.kagetaka.net.StreamMonitor#stop(int)
		 */
		public void stop( int cause )
		{
			// Locking the connection serialises stop with the connection's synchronized methods,
			// and file == null turns a second stop into a no-op.
			synchronized( this.connection ) {
				if( file == null )
					return;
				try {
					try {
						close();
						// The file is kept only when no write error occurred and the cause is 0 or
						// 1; it then becomes the entry's cached copy and is registered with the
						// manager.
						if( this.error == false && ((cause == 0) || (cause == 1)) ) {
							Debug.out.println( "* save=" + (connection.cacheFile != null ? connection.cacheFile.getName() : "") + "," + file.length() + "," + connection.url );
							connection.validCacheFile = true;	// complete (valid file)
							connection.cacheEntry.setCacheFile( connection.cacheFile );
							// 成功したファイルを登録
							CacheManager cm = connection.getCacheManager();
							if( cm != null ) {
								cm.addEntry( connection, connection.postData, connection.cacheFile );
							}
							return;
						}
					} catch( IOException ioex ) {}
					// Any other outcome, including a failed close, deletes the partial file.
					Debug.out.println( "* drop=" + (connection.cacheFile != null ? connection.cacheFile.getName() : "") + "," + file.length() + "," + cause + "," + connection.url );
					connection.cacheFile.delete();
				} finally {
					file = null;
				}
			}
		}

	}
	//---------------------------------------------------------
}
