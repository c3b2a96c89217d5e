package net.melvorix.kagetaka.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian numbers and NUL-terminated strings, and counts the bytes it has passed.
 */
public class BinaryInputStream extends FilterInputStream
{
    private long offset;
    private int stringSize;

    /**
     * @param stringSize the starting size of the buffer for a string
     */
    public BinaryInputStream(InputStream in, int stringSize)
    {
        super(in);
        this.stringSize = stringSize;
    }

    /**
     * The little-endian number in length bytes of buffer from index: {0x14, 0x01} gives 0x114.
     */
    public static long byteToLong(byte[] buffer, int index, int length)
    {
        long n = 0;
        for (int i = length - 1; i >= 0; i--) {
            n = (n << 8) | (buffer[index + i] & 0xff);
        }
        return n;
    }

    /** The number of bytes read or skipped so far. */
    public long getOffset()
    {
        return offset;
    }

    public int read() throws IOException
    {
        int c = in.read();
        if (c >= 0) {
            offset++;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0) {
            offset += n;
        }
        return n;
    }

    /**
     * Skips n bytes, or up to the end of the stream; unlike InputStream.skip it does not stop
     * short before the end.
     */
    public long skip(long n) throws IOException
    {
        long done = 0;
        while (done < n) {
            long k = in.skip(n - done);
            if (k <= 0) {
                if (in.read() < 0) {
                    break;
                }
                k = 1;
            }
            done += k;
        }
        offset += done;
        return done;
    }

    /**
     * Reads a little-endian unsigned number of length bytes (at most 8).
     *
     * @throws EOFException when the stream ends first
     */
    public long readNumber(int length) throws IOException
    {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            int c = read();
            if (c < 0) {
                throw new EOFException();
            }
            b[i] = (byte)c;
        }
        return byteToLong(b, 0, length);
    }

    /**
     * Reads bytes up to a NUL (consumed, not returned) or the end of the stream and decodes them.
     *
     * @param encoding Java encoding name; null means the platform default
     */
    public String readString(String encoding) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(stringSize);
        int c;
        while ((c = read()) > 0) {
            bytes.write(c);
        }
        return encoding == null ? bytes.toString() : bytes.toString(encoding);
    }
}
