package net.melvorix.kagetaka.viewer;

import java.awt.Frame;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.PostData;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * Gets the contents of a viewer: opens the connection of a request (through the proxy of the
 * options), follows redirects, sends and receives cookies, answers Basic authentication, sets up
 * HTTPS, and serves or checks the copies in the disk cache.
 * <p>
 * Cache modes of a request: 0 reload from the server, 1 check the copy with the server, 2 use
 * the copy while it is valid, 3 use the copy (history).
 */
class Connector {

    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
    private static final int MAX_REDIRECTS = 20;
    private static final String USER_AGENT =
        "Kagetaka/" + Resource.getMessage("kagetaka.version", null);

    /** Cookies are handled when the cookie add-in (cookiemanager.factory) is there. */
    private static final boolean COOKIES =
        net.melvorix.kagetaka.addin.CookieManager.createInstance() != null;
    /** The SSL manager shared by the windows of the options sslOption. */
    private static ViewerOption sslOption;
    private static SSLManager sharedSSLManager;

    private Frame owner;
    private ViewerOption option;
    private Reporter reporter;
    /** The viewer's cookies (the option's cookie file, saved on exit); null without the add-in. */
    private net.melvorix.kagetaka.addin.CookieManager cookieManager;
    /** null when the SSL add-in is missing. */
    private SSLManager sslManager;

    /**
     * @param owner the window that owns the dialogs (authentication, certificates)
     */
    Connector (Frame owner, ViewerOption option, Reporter reporter) {
        this.owner    = owner;
        this.option   = option;
        this.reporter = reporter;
        if (COOKIES) {
            cookieManager = option.getCookieManager();
        }
        synchronized (Connector.class) {
            if (sslOption != option) {
                sslOption = option;
                sharedSSLManager = SSLManager.createInstance(option);
            }
            sslManager = sharedSSLManager;
        }
    }

    /**
     * Sets a cookie given by a document (Set-Cookie value).
     */
    void setCookie (String value, URL url) {
        if (cookieManager != null) {
            cookieManager.setCookie(value, url);
        }
    }

    /**
     * The content of the request. null when a certificate or host name was refused.
     */
    Content getContent (Request request)
        throws IOException, InterruptedException {
        URL url = request.url;
        PostData postData = request.postData;
        int useCache = request.getUseCache();
        CacheManager cacheManager = CacheManager.getInstance(option);
        AuthenticationInfo serverAuth = null;
        AuthenticationInfo proxyAuth = null;
        int redirects = 0;

        for (;;) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // The copy in the cache: used as it is, or checked with the server.
            CacheEntry entry = (useCache > 0 && isHttp(url)) ? cacheManager.getEntry(url, postData) : null;
            ViewerContent cached = (entry != null) ? entry.createContent() : null;
            if (cached != null &&
                (useCache >= 3 || useCache == 2 && cached.validateExpiration(option, request))) {
                return cached;
            }

            URL proxy = getProxy(url);
            URLConnection con = (proxy != null) ?
                new URL(url.getProtocol(), proxy.getHost(), proxy.getPort(),
                        url.toExternalForm()).openConnection() :
                url.openConnection();
            if (!(con instanceof HttpURLConnection)) {
                con.connect();
                return new ViewerContent(con, (SSLCertification)null);
            }

            reporter.report(801, Reporter.INFO, 3, null, 0, 0, "Connector",
                            Resource.getMessage(RESOURCE, "connector.status.connect",
                                                new Object[] { url.getHost() }));
            HttpURLConnection hc = (HttpURLConnection)con;
            hc.setInstanceFollowRedirects(false);
            con.setUseCaches(useCache > 0);
            con.setRequestProperty("User-Agent", USER_AGENT);
            if (request.referer != null && isHttp(request.referer)) {
                con.setRequestProperty("Referer", request.referer.toString());
            }
            if (cookieManager != null) {
                cookieManager.send(con);
            }
            AuthenticationInfo sentAuth = (serverAuth != null) ? serverAuth :
                AuthenticationInfo.get(AuthenticationInfo.SERVER, url);
            if (sentAuth != null && sentAuth.getValue() != null) {
                con.setRequestProperty("Authorization", sentAuth.getValue());
            }
            AuthenticationInfo sentProxyAuth = (proxy == null) ? null :
                (proxyAuth != null) ? proxyAuth : AuthenticationInfo.get(AuthenticationInfo.PROXY, proxy);
            if (sentProxyAuth != null && sentProxyAuth.getValue() != null) {
                con.setRequestProperty("Proxy-Authorization", sentProxyAuth.getValue());
            }
            if (cached != null) {
                String value;
                if ((value = entry.getHeaderField("Last-Modified")) != null) {
                    con.setRequestProperty("If-Modified-Since", value);
                }
                if ((value = entry.getHeaderField("ETag")) != null) {
                    con.setRequestProperty("If-None-Match", value);
                }
            }
            if (con instanceof CacheSupported) {
                ((CacheSupported)con).setupCache(cacheManager, postData);
            }
            if (sslManager != null) {
                sslManager.setup(owner, con);
            }

            int code;
            SSLCertification ssl = null;
            try {
                if (postData != null) {
                    postData.send(con);
                }
                // connect first, so that a refused certificate comes as it was thrown
                con.connect();
                code = hc.getResponseCode();
                if (sslManager != null) {
                    ssl = sslManager.getSSLCertification(con);
                }
            } catch (IOException e) {
                if (sslManager != null && sslManager.ignored(e)) {
                    // Otherwise the status bar keeps "Connecting to ...".
                    reporter.report(801, Reporter.INFO, 3, null, 0, 0, "Connector",
                                    Resource.getMessage("engine.warning.stop", null));
                    return null;
                }
                throw e;
            }
            if (cookieManager != null) {
                cookieManager.receive(con);
            }

            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                hc.disconnect();
                cached.resetTimes();
                return cached;
            }

            String location;
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) &&
                (location = hc.getHeaderField("Location")) != null) {
                hc.disconnect();
                if (++redirects > MAX_REDIRECTS) {
                    throw new ProtocolException("Server redirected too many times (" + redirects + ")");
                }
                // POST becomes GET, except for 307 and 308.
                if (code <= 303) {
                    postData = null;
                }
                url = new URL(url, location);
                serverAuth = null;
                continue;
            }

            if (code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                code == HttpURLConnection.HTTP_PROXY_AUTH) {
                boolean isProxy = (code == HttpURLConnection.HTTP_PROXY_AUTH);
                String realm = getBasicRealm(hc.getHeaderField(isProxy ? "Proxy-Authenticate" :
                                                               "WWW-Authenticate"));
                if (realm != null && (!isProxy || proxy != null)) {
                    char target = isProxy ? AuthenticationInfo.PROXY : AuthenticationInfo.SERVER;
                    URL site = isProxy ? proxy : url;
                    AuthenticationInfo sent = isProxy ? sentProxyAuth : sentAuth;
                    // The answer just refused is dropped, so that the user is asked again.
                    AuthenticationInfo.remove(target, site, realm, sent);
                    AuthenticationInfo auth =
                        AuthenticationInfo.get(false, owner, target, site, realm, AuthenticationInfo.BASIC);
                    // The same answer as the one refused (one of another realm) ends the trying.
                    if (auth != null && auth != sent) {
                        hc.disconnect();
                        if (isProxy) {
                            proxyAuth = auth;
                        } else {
                            serverAuth = auth;
                        }
                        continue;
                    }
                }
            }

            if (ssl != null && con instanceof CacheSupported) {
                cacheManager.setSSLCertification(((CacheSupported)con).getCachePath(), ssl);
            }
            return new ViewerContent(con, ssl);
        }
    }

    /**
     * The proxy of the options for an HTTP or HTTPS URL (http://host:port/), or null.
     */
    private URL getProxy (URL url) throws IOException {
        String host = option.getPropertyString("proxy.host");
        if (host == null || host.length() == 0 || !isHttp(url)) {
            return null;
        }
        return new URL("http", host, option.getPropertyInteger("proxy.port", 8080), "/");
    }

    private static boolean isHttp (URL url) {
        String protocol = url.getProtocol();
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    /**
     * The realm of a Basic challenge: 'Basic realm="Secret"' gives "Secret" (an empty realm
     * without one); null for other schemes.
     */
    private static String getBasicRealm (String challenge) {
        if (challenge == null || !challenge.trim().toLowerCase().startsWith("basic")) {
            return null;
        }
        int index = challenge.toLowerCase().indexOf("realm=");
        if (index < 0) {
            return "";
        }
        String realm = challenge.substring(index + 6).trim();
        if (realm.startsWith("\"")) {
            int end = realm.indexOf('"', 1);
            return realm.substring(1, (end < 0) ? realm.length() : end);
        }
        int end = realm.indexOf(',');
        return (end < 0) ? realm : realm.substring(0, end).trim();
    }
}
