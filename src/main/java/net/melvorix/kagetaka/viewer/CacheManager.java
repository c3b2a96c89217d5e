package net.melvorix.kagetaka.viewer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.addin.java2.IOWrapper;
import net.melvorix.kagetaka.net.URLUtils;
import net.melvorix.kagetaka.protocol.CacheFile;
import net.melvorix.kagetaka.rendering.PostData;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * The disk cache of the viewer, one for all windows. Bodies are written to files in the folder
 * of the option cache.path (in the user home); the last URL wins. The files live until dispose,
 * when the last window has closed.
 */
public class CacheManager implements net.melvorix.kagetaka.protocol.CacheManager {

    private static CacheManager instance;

    private File directory;
    private int serial;
    /** URL (without fragment) to CacheEntry. */
    private Hashtable entries = new Hashtable();
    /** Path of a file still being written to its CacheEntry. */
    private Hashtable pending = new Hashtable();

    private CacheManager (File directory) {
        this.directory = directory;
    }

    static synchronized CacheManager getInstance (ViewerOption option) {
        if (instance == null) {
            instance = new CacheManager(option.getPropertyFile("cache.path"));
        }
        return instance;
    }

    /**
     * Deletes the cache files; a file still being read goes when it is closed.
     */
    public static synchronized void dispose () {
        if (instance == null) {
            return;
        }
        synchronized (instance) {
            deleteAll(instance.entries);
            deleteAll(instance.pending);
        }
        instance = null;
    }

    private static void deleteAll (Hashtable table) {
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            ((CacheEntry)e.nextElement()).file.delete();
        }
        table.clear();
    }

    /**
     * The entry of the URL, when it was stored with the same post data (null for GET).
     */
    synchronized CacheEntry getEntry (URL url, PostData postData) {
        CacheEntry entry = (CacheEntry)entries.get(URLUtils.getFullPath(url));
        return (entry != null && entry.postData == postData) ? entry : null;
    }

    /**
     * Gives the certificates of an HTTPS response to the entry that its cache file will make.
     */
    synchronized void setSSLCertification (String path, SSLCertification ssl) {
        CacheEntry entry = (CacheEntry)pending.get(path);
        if (entry != null) {
            entry.sslCertification = ssl;
        }
    }

    /**
     * A new file for the body of the response; null when the server forbids storing it or the
     * folder cannot be made.
     */
    public synchronized CacheFile getFile (URLConnection conn) {
        String control = conn.getHeaderField("Cache-Control");
        if (control != null && control.toLowerCase().indexOf("no-store") >= 0) {
            return null;
        }
        if (!ViewerOption.ensureDirectory(directory.getPath())) {
            Debug.out.println("Can not create cache dir (" + directory + ")");
            return null;
        }
        String name;
        IOWrapper io = IOWrapper.getInstance();
        try {
            name = (io != null) ? io.createTempFile("cache", ".tmp", directory).getName()
                                : "cache" + System.currentTimeMillis() + "_" + (++serial) + ".tmp";
        } catch (IOException e) {
            Debug.out.println(e);
            return null;
        }
        CacheFile file = new CacheFile(directory.getPath(), name);
        pending.put(file.getPath(), new CacheEntry(this, conn, file));
        return file;
    }

    /**
     * The body has been written whole: the entry replaces the one the URL had.
     */
    public void addEntry (URLConnection conn, PostData postData, CacheFile cacheFile) {
        CacheEntry old;
        synchronized (this) {
            CacheEntry entry = (CacheEntry)pending.remove(cacheFile.getPath());
            if (entry == null) {
                return;
            }
            entry.postData = postData;
            old = (CacheEntry)entries.put(URLUtils.getFullPath(entry.url), entry);
        }
        if (old != null && old.file != cacheFile) {
            old.file.delete();
        }
    }

    public void removeEntry (URLConnection conn, PostData postData) {
        CacheEntry entry;
        synchronized (this) {
            String key = URLUtils.getFullPath(conn.getURL());
            entry = (CacheEntry)entries.get(key);
            if (entry == null || entry.postData != postData) {
                return;
            }
            entries.remove(key);
        }
        entry.file.delete();
    }
}
