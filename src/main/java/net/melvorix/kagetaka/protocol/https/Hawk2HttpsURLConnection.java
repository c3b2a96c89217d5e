/*
 * Presents an HttpsURLConnection that also takes part in the program's cache and proxy handling,
 * by forwarding almost every call to one delegate connection made in the constructor. The wrapper
 * keeps only its inherited connected flag in step, at connect and disconnect. Setters and getters
 * both go to the delegate, so they agree with each other while this object's own inherited fields
 * (doOutput, useCaches, request properties and the like) stay at their defaults. The socket
 * factory and hostname verifier are not overridden, so they are kept on this object.
 */
package net.melvorix.kagetaka.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.melvorix.kagetaka.protocol.CacheManager;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.protocol.ProxySupported;
import net.melvorix.kagetaka.protocol.URLConnectionCache;
import net.melvorix.kagetaka.rendering.PostData;

/**
 * The HttpsURLConnection that callers see. The socket factory and hostname verifier are set here;
 * everything else is done by the HTTP connection it wraps, which reads them back.
 */
public class Hawk2HttpsURLConnection extends HttpsURLConnection
                                     implements CacheSupported, ProxySupported {

    /**
     * Set once in the constructor and never replaced; its state is what every getter reports.
     */
    private Hawk2DelegateHttpsURLConnection delegate;

    Hawk2HttpsURLConnection(URL url,
                            String proxyHost,
                            int proxyPort,
                            URLConnectionCache.Entry cacheEntry)
        throws IOException {
        super(url);
        // Created after super(url), so the object passed as its owner already has its URL set.
        delegate = new Hawk2DelegateHttpsURLConnection(url, proxyHost, proxyPort,
                                                       cacheEntry, this);
    }

    // CacheSupported

    public void setupCache(CacheManager cacheManager, PostData postData) {
        // Cache setup, removal and the cache path all live in the delegate; this class holds no
        // cache state.
        delegate.setupCache(cacheManager, postData);
    }

    public void removeCache() {
        delegate.removeCache();
    }

    public String getCachePath() {
        return delegate.getCachePath();
    }

    // HttpsURLConnection

    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    public Certificate[] getServerCertificates()
        throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    // HttpURLConnection

    public void connect() throws IOException {
        delegate.connect();
        // Set only after the delegate has connected; if that throws, this flag stays false.
        connected = true;
    }

    public void disconnect() {
        delegate.disconnect();
        // Cleared so that this object's own flag matches the delegate after a disconnect.
        connected = false;
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        // Checking of the method name, and any ProtocolException, come from the delegate.
        delegate.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    // URLConnection

    /**
     * After a redirect, the URL redirected to.
     */
    public URL getURL() {
        // The url field set by super(url) is never updated, so only this method reflects where a
        // redirect ended.
        return delegate.getURL();
    }

    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    public Map getRequestProperties() {
        return delegate.getRequestProperties();
    }

    public void setDoInput(boolean doInput) {
        // Like the other setters, this changes only the delegate; reading the inherited doInput
        // field of this object would still give its default.
        delegate.setDoInput(doInput);
    }

    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    public String toString() {
        // super.toString() shows this object's class and constructor URL; the bracketed part shows
        // the delegate.
        return super.toString() + "[" + delegate + "]";
    }
}
