package net.melvorix.kagetaka.viewer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.net.MessageHeader;
import net.melvorix.kagetaka.protocol.CacheFile;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.rendering.PostData;

/**
 * A response kept in the disk cache: its header, taken when the response arrived, and the file
 * its body was written to. times counts how often it has been used since it was last checked
 * with the server.
 */
final class CacheEntry {

    final URL url;
    final CacheFile file;
    PostData postData;
    SSLCertification sslCertification;

    private final MessageHeader headers = new MessageHeader();
    private final CacheManager manager;
    private int times;

    /**
     * The header lines are copied from the connection, status line first.
     */
    CacheEntry (CacheManager manager, URLConnection con, CacheFile file) {
        this.manager = manager;
        this.url     = con.getURL();
        this.file    = file;
        String value;
        for (int i = 0; (value = con.getHeaderField(i)) != null; i++) {
            headers.add(con.getHeaderFieldKey(i), value);
        }
    }

    synchronized int incrementTimes () {
        return ++times;
    }

    synchronized void resetTimes () {
        times = 0;
    }

    String getHeaderField (String name) {
        return headers.get(name);
    }

    /**
     * A content that reads the cached body; null when the file has been deleted.
     */
    ViewerContent createContent () {
        return file.exists() ? new ViewerContent(new Connection(), this) : null;
    }

    /**
     * The connection of a cached content: the kept header and the file.
     */
    private final class Connection extends URLConnection implements CacheSupported {

        private InputStream inputStream;

        private Connection () {
            super(CacheEntry.this.url);
            connected = true;
        }

        public void connect () {
        }

        /**
         * The file is opened on the first call.
         */
        public synchronized InputStream getInputStream () throws IOException {
            if (inputStream == null && (inputStream = file.getInputStream()) == null) {
                throw new FileNotFoundException(file.getPath());
            }
            return inputStream;
        }

        public String getHeaderField (String name) {
            return headers.get(name);
        }

        public String getHeaderField (int n) {
            return headers.get(n);
        }

        public String getHeaderFieldKey (int n) {
            return headers.keyAt(n);
        }

        public void setupCache (net.melvorix.kagetaka.protocol.CacheManager cacheManager,
                                PostData postData) {
        }

        /**
         * Drops the entry from the cache.
         */
        public void removeCache () {
            manager.removeEntry(this, postData);
        }

        public String getCachePath () {
            return file.getPath();
        }
    }
}
