/*
 * Keeps one process-wide table of per-URL settings: proxy, extra request headers, and cache
 * manager or cache file. getEntry returns the entry for a URL, creating it on first use. Callers
 * store settings in the entry and later apply them with setupURLConnection and setupProxy. Entries
 * are grouped by full path but matched by URL object identity, so two distinct URL objects for the
 * same address get separate entries.
 */
package net.melvorix.kagetaka.protocol;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.net.URLUtils;

public final class URLConnectionCache {

    /**
     * Always returns an entry, creating one when none matches.
     */
    public static Entry getEntry(URL url) {
        return urlCache.findEntry(url);
    }
    private static URLConnectionCache urlCache = new URLConnectionCache();

    private Hashtable cache = new Hashtable();

    private URLConnectionCache() {
    }

    /**
     * Synchronized so that two threads asking for the same URL object get the same entry.
     */
    private synchronized Entry findEntry(URL url) {
        String urlString = URLUtils.getFullPath(url);
        Set set = (Set) cache.get(urlString);
        Entry entry = null;
        if (set == null) {
            cache.put(urlString, set = new Set(urlString));
        } else {
            entry = set.find(url);
        }
        if (entry == null) {
            set.add(entry = new Entry(url));
        }
        return entry;
    }

    private static final class Set {
        private String urlString;
        private Entry top;
        private Entry last;
        private Set(String urlString) {
            this.urlString = urlString;
        }
        /**
         * Entries are linked backward through prev, so top only marks that the set is non-empty,
         * and searches start at last.
         */
        private void add(Entry entry) {
            if (top == null) {
                last = top = entry;
            } else {
                entry.prev = last;
                last = entry;
            }
        }
        private Entry find(URL url) {
            for (Entry entry = last; entry != null; entry = entry.prev) {
                // Compares by reference, not by URL equality.
                if (entry.url == url) return entry;
            }
            return null;
        }
    }

    public static final class Entry {
        private URL url;
        private String proxyHost;
        private int proxyPort;
        private Map requestPropertyTop;
        private Map requestPropertyLast;
        private CacheManager cacheManager;
        private CacheFile cacheFile;
        private Entry prev;

        private Entry(URL url) {
            this.url = url;
        }

        public synchronized void setProxy(String host, int port) {
            this.proxyHost = host;
            this.proxyPort = port;
        }

        public String getProxyHost() {
            return this.proxyHost;
        }

        public int getProxyPort() {
            return this.proxyPort;
        }

        /**
         * Without a proxy, or when the new URL cannot be built, the original URL is returned.
         * Otherwise the result is addressed to the proxy host and port, with the whole original
         * URL as its file part.
         */
        public synchronized URL setupProxy(URL url) {
            if (proxyHost == null) return url;
            try {
                return new URL(url.getProtocol(), proxyHost, proxyPort, url.toExternalForm());
            } catch (MalformedURLException e) {
                return url;
            }
        }

        /**
         * Replaces the first header whose name matches ignoring case, taking the new spelling of
         * the name; otherwise appends it. addRequestProperty always appends, so a name can appear
         * more than once.
         */
        public synchronized void setRequestProperty(String key, String value) {
            if (ignoreHeader(key)) return;
            for (Map map = requestPropertyTop; map != null; map = map.next) {
                if (map.key.equalsIgnoreCase(key)) {
                    map.key = key;
                    map.value = value;
                    return;
                }
            }
            addRequestPropertyImpl(key, value);
        }

        public void addRequestProperty(String key, String value) {
            if (ignoreHeader(key)) return;
            addRequestPropertyImpl(key, value);
        }

        /**
         * Headers are kept in insertion order in a singly linked list.
         */
        private synchronized void addRequestPropertyImpl(String key, String value) {
            if (requestPropertyTop == null) {
                requestPropertyTop = requestPropertyLast = new Map(key, value);
            } else {
                requestPropertyLast = requestPropertyLast.next = new Map(key, value);
            }
        }

        /**
         * Applies stored headers in insertion order; URLConnection.setRequestProperty replaces
         * earlier values, so for a repeated name the last one wins.
         */
        public synchronized void setupURLConnection(URLConnection conn) {
            for (Map map = requestPropertyTop; map != null; map = map.next) {
                conn.setRequestProperty(map.key, map.value);
            }
        }

        public CacheManager getCacheManager() {
            return this.cacheManager;
        }

        public void setCacheManager(CacheManager cm) {
            this.cacheManager = cm;
        }

        public CacheFile getCacheFile() {
            return this.cacheFile;
        }

        /**
         * Setting a file also clears the cache manager.
         */
        public void setCacheFile(CacheFile file) {
            this.cacheFile    = file;
            this.cacheManager = null;
        }

        /**
         * 項目の削除は未対応のため、エラー情報を出力します。
         */
        public void dispose() {
            Debug.err.println("### BUGS ### URLConnectionCache.Entry.dispose : Can no delete from cache (" + cacheFile + ")");
            (new RuntimeException()).printStackTrace(Debug.err);
        }

        /**
         * "if-" で始まるヘッダは無視します。
         */
        private boolean ignoreHeader(String key) {
            // The check ignores case, so headers such as If-Modified-Since are never stored.
            if (key.toLowerCase().startsWith("if-")) return true;
            return false;
        }

    }

    /**
     * One header name and value in an entry's list.
     */
    private static final class Map {
        private String key;
        private String value;
        private Map next;
        private Map(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
