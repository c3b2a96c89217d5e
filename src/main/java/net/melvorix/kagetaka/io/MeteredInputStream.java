/*
 * Counts the bytes taken from a wrapped stream by reads and skips, and reports each new running
 * total to the changed hook, which subclasses override. Mark and reset are passed through to the
 * wrapped stream, and the count is saved at mark and restored on reset, so the total follows the
 * stream position. After close, read, skip, available and reset throw "Stream closed", mark does
 * nothing and markSupported returns false.
 */
package net.melvorix.kagetaka.io;

import java.io.IOException;
import java.io.InputStream;

public class MeteredInputStream extends InputStream
{
    protected InputStream in;
    protected long readLength = 0;

    /**
     * markLimit keeps the readlimit given to mark, and markLength counts down the bytes still
     * allowed before the mark becomes invalid, with -1 meaning invalid.
     */
    protected int markLimit = -1;
    protected int markLength;
    protected long markedCount;

    public MeteredInputStream(final InputStream in)
    {
        this.in = in;
    }

    public synchronized int read()
        throws IOException
    {
        ensureOpen();
        final int n = in.read();
        append((n != -1) ? 1 : -1);
        return n;
    }

    public synchronized int read(final byte b[], final int off, final int len)
        throws IOException
    {
        ensureOpen();
        final int readlen = in.read(b, off, len);
        append(readlen);
        return readlen;
    }

    public synchronized long skip(final long n)
        throws IOException
    {
        ensureOpen();
        final long skipped = in.skip(n);
        append(skipped);
        return skipped;
    }

    public synchronized int available()
        throws IOException
    {
        ensureOpen();
        return in.available();
    }

    public void close()
        throws IOException 
    {
        if (in == null)
            return;

        try {
            in.close();
        }
        finally {
            in = null;
        }
    }

    public synchronized void mark(final int readlimit)
    {
        if (in == null)
            return;

        in.mark(readlimit);
        markedCount = readLength;
        markLimit = readlimit;
        markLength = readlimit;
    }

    public synchronized void reset()
        throws IOException 
    {
        ensureOpen();
        if (markLength < 0)
            throw new IOException("Resetting to an invalid mark");

        in.reset();
        // The full allowance is restored, so the same readlimit applies again from the mark, and
        // changed fires only if the count actually moved back.
        if (readLength != markedCount) {
            readLength = markedCount;
            markLength = markLimit;
            changed(readLength);
        }
    }

    public boolean markSupported()
    {
        return (in == null) ? false : in.markSupported();
    }

    protected void changed(final long length)
    {
    }

    private void append(long count)
        throws IOException
    {
        // -1 means end of stream, so nothing is counted.
        if (count == -1)
            return;

        readLength += count;
        // Reading past the limit invalidates the mark. After mark(10), reading 12 bytes gives -2,
        // which is clamped to -1, and reset then throws. Reading exactly 10 bytes leaves 0, and
        // reset still works.
        if (markLength >= 0 && (markLength -= count) < -1)
            markLength = -1;
        changed(readLength);
    }

    private void ensureOpen()
        throws IOException
    {
        if (in == null)
            throw new IOException("Stream closed");
    }
}
