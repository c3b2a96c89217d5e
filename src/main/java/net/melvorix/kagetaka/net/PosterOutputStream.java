package net.melvorix.kagetaka.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds the body of a request in memory, so that its length is known before it is sent and it
 * can be sent again on a retry. Writes after close are ignored.
 */
public class PosterOutputStream extends ByteArrayOutputStream
{
	private boolean closed;

	public PosterOutputStream(int size)
	{
		super(size);
	}

	public synchronized void write(int b)
	{
		if (!closed) {
			super.write(b);
		}
	}

	public synchronized void write(byte[] b, int off, int len)
	{
		if (!closed) {
			super.write(b, off, len);
		}
	}

	public synchronized void close()
		throws
			IOException
	{
		closed = true;
	}
}
