package net.melvorix.kagetaka.net;

import java.io.IOException;

/**
 * The server's certificate does not name the host that was asked for.
 */
public class HostnameWrongException extends IOException
{
	public HostnameWrongException(String message)
	{
		super(message);
	}
}
