package net.melvorix.kagetaka.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that also writes strings, encoded in a fixed encoding.
 */
public class TextOutputStream extends FilterOutputStream
{
    private String encoding;

    /**
     * @param encoding Java encoding name; null means the platform default
     */
    public TextOutputStream(OutputStream out, String encoding)
    {
        super(out);
        this.encoding = encoding;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    public void write(String s) throws IOException
    {
        byte[] b = encoding == null ? s.getBytes() : s.getBytes(encoding);
        out.write(b, 0, b.length);
    }
}
