package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.net.UnknownHostException;

import net.melvorix.kagetaka.Debug;

/**
 * One socket to an HTTP server or proxy, which KeepAliveManager can keep between requests. The
 * prev/next links belong to the manager's list.
 */
class HttpConnection extends NetworkClient
{
	/** Idle time kept when the server names none (ms). */
	static final int DEFAULT_TIMEOUT = 5000;

	final String protocol;
	final String serverHost;
	final int serverPort;
	final boolean usingProxy;

	HttpConnection prev;
	HttpConnection next;

	/** Taken from the keep-alive pool rather than newly opened. */
	boolean reused;
	/** Idle time the server allows (ms); set from the last response. */
	int timeout = DEFAULT_TIMEOUT;
	private boolean keepingAlive;
	private long expiration;


	/**
	 * The socket is not opened here; open() does it.
	 */
	HttpConnection(String protocol, String host, int port, boolean usingProxy)
		throws
			UnknownHostException, IOException
	{
		this.protocol = protocol;
		this.serverHost = host;
		this.serverPort = port;
		this.usingProxy = usingProxy;
	}


	void open()
		throws
			IOException
	{
		if (serverSocket != null) {
			throw new IOException("Already opened");
		}
		openServer(serverHost, serverPort);
		serverSocket.setTcpNoDelay(true);
		Debug.out.println(
						"% " + Integer.toHexString(hashCode()) +
							(usingProxy ? ", openet: " : ", opened: ") + protocol + "://" + serverHost + ":" + serverPort);
	}


	/**
	 * Closes the socket; errors are ignored.
	 */
	void close()
	{
		try {
			closeImpl();
		}
		catch (IOException e) {
		}
	}


	void closeImpl()
		throws
			IOException
	{
		closeServer();
	}


	/**
	 * Called when the pool hands the connection out again.
	 */
	void reuse()
	{
		reused = true;
	}


	/**
	 * Starts the idle time; called when the connection goes back to the pool.
	 */
	void idle()
	{
		expiration = System.currentTimeMillis() + timeout;
	}


	/**
	 * Open and not idle for longer than the server allows.
	 */
	boolean isAlive()
	{
		return serverSocket != null && serverSocket.isClosed() == false &&
			System.currentTimeMillis() < expiration;
	}


	/**
	 * Whether the last response lets the connection serve another request.
	 */
	boolean isKeepingAlive()
	{
		return keepingAlive;
	}


	void setKeepingAlive(boolean keepingAlive)
	{
		this.keepingAlive = keepingAlive;
	}
}
