/*
 * Copies the bytes read from the wrapped stream to an output stream, in stream order. Skip also
 * goes through read, so skipped bytes are copied too. The output is closed at end of stream, when
 * a given total length has been copied, or on close, which first drains whatever bytes are
 * available. Mark and reset are tracked, so bytes replayed after a reset are not written again.
 */
package net.melvorix.kagetaka.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends FilterInputStream
{
    private static final int BUFFER_SIZE = 512;

    /**
     * A totalLength of -1 means unknown. readLength counts the bytes copied and is kept only when
     * the length is known.
     */
    private int totalLength;
    private int readLength;

    private Object osLock = new Object();
    private OutputStream os;
    private boolean osClosed;

    /**
     * markOffset counts the bytes read since the mark. overOffset is how many upcoming bytes were
     * already copied before a reset and must not be written again.
     */
    private boolean isMarked;
    private int markOffset;
    private int overOffset;

    public TeeInputStream(InputStream in, OutputStream os)
    {
        this(in, os, -1);
    }

    public TeeInputStream(InputStream in, OutputStream os, int length)
    {
        super(in);
        this.os = os;
        this.totalLength = length;
    }

    public int read() throws IOException
    {
        int b;
        b = in.read();
        if (b != -1) {
            // A replayed byte is not copied but is still counted from the mark.
            if (overOffset > 0) {
                overOffset--;
                markOffset++;
            }
            else {
                os.write(b);
                if (isMarked)
                    markOffset++;
                if (totalLength != -1) {
                    readLength++;
                    if (readLength == totalLength)
                        closeOutputStream(false);
                }
            }
        }
        else {
            closeOutputStream(false);
        }
        return b;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        int length = in.read(b, off, len);
        if (length != -1) {
            if (overOffset > 0) {
                // Example: after a reset overOffset is 10 and a read returns 15, so only the last
                // 5 bytes are written and overOffset drops to 0. Had the read returned 8, nothing
                // would be written and 2 would remain to skip.
                if (overOffset < length) {
                    os.write(b, off + overOffset, length - overOffset);
                    if (totalLength != -1) {
                        readLength += length - overOffset;
                        if (readLength == totalLength)
                            closeOutputStream(false);
                    }
                    overOffset = 0;

                }
                else {
                    overOffset -= length;
                }
                markOffset += length;
            }
            else {
                os.write(b, off, length);
                if (isMarked)
                    markOffset += length;
                if (totalLength != -1) {
                    readLength += length;
                    if (readLength == totalLength)
                        closeOutputStream(false);
                }
            }
        }
        else {
            closeOutputStream(false);
        }
        return length;
    }

    public long skip(long n) throws IOException
    {
        if (n == 0)
            return 0;

        // Reads in chunks of at most 512 bytes and returns fewer than n only when end of stream
        // comes first.
        int size = (n < BUFFER_SIZE) ? (int) n : BUFFER_SIZE;
        byte[] buffer = new byte[size];

        long skip = n;
        do {
            int length = read(buffer, 0, (skip < size) ? (int) skip : size);
            if (length == -1)
                return (n - skip);
            skip -= length;
        } while (skip > 0);

        return n;
    }

    public void close() throws IOException
    {
        if (in == null)
            return;

        closeOutputStream(true);
        super.close();
    }

    public synchronized void mark(int readlimit) 
    {
        super.mark(readlimit);
        // A limit of zero or less turns mark tracking off.
        if (readlimit > 0) {
            isMarked = true;
            markOffset = 0;
        }
        else {
            isMarked = false;
            markOffset = 0;
        }
    }

    public synchronized void reset()  throws IOException 
    {
        try {
            super.reset();
            // Every byte read since the mark will be read again, so those bytes are added to the
            // count to skip.
            overOffset += markOffset;
            markOffset = 0;
        }
        catch (IOException e) {
            isMarked = false;
            markOffset = 0;
            overOffset = 0;
            throw e;
        }
    }

    private void closeOutputStream(boolean read)
    {
        // Draining happens only on close and only while the known length is unmet. It reads at
        // most the bytes available now, capped at the bytes still expected, through read so they
        // are copied, and it ignores errors.
        if (read && (totalLength == -1 || readLength < totalLength)) {
            try {
                int available = available();
                if (available > 0) {
                    if (totalLength > 0)
                        available = Math.min(available, totalLength - readLength);
                    byte[] buffer = new byte[available];
                    for (int readLength; (readLength = read(buffer, 0, available)) != -1; ) {
                        available -= readLength;
                        if (available <= 0)
                            break;
                    }
                }
            }
            catch (IOException e) {
            }
        }
        // The lock and flag make the output close once, whichever path reaches it first; flush and
        // close errors are ignored.
        synchronized (osLock) {
            if (!osClosed) {
                try {
                    os.flush();
                    os.close();
                }
                catch (IOException e) {
                }
                osClosed = true;
            }
        }
    }
}
