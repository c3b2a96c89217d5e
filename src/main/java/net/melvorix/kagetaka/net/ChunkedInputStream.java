/*
 * Decodes an HTTP chunked transfer body from the connection's raw stream. Reads, skips and
 * available stay within the current chunk, and the next chunk header is parsed as soon as a chunk
 * ends. So the zero-size final chunk is noticed right after the last data byte, its trailer lines
 * are merged into the response headers, and the connection is passed to http.release once. While a
 * mark is set, data flows through an internal buffer so reset can replay it; otherwise reads go
 * straight to the chunk decoder. An IOException releases the connection with cause -2 before it is
 * rethrown, and an attached StreamMonitor sees the body bytes taken from the connection.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream implements InputStreamExtension
{
    /**
     * END_OF_CHUNK waits for the CR/LF after chunk data, AWAITING_CHUNK waits for a size line,
     * READING_CHUNK has chunkOdd data bytes left, and DONE follows the final chunk.
     */
    private final static int STATE_END_OF_CHUNK   = 1;
    private final static int STATE_AWAITING_CHUNK = 2;
    private final static int STATE_READING_CHUNK  = 3;
    private final static int STATE_DONE           = 4;

    protected HttpClient http;
    protected InputStream in;
    protected MessageHeader responses;
    /**
     * While a mark is set, buffer holds the bytes from the mark on. bufferPointer is the next byte
     * to return and bufferOdd is the count of unread bytes after it. markPointer is -1 when no
     * mark is set.
     */
    protected byte[] buffer;
    protected int bufferPointer;
    protected int bufferOdd;
    protected int markPointer = -1;
    protected int markLimitSize;

    private int state;
    /**
     * Data bytes left in the current chunk.
     */
    private int chunkOdd;

    private StreamMonitor streamMonitor;

    ChunkedInputStream(HttpClient http, InputStream in, MessageHeader responses)
    {
        this.http = http;
        this.in = in;
        this.responses = responses;
        this.state = STATE_AWAITING_CHUNK;
    }

    public synchronized int read()
        throws IOException
    {
        ensureOpen();
        try {
            // With an empty buffer and no mark, the byte is read straight from the chunk. With a
            // mark, the buffer is filled first so the byte can be replayed. If fill leaves
            // nothing, the mark was dropped or nothing arrived, and the call starts again.
            if (bufferOdd == 0) {
                if (markPointer < 0)
                    return readImpl();
                if (!fill(1))
                    return -1;
                if (bufferOdd == 0)
                    return read();
            }

            final int b = buffer[bufferPointer] & 0xFF;
            bufferPointer++;
            bufferOdd--;

            return b;
        }
        catch (IOException e) {
            release(-2);
            throw e;
        }
    }

    public synchronized int read(final byte b[], final int off, final int len)
        throws IOException 
    {
        ensureOpen();
        // The off + len >= 0 test catches int overflow: an off and len of Integer.MAX_VALUE sum to
        // a negative number and are rejected.
        if ((off >= 0) && (len >= 0) && (off + len >= 0) && (b.length - (off + len) >= 0)) {
            // OK
        }
        else {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0)
            return 0;

        try {
            if (bufferOdd == 0) {
                if (markPointer < 0)
                    return readImpl(b, off, len);
                if (!fill(len))
                    return -1;
                if (bufferOdd == 0)
                    return read(b, off, len);
            }

            final int readlen = (len <= bufferOdd) ? len : bufferOdd;
            System.arraycopy(buffer, bufferPointer, b, off, readlen);
            bufferPointer += readlen;
            bufferOdd -= readlen;

            return readlen;
        }
        catch (IOException e) {
            release(-2);
            throw e;
        }
    }

    public synchronized long skip(final long n) 
        throws IOException
    {
        ensureOpen();
        if (n == 0)
            return 0;

        try {
            if (markPointer < 0)
                return skipImpl(n);

            if (bufferOdd == 0) {
                // Lengths above the int range are capped, and at end of body 0 is reported as
                // skipped.
                if (!fill((n <= Integer.MAX_VALUE) ? (int) n : Integer.MAX_VALUE))
                    return 0;
                if (bufferOdd == 0)
                    return skip(n);
            }

            final int skipped = (n <= bufferOdd) ? (int) n : bufferOdd;
            bufferPointer += skipped;
            bufferOdd -= skipped;

            return skipped;
        }
        catch (IOException e) {
            release(-2);
            throw e;
        }
    }

    public synchronized int available()
        throws IOException 
    {
        ensureOpen();
        try {
            // Counts only buffered bytes, or raw bytes within the current chunk, so the CR/LF and
            // the next size line are never reported.
            return (bufferOdd > 0) ? bufferOdd : (chunkOdd == 0) ? 0
                : Math.min(in.available(), chunkOdd);
        }
        catch (IOException e) {
            release(-2);
            throw e;
        }
    }

    public synchronized void close() 
        throws IOException
    {
        if (in == null)
            return;

        try {
            // With a monitor attached, the available rest of the body is read through skip so the
            // monitor still sees it. Bytes that have not arrived yet are not waited for.
            if (streamMonitor != null) {
                for (int len; (len = available()) > 0; )
                    skip(len);
            }

            // Cause -1 marks a close; it has no effect if the body already ended and the
            // connection was released.
            release(-1);
        }
        finally {
            in = null;
            buffer = null;
        }
    }

    private void release(int cause)
    {
        // http is cleared after the first call, so the connection and the monitor are released at
        // most once. The second argument to http.release is true for any non-zero cause.
        if (http == null)
            return;

        try {
            http.release(in, (cause != 0));
        }
        finally {
            http = null;
            if (streamMonitor != null) {
                try {
                    streamMonitor.stop(cause);
                }
                finally {
                    streamMonitor = null;
                }
            }
        }
    }

    public synchronized void mark(int readlimit)
    {
        markLimitSize = readlimit;
        // With no unread buffered bytes, the buffer is reused from its start.
        if (bufferOdd == 0)
            bufferPointer = 0;
        markPointer = (readlimit >= 0) ? bufferPointer : -1;
    }

    public synchronized void reset() 
        throws IOException 
    {
        ensureOpen();
        if (markPointer < 0)
            throw new IOException("Resetting to an invalid mark");

        // Example: markPointer 0, bufferPointer 40 and bufferOdd 10 become bufferPointer 0 and
        // bufferOdd 50, so the 40 bytes are returned again.
        bufferOdd += bufferPointer - markPointer;
        bufferPointer = markPointer;
    }

    public boolean markSupported()
    {
        return true;
    }

    private int readImpl()
        throws IOException
    {
        int ret;

        switch (state) {
        // Both states parse the next header and then fall through to read data; a false return
        // means the final chunk was reached.
        case STATE_END_OF_CHUNK:
            // FALLTHROUGH
        case STATE_AWAITING_CHUNK:
            if (!setupNextChunk())
                return -1;
        case STATE_READING_CHUNK:
            break;
        case STATE_DONE:
            return -1;
        }

        // The header promised more bytes, so end of stream here is an error.
        if ((ret = in.read()) == -1)
            throw new IOException("Premature EOF");

        if (streamMonitor != null)
            streamMonitor.pass(ret);

        // Parsing the next header right away lets the final chunk end the body and release the
        // connection without another read.
        if (--chunkOdd == 0) {
            state = STATE_END_OF_CHUNK;
            setupNextChunk();
        }

        return ret;
    }

    private int readImpl(final byte[] b, final int off, final int len)
        throws IOException
    {
        int readlen;

        switch (state) {
        case STATE_END_OF_CHUNK:
            // FALLTHROUGH
        case STATE_AWAITING_CHUNK:
            if (!setupNextChunk())
                return -1;
        case STATE_READING_CHUNK:
            break;
        case STATE_DONE:
            return -1;
        }

        // Never reads past the current chunk, so header bytes are not returned as data.
        readlen = (chunkOdd <= len) ? chunkOdd : len;
        if ((readlen = in.read(b, off, readlen)) == -1)
            throw new IOException("Premature EOF");

        if (readlen > 0) {
            if (streamMonitor != null)
                streamMonitor.pass(b, off, readlen);

            if ((chunkOdd -= readlen) == 0) {
                state = STATE_END_OF_CHUNK;
                setupNextChunk();
            }
            return readlen;
        }
        else {
            return 0;
        }
    }

    private long skipImpl(long n)
        throws IOException
    {
        switch (state) {
        case STATE_END_OF_CHUNK:
            // FALLTHROUGH
        case STATE_AWAITING_CHUNK:
            if (!setupNextChunk())
                return 0;
        case STATE_READING_CHUNK:
            break;
        case STATE_DONE:
            return 0;
        }

        // The value fits an int, because n is used only when it is below chunkOdd.
        final int len = (int) ((chunkOdd <= n) ? chunkOdd : n);
        int skiplen;
        // With a monitor, the bytes are read rather than skipped so the monitor can see them.
        if (streamMonitor != null) {
            final byte[] b = new byte[len];
            if ((skiplen = in.read(b, 0, len)) == -1)
                throw new IOException("Premature EOF");
            streamMonitor.pass(b, 0, skiplen);
        }
        else {
            skiplen = (int) in.skip(len);
        }

        if (skiplen > 0) {
            if ((chunkOdd -= skiplen) == 0) {
                state = STATE_END_OF_CHUNK;
                setupNextChunk();
            }
            return skiplen;
        }
        else {
            return 0L;
        }
    }

    private boolean setupNextChunk()
        throws IOException
    {
        switch (state) {
        case STATE_END_OF_CHUNK:
            // Chunk data must be followed by CR and then LF.
            if (in.read() != '\r' || in.read() != '\n')
                throw new IOException("missing CR/LF");
            // FALLTHROUGH
        case STATE_AWAITING_CHUNK:
            // OK
            break;
        default:
            throw new IllegalStateException("invalid state " + state);
        }

        // Collects the hex digits of the size. From the first non-hex character on, such as the
        // ';' of an extension, the rest of the line is ignored.
        StringBuffer sb = new StringBuffer(8);
        boolean valid = true;
        for (;;) {
            int read;
            switch (read = in.read()) {
            case -1:
                throw new IOException("Premature EOF");
            // CR followed by LF ends the line. A CR followed by anything else falls through and
            // fails the same way as a bare LF.
            case '\r':
                if (in.read() == '\n')
                    break;
            case '\n':
                throw new IOException("missing CR/LF");
            default:
                if (!valid)
                    continue;
                final char c = (char) read;
                if (Character.digit(c, 16) == -1) {
                    valid = false;
                    continue;
                }
                sb.append(c);
                continue;
            }
            break;
        }

        try {
            // Example: a size line of "1a;x=y" gives 26. An empty size, such as a line that starts
            // with ';', fails parseInt and is reported as a bogus size.
            chunkOdd = Integer.parseInt(sb.toString(), 16);
        }
        catch (NumberFormatException e) {
            throw new IOException("Bogus chunk size");
        }

        // A size of zero ends the body and the trailers are merged into the responses; if merge
        // returns false, the body is incomplete.
        if (chunkOdd <= 0) {
            if (responses.merge(in)) {
                state = STATE_DONE;
                release(0);
            }
            else {
                throw new IOException("Premature EOF");
            }
            return false;
        }
        else {
            state = STATE_READING_CHUNK;
            return true;
        }
    }

    private boolean fill(final int len)
        throws IOException
    {
        ensureOpen();

        // End of body also drops the mark.
        if (state == STATE_DONE) {
            markPointer = -1;
            return false;
        }

        // The room to read is the larger of the free space in the buffer and what the mark limit
        // still allows after the bytes read since the mark.
        final int readOdd = Math.max(
            (buffer != null) ? (buffer.length - bufferPointer) : 0,
            markLimitSize - (bufferPointer - markPointer));
        final int max = (readOdd <= len) ? readOdd : len;
        // When the mark limit is used up and there is no room, the mark is dropped and true is
        // returned with nothing buffered, so the caller retries on the unbuffered path.
        if (max == 0) {
            markPointer = -1;
            return true;
        }

        int readlen;
        if (buffer != null) {
            int odd = buffer.length - bufferPointer;
            // A full buffer with bytes before the mark slides the marked bytes to the front.
            // Example: length 512, markPointer 100 and bufferPointer 512 move 412 bytes and leave
            // 100 free.
            if (odd == 0 && markPointer > 0) {
                final int length = bufferPointer - markPointer;
                System.arraycopy(buffer, markPointer, buffer, 0, length);
                odd = markPointer;
                bufferPointer = length;
                markPointer = 0;
            }

            if (odd > 0) {
                if ((readlen = readImpl(buffer, bufferPointer, Math.min(odd, max))) == -1)
                    return false;
                bufferOdd = readlen;
                return true;
            }

            // If the buffer is still full, it grows by the smaller of its current size and
            // readOdd: 512 used with readOdd 300 gives 812.
            final int newSize = bufferPointer + ((bufferPointer <= readOdd) 
                ? bufferPointer : readOdd);
            final byte[] newBuffer = new byte[newSize];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferPointer);
            buffer = newBuffer;
        }
        else {
            // The first buffer holds readOdd bytes, at most 512.
            buffer = new byte[(readOdd <= 512) ? readOdd : 512];
        }

        if ((readlen = readImpl(buffer, bufferPointer, 
            Math.min(buffer.length - bufferPointer, max))) == -1)
        {
            return false;
        }
        bufferOdd = readlen;

        return true;
    }

    private void ensureOpen()
        throws IOException
    {
        if (in == null)
            throw new IOException("Stream closed");
    }

    public void setStreamMonitor(StreamMonitor sm)
    {
        streamMonitor = sm;
    }
}
