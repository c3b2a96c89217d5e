/*
 * Adds a per-URL disk cache to the JDK's internal HTTP connection. With no cache manager set,
 * connect serves an existing cache file as if the server had answered 200 OK. Otherwise
 * getInputStream reads from the network and, for responses under 300, wraps the stream in a tee
 * that copies the bytes into a file from the manager. Closing that file marks the cache valid,
 * stores it on the cache entry and registers it with the manager. Calling setupCache before
 * connect switches the connection from reading the cache to writing it.
 */
package net.melvorix.kagetaka.protocol.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.io.TeeInputStream;
import net.melvorix.kagetaka.protocol.CacheFile;
import net.melvorix.kagetaka.protocol.CacheManager;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.protocol.ProxySupported;
import net.melvorix.kagetaka.protocol.URLConnectionCache;
import net.melvorix.kagetaka.rendering.PostData;

import sun.net.www.protocol.http.HttpURLConnection;

public class SunHttpURLConnection extends HttpURLConnection
                                  implements CacheSupported,
                                             ProxySupported {

    /**
     * Reported by getURL and written to the log, kept apart from the URL handed to the superclass.
     */
    private URL realUrl;
    private URLConnectionCache.Entry cacheEntry;
    private CacheManager cacheManager;
    private CacheFile cacheFile;
    /**
     * Set once cacheFile holds a complete response, either opened at connect or fully written
     * through CacheOutputStream; it blocks getOutputStream, gates removeCache and makes close run
     * its work once.
     */
    private boolean validCacheFile;
    private PostData postData;
    private InputStream inputStream;
    /**
     * True only while super.getInputStream runs, so a nested call made from inside it gets the
     * plain stream instead of recursing into the tee setup.
     */
    private boolean reentrantInputStream;

    SunHttpURLConnection(URL url,
                         SunHandler handler,
                         URL realUrl,
                         URLConnectionCache.Entry cacheEntry)
        throws IOException {
        super(url, handler);
        this.realUrl = realUrl;

        Debug.out.println("@url=" + realUrl);
        // This runs before the field is assigned, so any setRequestProperty calls the entry makes
        // here see a null cacheEntry and are not copied back into it.
        cacheEntry.setupURLConnection(this);
        this.cacheEntry = cacheEntry;
    }

    public void setupCache(CacheManager cacheManager, PostData postData) {
        this.cacheManager = cacheManager;
        this.postData     = postData;
    }

    /**
     * The entry is always disposed, but the manager's record is dropped only when a complete cache
     * file was read or written.
     */
    public void removeCache() {
        cacheEntry.dispose();
        if (validCacheFile && cacheManager != null) {
            cacheManager.removeEntry(this, postData);
        }
    }

    public String getCachePath() {
        if (cacheFile != null) {
            return cacheFile.getPath();
        }
        else {
            return null;
        }
    }

    public URL getURL() {
        return realUrl;
    }

    public void connect() throws IOException {
        if (connected) {
            return;
        }

        // The cache is read only when no manager is set; cacheFile is assigned inside the
        // condition. If opening the file fails, the error is logged and the request falls through
        // to the network.
        if (cacheManager == null &&
            (cacheFile = cacheEntry.getCacheFile()) != null) {
            try {
                inputStream = cacheFile.getInputStream();
                Debug.out.println("isHit=" + cacheFile.getName() + "," + realUrl);
                validCacheFile = true;
                connected = true;
                // Callers then see a 200 response with no network traffic.
                responseCode = HttpURLConnection.HTTP_OK;
                responseMessage = "OK";
                return;
            }
            catch (IOException ioe) {
                Debug.out.println(ioe);
            }
        }

        super.connect();
    }

    public OutputStream getOutputStream() throws IOException {
        // A response served from the cache has no request to send a body with.
        if (validCacheFile) {
            throw new ProtocolException("Cannot write output by cache.");
        }

        return super.getOutputStream();
    }

    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        if (cacheEntry != null) {
            cacheEntry.setRequestProperty(key, value);
        }
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }

        // Repeated calls return the same stream, whether it is the cache file or the tee.
        if (inputStream != null) {
            return inputStream;
        }

        // nested call while the stream below is being opened
        if (reentrantInputStream) {
            return super.getInputStream();
        }

        reentrantInputStream = true;

        try {
            InputStream is = super.getInputStream();
            // copy responses below 300 into the cache while they are read
            if (cacheManager != null && responseCode < HttpURLConnection.HTTP_MULT_CHOICE && (cacheFile = cacheManager.getFile(this)) != null) {
                is = new TeeInputStream(is, new CacheOutputStream(this, cacheFile), getContentLength());
            }

            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED /* 304 */) {
                Debug.out.println("isNmod=," + realUrl);
            }
            else {
                Debug.out.println("isMiss=" + (cacheFile != null ? cacheFile.getName() : "") + "," + realUrl);
            }

            inputStream = is;
            return is;
        }
        finally {
            reentrantInputStream = false;
        }
    }

    /**
     * Receives the tee's copy of the response; its close is what turns a written file into a
     * usable cache entry.
     */
    private static final class CacheOutputStream extends FileOutputStream {

        private final SunHttpURLConnection connection;

        private CacheOutputStream(SunHttpURLConnection connection, File file)
            throws IOException {
            super(file);
            this.connection = connection;
        }

        /**
         * Holds the connection's monitor, the same lock as getInputStream; a second close returns
         * early because validCacheFile is already set, so the entry and manager are updated only
         * once.
         */
        public void close() throws IOException {
            synchronized (connection) {
                if (connection.validCacheFile) {
                    return;
                }

                super.close();
                connection.validCacheFile = true;
                connection.cacheEntry.setCacheFile(connection.cacheFile);
                if (connection.cacheManager != null) {
                    connection.cacheManager.addEntry(connection, connection.postData, connection.cacheFile);
                }
            }
        }
    }

}
