package net.melvorix.kagetaka.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through and notes the first line ending it meets: CR LF, CR or LF.
 */
public class EolInputStream extends FilterInputStream
{
    private String eol;
    private boolean lastCR;

    public EolInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * "\r\n", "\r" or "\n", or null when no line ending has been read yet. A CR that is the last
     * byte read so far counts as "\r".
     */
    public String getEol()
    {
        if (eol == null && lastCR) {
            return "\r";
        }
        return eol;
    }

    public int read() throws IOException
    {
        int c = in.read();
        if (c >= 0) {
            see(c);
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        for (int i = 0; i < n && eol == null; i++) {
            see(b[off + i]);
        }
        return n;
    }

    private void see(int c)
    {
        if (eol != null) {
            return;
        }
        if (lastCR) {
            eol = (c == '\n') ? "\r\n" : "\r";
        }
        else if (c == '\n') {
            eol = "\n";
        }
        lastCR = (c == '\r');
    }
}
