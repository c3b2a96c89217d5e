/*
 * Stands for a response body with no content. The first read, available or close passes the
 * connection to http.release with false and stops any monitor with cause 0. After that, read
 * returns -1 and available returns 0 until close, after which they throw.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;

class EmptyInputStream extends InputStream implements InputStreamExtension
{
    protected HttpClient http;
    protected InputStream in;

    private StreamMonitor streamMonitor;

    EmptyInputStream(HttpClient http, InputStream in)
    {
        this.http = http;
        this.in = in;
    }

    public int available() throws IOException
    {
        ensureOpen();
        release();
        return 0;
    }

    public int read() throws IOException
    {
        ensureOpen();
        release();
        return -1;
    }

    public synchronized void close() throws IOException
    {
        if (in == null)
            return;
        release();
        in = null;
    }

    private void release()
    {
        // Clearing http makes release one-shot, so repeated reads do not release the connection
        // again.
        if (http != null) {
            http.release(in, false);
            http = null;
            if (streamMonitor != null) {
                try {
                    streamMonitor.stop(0);
                }
                finally {
                    streamMonitor = null;
                }
            }
        }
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
