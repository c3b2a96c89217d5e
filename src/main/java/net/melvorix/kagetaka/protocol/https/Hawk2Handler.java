package net.melvorix.kagetaka.protocol.https;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.protocol.SuperHandler;
import net.melvorix.kagetaka.protocol.URLConnectionCache;

public class Hawk2Handler implements SuperHandler {

    public synchronized URLConnection openConnection(URL url)
        throws IOException {
        URL realUrl                = url;
        String proxyHost           = null;
        int proxyPort              = 0;
        String file                = url.getFile();
        String protocol            = "https://";

        // a proxied request carries the target URL as its path
        if (file != null && file.startsWith(protocol)) {
            String ref = url.getRef();
            // URL parsing splits off the fragment, so it is added back to rebuild the full target.
            if (ref != null) {
                file += ("#" + ref);
            }
            try {
                realUrl = new URL(file);
                proxyHost = url.getHost();
                proxyPort = url.getPort();
            }
            catch (MalformedURLException err) {
                // not a valid target URL; use the URL as given
            }
        }

        file = realUrl.getFile();
        if (file == null || file.length() == 0) {
            // an empty path is sent as "/"
            realUrl = new URL(realUrl.getProtocol(), realUrl.getHost(), realUrl.getPort(), "/");
        }

        URLConnectionCache.Entry cacheEntry = URLConnectionCache.getEntry(realUrl);

        /**
         * Re-use or save the proxy per host
         */
        if (proxyHost == null) {
            // Locked so host and port are read as a pair set by the same setProxy call.
            synchronized (cacheEntry) {
                proxyHost = cacheEntry.getProxyHost();
                proxyPort = cacheEntry.getProxyPort();
            }
        }
        else {
            // Stores the proxy for later requests to this URL that arrive without one.
            cacheEntry.setProxy(url.getHost(), url.getPort());
        }

        return new Hawk2HttpsURLConnection(realUrl, proxyHost, proxyPort, cacheEntry);
    }
}
