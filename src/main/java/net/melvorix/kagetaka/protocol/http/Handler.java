/*
 * Serves as the http stream handler and forwards every openConnection call to a SuperHandler
 * implementation chosen once, when the handler is constructed. The class name is built from a
 * fixed package, the value of Protocol.getBaseProtocolSet() and the suffix "Handler". For example,
 * a value of "Hawk2" loads Hawk2Handler.
 */
package net.melvorix.kagetaka.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.protocol.SuperHandler;

public class Handler
	extends URLStreamHandler
{
	/** Handler 実装 */
	private SuperHandler handler;

	/////////////////////////////////////////////////////////////
	/**
	 * インスタンス生成.<br>
	 */
	public Handler()
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String clsname = new StringBuffer( "net.melvorix.kagetaka.protocol.http." )
					.append( Protocol.getBaseProtocolSet() )
					.append( "Handler" ).toString();
		try {
			// Class.newInstance needs an accessible no-argument constructor, and the cast fails
			// with ClassCastException if the loaded class does not implement SuperHandler.
			this.handler = (SuperHandler)Class.forName(clsname).newInstance();
		}
		catch( java.lang.NoClassDefFoundError e ) {
			// A missing dependency shows up as NoClassDefFoundError; rewrapping it lets callers
			// handle it through the declared checked exceptions.
			throw new ClassNotFoundException( e.getMessage() );	// convert Error to Exception...
		}
	}

	/////////////////////////////////////////////////////////////
	/**
	 * Connecting Host and openConnection always return kagetaka URLConnection
	 */
	public synchronized URLConnection openConnection( URL url )
		throws IOException
	{
		return this.handler.openConnection( url );
	}

	/////////////////////////////////////////////////////////////
	/**
	 * <BR>override
	 * <BR>
	 * <BR>指定したURLに対するデフォルトのポート番号を返します。
	 * はじめにURLがアクセスした時に、使用されます。
	 * @return デフォルトのポート番号
	 */
	protected int getDefaultPort()
	{
		// Port 80 is reported for http URLs that give no explicit port.
		return 80;
	}
}
