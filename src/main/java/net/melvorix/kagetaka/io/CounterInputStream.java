package net.melvorix.kagetaka.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts bytes read or skipped and reports the running total to the listener. Bytes counted after
 * a mark stay provisional in temporary until a mark or reset settles them.
 */
public class CounterInputStream extends FilterInputStream {
	private CounterListener listener;
	private boolean marked = false;
	private long length = 0;
	private long temporary = 0;

	public CounterInputStream(InputStream is, CounterListener listener) {
		super(is);
		this.listener = listener;
	}

	int result;
	public int read() throws IOException {
		result = super.read();
		if (result != -1)
			append(1);
		return result;
	}
	public int read(byte[] b) throws IOException {
		result = super.read(b);
		if (result > 0)
			append(result);
		return result;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		result = super.read(b, off, len);
		if (result > 0)
			append(result);
		return result;
	}

	long skipped;
	public long skip(long n) throws IOException {
		skipped = super.skip(n);
		if (skipped > 0)
			append(skipped);
		return skipped;
	}

	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		if (readlimit > 0)
			this.marked = true;
		else
			this.marked = false;
		// A new mark makes the bytes counted since the previous mark permanent.
		this.length += this.temporary;
		this.temporary = 0;
	}

	/**
	 * A successful reset drops the bytes counted since the mark, so reread bytes are not counted
	 * twice. If reset fails, they are kept in the total.
	 */
	public synchronized void reset() throws IOException {
		try {
			super.reset();
		}
		catch (IOException e) {
			this.marked = false;
			this.length += this.temporary;
			this.temporary = 0;
			throw e;
		}
		if (this.listener != null && this.temporary > 0)
			this.listener.changeLength(this.length);
		this.temporary = 0;
	}

	private void append(long add) {
		if (this.marked)
			this.temporary += add;
		else
			this.length += add;

		if (this.listener != null)
			this.listener.changeLength(this.temporary + this.length);
	}
}
