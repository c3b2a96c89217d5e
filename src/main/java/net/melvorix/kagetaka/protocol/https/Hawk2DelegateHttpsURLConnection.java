/*
 * HTTPS form of Hawk2HttpURLConnection, driven as a delegate of Hawk2HttpsURLConnection, from
 * which it reads the SSL socket factory and hostname verifier at each connect. A direct connect
 * just obtains an HttpsClient. Through a proxy it sends a CONNECT request carrying Host,
 * User-Agent, keep-alive and every proxy- header, follows proxy redirects by switching proxy, and
 * on 200 layers the SSL client over the tunnel. Any other proxy answer becomes the response stream
 * and may be remembered as an exception. Proxy- headers are removed from the tunnelled request so
 * only the proxy sees them.
 */
package net.melvorix.kagetaka.protocol.https;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.net.HttpsClient;
import net.melvorix.kagetaka.net.MessageHeader;
import net.melvorix.kagetaka.net.SSL;
import net.melvorix.kagetaka.protocol.URLConnectionCache;
import net.melvorix.kagetaka.protocol.http.Hawk2HttpURLConnection;

class Hawk2DelegateHttpsURLConnection extends Hawk2HttpURLConnection {

    /**
     * Read at each connect, so a factory or verifier set on the outer connection before connecting
     * is the one used.
     */
    private Hawk2HttpsURLConnection httpsURLConnection;

    Hawk2DelegateHttpsURLConnection(URL url,
                                    String proxyHost,
                                    int proxyPort,
                                    URLConnectionCache.Entry cacheEntry,
                                    Hawk2HttpsURLConnection httpsURLConnection)
        throws IOException {
        super(url, proxyHost, proxyPort, cacheEntry);
        this.httpsURLConnection = httpsURLConnection;
    }

    protected void finalize() throws Throwable {
    }

    /**
     * Returns the cipher suite in use on this connection.
     */
    public String getCipherSuite() {
        // this is not a cached value
        HttpsClient https = (HttpsClient)http;
        // http stays null until plainConnect or proxiedConnect assigns it; with no SSL session the
        // result is null.
        if (https == null) {
            throw new IllegalStateException("connection not yet open");
        }
        SSLSession sslSession = https.getSSLSession();
        return (sslSession != null) ? sslSession.getCipherSuite() : null;
    }

    /**
     * Returns the certificate chain the client sent to the
     * server, or null if the client did not authenticate.
     */
    public Certificate[] getLocalCertificates() {
        // this is not a cached value

        HttpsClient https = (HttpsClient)http;
        if (https == null) {
            throw new IllegalStateException("connection not yet open");
        }
        SSLSession sslSession = https.getSSLSession();
        return (sslSession != null) ? sslSession.getLocalCertificates() : null;
    }

    /**
     * Returns the server's certificate chain, or throws
     * SSLPeerUnverified Exception if
     * the server did not authenticate.
     */
    public Certificate[] getServerCertificates()
        throws SSLPeerUnverifiedException {
        // this is not a cached value

        HttpsClient https = (HttpsClient)http;
        if (https == null) {
            throw new IllegalStateException("connection not yet open");
        }
        SSLSession sslSession = https.getSSLSession();
        return (sslSession != null) ? sslSession.getPeerCertificates() : null;
    }


    protected synchronized void plainConnect() throws IOException {
        http = HttpsClient.getInstance(url.getProtocol(),
                                       url.getHost(),
                                       url.getPort(),
                                       httpsURLConnection.getSSLSocketFactory(),
                                       httpsURLConnection.getHostnameVerifier());
    }

    /**
     * Loops until a direct client, a tunnel or a final proxy answer is reached; retries and
     * redirects re-enter the loop with a fresh HttpsClient.
     */
    protected synchronized void proxiedConnect() throws IOException {
        MessageHeader requests = null;
        int redirects = 0;

        try {
            for (;;) {
                http = HttpsClient.getInstance(url.getProtocol(),
                                               url.getHost(),
                                               url.getPort(),
                                               proxyHost,
                                               proxyPort,
                                               httpsURLConnection.getSSLSocketFactory(),
                                               httpsURLConnection.getHostnameVerifier());

                // The client may decide no proxy is needed, in which case it is already a direct
                // connection.
                if (!http.usingProxy())
                    return;

                // Built once and reused on retries; a redirect clears it so the next proxy gets
                // new requests.
                if(requests == null) {
                    requests = setupProxyRequests();
                }

                InputStream input = null;
                // Send connect request.
                try {
                    input = http.send(requests, null, responses, false, false);
                }
                catch (IOException err) {
                    // The connection is released on every send failure; the loop retries only when
                    // needRetry allows it, otherwise the error is rethrown.
                    try {
                        if (!http.needRetry()) {
                            throw err;
                        }
                    }
                    finally {
                        release();
                    }
                    continue;
                }

                // For a status line "HTTP/1.1 407 Proxy Authentication Required" the first token
                // is skipped and the second gives code 407; a non-numeric code throws
                // NumberFormatException, handled by the RuntimeException branch.
                String statusLine = responses.get(0);
                StringTokenizer st = new StringTokenizer(statusLine);
                if (!st.hasMoreTokens()) {
                    throw new IOException(
                        "Proxy returned invalid HTTP response: "
                        + statusLine);
                }
                st.nextToken();
                if (!st.hasMoreTokens())
                    throw new IOException("Proxy returned invalid HTTP response: " + statusLine);

                int code = Integer.parseInt(st.nextToken().trim());
                // handling 30x return code
                if (followRedirectProxy(code)) {
                    release();
                    responses.reset();
                    // The count is raised before the check, so the exception fires on the hop that
                    // reaches maxRedirects.
                    if (++redirects >= maxRedirects) {
                        throw new ProtocolException(
                            "Proxy redirected too many times ("
                            + redirects + ")");
                    }
                    // the new proxy gets freshly built requests
                    requests = null;
                    continue;
                }
                else if (code == HTTP_OK) {
                    /* This request was accepted by proxy,
                     * layer the SSL client over the tunnel.
                     */
                    http = HttpsClient.getInstance(url.getProtocol(),
                                                   url.getHost(),
                                                   url.getPort(),
                                                   http,
                                                   httpsURLConnection.getSSLSocketFactory(),
                                                   httpsURLConnection.getHostnameVerifier());
                    // Clears the proxy's headers so they do not mix with the origin server's
                    // response.
                    responses.reset();
                }
                else {         // any other return code is an error.
                    // The proxy's own response body becomes this connection's input.
                    inputStream = input;

                    if (responseException && code >= 400) {

                        // 404 and 410 become FileNotFoundException; other codes of 400 or more get
                        // a general IOException naming the code.
                        if(code == HTTP_NOT_FOUND || code == HTTP_GONE) {
                            rememberedException = new FileNotFoundException(url.toString());
                        }
                        else {
                            rememberedException = new IOException("Proxy returned HTTP response code: " + code
                                + " for URL: " + url.toString());
                        }
                    }
                }
                break;
            }
        }
        catch(RuntimeException cause) {
            Debug.err.println("### ERROR ### Hawk2DelegateHttpsURLConnection.proxiedConnect : " + cause);
            cause.printStackTrace(Debug.err);
            release();
            rememberedException = cause;
            throw cause;
        }
        catch (IOException cause) {
            Debug.out.println("### WARNING ### Hawk2DelegateHttpsURLConnection.proxiedConnect : " + cause);
            cause.printStackTrace(Debug.out);
            release();
            rememberedException = cause;
            throw cause;
        }
    }

    /**
     * Follows only 300, 301, 302, 303, 305 and 307, and only when this instance follows redirects
     * and a Location header exists. An absolute Location with another scheme is refused; one that
     * fails to parse is resolved against url. The target's host and port become the new proxy,
     * with port -1 when none is given.
     */
    private boolean followRedirectProxy(int code) throws IOException {
        if (!getInstanceFollowRedirects()) {
            return false;
        }

        if (code < HTTP_MULT_CHOICE
            || code == HTTP_NOT_MODIFIED
            || code == 306
            || code > 307)
            return false;

        String loc = getHeaderField("Location");

        if (loc == null)
            return false;

        URL locUrl;
        try {
            locUrl = new URL(loc);
            if (!url.getProtocol().equalsIgnoreCase(locUrl.getProtocol()))
                return false;
        }
        catch (MalformedURLException muex) {
            // treat loc as a relative URL
            locUrl = new URL(url, loc);
        }

        proxyHost = locUrl.getHost();
        proxyPort = locUrl.getPort();

        return true;
    }

    protected String getConnectURL() {
        // relative URL (abs_path) in requests
        return url.getFile().length() == 0 ? "/" : url.getFile();
    }

    protected int getDefaultPort() {
        return 443;
    }

    /**
     * Strips every proxy- header from the tunnelled request. The i-- keeps the index on the entry
     * that shifts into the removed slot: with keys Host, Proxy-Authorization, Accept, removing
     * index 1 makes the next check land on Accept at index 1.
     */
    protected MessageHeader setupRequests() {
        MessageHeader originalRequests = super.setupRequests();

        String proxyKey;
        for (int i = 0; ((proxyKey = originalRequests.keyAt(i)) != null); i++) {
            if (proxyKey.toLowerCase().startsWith("proxy-")) {
                originalRequests.remove(i--);
            }
        }

        return originalRequests;
    }

    /**
     * Builds the CONNECT request for the proxy from this.requests, which must already be
     * populated.
     */
    private MessageHeader setupProxyRequests() {
        MessageHeader originalRequests = this.requests;
        MessageHeader requests         = new MessageHeader();

        // The CONNECT line names the origin host given by getHostHeader(true).
        requests.prepend("CONNECT "
                           + getHostHeader(true)
                           + " " + "HTTP/1.1",
                         null);

        requests.add("Host", getHostHeader(false));

        String uaStr = this.requests.get("user-agent");
        if (uaStr != null)
            requests.set("User-Agent", uaStr);

        // Keep-alive is asked of the proxy only when the client can keep connections alive.
        if (http.candoHttpKeepAlive())
            requests.add("Proxy-Connection", "keep-alive");

        String proxyKey;
        // Copies each proxy- header, such as credentials, into the CONNECT request.
        for (int i = 0; ((proxyKey = originalRequests.keyAt(i)) != null); i++) {
            if (proxyKey.toLowerCase().startsWith("proxy-")) {
                requests.add(proxyKey, originalRequests.get(i));
            }
        }

        return requests;
    }

    /**
     * Only exceptions that SSL.hasCertificateException recognizes are rethrown; any other returns
     * normally.
     */
    protected void checkIOException(IOException ioex) throws IOException {
        if (SSL.hasCertificateException(ioex)) {
            throw ioex;
        }
    }

}
