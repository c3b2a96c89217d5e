package net.melvorix.kagetaka.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import net.melvorix.kagetaka.io.TextOutputStream;

/**
 * A client of one server over one socket. A SOCKS proxy named by the system properties
 * socksProxyHost and socksProxyPort is used by the socket itself.
 */
public class NetworkClient
{
	/** The encoding of the text the client writes: request lines and header fields. */
	public static final String defaultOutputEncoding = "ISO-8859-1";

	protected Socket serverSocket;
	/** Writes to the server; null while closed. */
	public TextOutputStream serverOutput;
	/** Reads from the server; null while closed. */
	public InputStream serverInput;

	public NetworkClient()
	{
	}

	/**
	 * Opens a client connected to the host and port.
	 */
	public NetworkClient(String host, int port)
		throws
			IOException
	{
		openServer(host, port);
	}

	/**
	 * Connects to the host and port and sets up the streams; a connection already open is
	 * closed first.
	 */
	public void openServer(String host, int port)
		throws
			IOException, UnknownHostException
	{
		if (serverSocket != null) {
			closeServer();
		}
		serverSocket = new Socket(host, port);
		serverOutput =
			new TextOutputStream(
						new BufferedOutputStream(serverSocket.getOutputStream()),
						defaultOutputEncoding);
		serverInput = new BufferedInputStream(serverSocket.getInputStream());
	}

	/**
	 * Closes the connection; closing a closed client does nothing.
	 */
	public void closeServer()
		throws
			IOException
	{
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
		}
		finally {
			serverSocket = null;
			serverInput = null;
			serverOutput = null;
		}
	}
}
