/*
 * Serves about: pages from memory as UTF-8 HTML. connect builds the page once and keeps its bytes.
 * getInputStream and the Content-Length header both call connect first, so either may be used
 * before an explicit connect, while Content-Type is answered without connecting. Only two names
 * succeed: an empty name gives the program page, and the blank name gives the blank page.
 */
package net.melvorix.kagetaka.protocol.about;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.Resource;

/**
 * about: の URLConnection.
 * <p>
 * about:blank は空のページ、about: はこのプログラムについてのページを返す.
 * ほかの名前は FileNotFoundException になる.
 */
public class AboutURLConnection
	extends URLConnection
{
	/////////////////////////////////////////////////////////////
	/** リソース */
	private static final String RESOURCE = "net.melvorix.kagetaka.protocol.about.Resources";
	/** コンテントタイプ */
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	/** ページのデータ */
	private byte[] data;

	/////////////////////////////////////////////////////////////
	/**
	 * インスタンス生成.<br>
	 */
	AboutURLConnection( URL url )
	{
		super( url );
	}

	/////////////////////////////////////////////////////////////
	/**
	 * ページを作る.
	 * @see java.net.URLConnection#connect
	 */
	public synchronized void connect()
		throws IOException
	{
		if( this.connected )
			return;

		String name = this.url.getFile();
		// Drops one leading slash so that a path of "/blank" is handled like "blank".
		if( name.startsWith("/") )
			name = name.substring(1);

		String page;
		// An empty name, as in a bare "about:", fills the page with the program version and the
		// Java and OS properties.
		if( name.length() == 0 ) {
			page = Resource.getMessage( RESOURCE, "about.page", new Object[] {
						Resource.getMessage( "kagetaka.version", null ),
						System.getProperty( "java.version" ),
						System.getProperty( "java.vendor" ),
						System.getProperty( "os.name" ),
						System.getProperty( "os.version" ) } );
		} else if( About.BLANK.equals(About.ABOUT + name) ) {
			page = Resource.getMessage( RESOURCE, "about.blank", null );
		} else {
			throw new FileNotFoundException( this.url.toString() );
		}
		this.data = page.getBytes( "UTF-8" );
		// Set only after the bytes exist, so an unknown name throws again on every call.
		this.connected = true;
	}

	/**
	 * @see java.net.URLConnection#getInputStream
	 */
	public InputStream getInputStream()
		throws IOException
	{
		connect();
		return new ByteArrayInputStream( this.data );
	}

	/**
	 * Content-Type と Content-Length だけを持つ.
	 * @see java.net.URLConnection#getHeaderField(String)
	 */
	public String getHeaderField( String name )
	{
		if( "content-type".equalsIgnoreCase(name) )
			return CONTENT_TYPE;
		if( "content-length".equalsIgnoreCase(name) ) {
			try {
				// For an unknown name connect throws; the exception is swallowed here and the
				// header comes back as null.
				connect();
				// This is the length of the UTF-8 bytes, not the number of characters in the page.
				return String.valueOf( this.data.length );
			} catch( IOException e ) {}
		}
		return null;
	}
}
