/*
 * Opens an HTTPS connection directly, through a proxy, or layered over another HttpClient's socket
 * as a tunnel. open chooses the route: with a proxy it defers to the superclass. Otherwise it
 * builds an SSLSocket, applies protocol and cipher suite lists from system properties, completes
 * the handshake, and only then publishes the socket and its streams. On that direct or tunnelled
 * path, checkURLSpoofing runs last and closes the socket when the certificate does not fit the
 * requested host. closeImpl disposes any tunnel after the superclass has closed the connection.
 */
package net.melvorix.kagetaka.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.io.TextOutputStream;

public final class HttpsConnection extends HttpConnection
{
	final HttpClient tunnel;	// handle only if using tunnel
	final SSLSocketFactory sslSocketFactory;

	private HostnameVerifier hostnameVerifier;
	private SSLSocket sslSocket;
	/**
	 * Set both by the handshake listener and right after startHandshake, so it holds the
	 * negotiated session once open has handshaken.
	 */
	private SSLSession sslSession;


	HttpsConnection(String protocol,
						String host, int port, boolean usingProxy,
						SSLSocketFactory sslSocketFactory,
						HostnameVerifier hostnameVerifier)
		throws
			UnknownHostException, IOException
	{
		super(protocol, host, port, usingProxy);
		tunnel = null;
		this.sslSocketFactory = sslSocketFactory;
		this.hostnameVerifier = hostnameVerifier;
	}


	HttpsConnection(String protocol,
						String host, int port, HttpClient tunnel,
						SSLSocketFactory sslSocketFactory,
						HostnameVerifier hostnameVerifier)
		throws
			UnknownHostException, IOException
	{
		// A tunnelled connection is never marked as using a proxy, so open always takes the SSL
		// path for it.
		super(protocol, host, port, false);
		this.tunnel = tunnel;
		this.sslSocketFactory = sslSocketFactory;
		this.hostnameVerifier = hostnameVerifier;
	}


	void open()
		throws
			IOException
	{
		// serverSocket is assigned only after the handshake succeeds, so this rejects a second
		// open of a connection that already finished handshaking.
		if (serverSocket != null) {
			throw new IOException("Already opened");
		}

		if (usingProxy == true) {
			super.open();
			return;
		}

		if (tunnel == null) {
			sslSocket = (SSLSocket)sslSocketFactory.createSocket(serverHost, serverPort);
		}
		else {
			// Layers TLS over the tunnel's already connected socket. The false autoClose flag
			// keeps that socket open when the SSL socket closes, which leaves its release to
			// closeImpl through tunnel.dispose.
			sslSocket = (SSLSocket)sslSocketFactory.createSocket(tunnel.connection.serverSocket, serverHost, serverPort, false);
		}


		// Either list is null when its property is unset or empty, which leaves the factory's
		// defaults in place.
		String[] protocols = getProtocols();
		String[] ciphers = getCipherSuites();
		if (protocols != null) {
			sslSocket.setEnabledProtocols(protocols);
		}
		if (ciphers != null) {
			sslSocket.setEnabledCipherSuites(ciphers);
		}
		sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			public void handshakeCompleted(HandshakeCompletedEvent e)
			{
				sslSession = e.getSession();
			}
		});
		sslSocket.startHandshake();
		sslSession = sslSocket.getSession();
		serverSocket = sslSocket;

		serverOutput =
			new TextOutputStream(
						new BufferedOutputStream(serverSocket.getOutputStream()),
						NetworkClient.defaultOutputEncoding);
		serverInput = serverSocket.getInputStream();

		serverSocket.setTcpNoDelay(true);
		// Runs after the streams are set up; on a name mismatch it closes the socket and throws,
		// so open fails instead of returning.
		checkURLSpoofing();
		Debug.out.println(
						"% " + Integer.toHexString(hashCode()) +
							(usingProxy ? ", openet: " : ", opened: ") + protocol + "://" + serverHost + ":" + serverPort +
							(tunnel != null ? ", " + Integer.toHexString(tunnel.connection.hashCode()) : ""));
	}


	void closeImpl()
		throws
			IOException
	{
		try {
			// The tunnel is disposed in finally so it is released even when closing this
			// connection throws.
			super.closeImpl();
		}
		finally {
			if (tunnel != null) {
				tunnel.dispose();
			}
		}
	}


	SSLSession getSSLSession()
	{
		return sslSession;
	}


	HostnameVerifier getHostnameVerifier()
	{
		return hostnameVerifier;
	}


	void setHostnameVerifier(HostnameVerifier v)
	{
		hostnameVerifier = v;
	}


	boolean isKeepingAlive()
	{
		// A connection through a proxy is never kept alive, whatever the superclass decides.
		return usingProxy == true ? false : super.isKeepingAlive();
	}


	private String[] getProtocols()
	{
		return getPropertyValues("https.protocols");
	}


	private String[] getCipherSuites()
	{
		return getPropertyValues("https.cipherSuites");
	}


	/**
	 * Splits a comma-separated property into its tokens, e.g. "TLSv1.2,TLSv1.3" gives two entries;
	 * StringTokenizer drops empty tokens but keeps any surrounding spaces.
	 */
	private String[] getPropertyValues(String key)
	{
		String v = System.getProperty(key);
		if (v != null && v.length() != 0) {
			StringTokenizer st = new StringTokenizer(v, ",");
			ArrayList list = new ArrayList();
			while (st.hasMoreElements()) {
				list.add(st.nextElement());
			}
			return (String[])list.toArray(new String[list.size()]);
		}
		else {
			return null;
		}
	}


	private void checkURLSpoofing()
		throws
			IOException
	{
		String host = serverHost;

        //
        // Strip the brackets of an IPv6 literal
        //
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }

        /*
         * Check if the certificate uses the given host name.
         */
		try {
			// Only the first certificate in the chain is matched; an unverified peer falls through
			// to the checks below.
			Certificate[] certificate = sslSession.getPeerCertificates();
			if (certificate != null && certificate.length > 0 &&
				certificate[0] instanceof X509Certificate &&
				HostnameChecker.match(host, (X509Certificate)certificate[0])) {
				return;
			}
		}
		catch (SSLPeerUnverifiedException e) {
		}

        /*
         * No name match was found. Accept an anonymous cipher suite,
         * otherwise leave the decision to the hostname verifier.
         */
		String cipher = sslSession.getCipherSuite();
		// Anonymous cipher suites carry no certificate to match, so the connection is accepted as
		// is.
		if (cipher != null && cipher.indexOf("_anon_") != -1) {
			return;
		}
		if (hostnameVerifier != null && hostnameVerifier.verify(host, sslSession) == true) {
			return;
		}

		// Both the socket and the session are discarded before throwing so neither can be reused.
		serverSocket.close();
		sslSession.invalidate();
		throw new HostnameWrongException("HTTPS hostname wrong:  should be <" + host + ">");
	}
}
