package net.melvorix.kagetaka.net;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpClient over TLS: straight to the host, to a proxy (which then gets a CONNECT request), or
 * layered over such a tunnel.
 */
public class HttpsClient extends HttpClient
{
	HttpsClient(HttpConnection connection)
	{
		super(connection);
	}


	/**
	 * A TLS connection straight to the host.
	 */
	public static HttpsClient getInstance(String protocol, String host, int port,
											SSLSocketFactory sslSocketFactory,
											HostnameVerifier hostnameVerifier)
		throws
			IOException
	{
		return getInstance(protocol, host, port, null, -1, sslSocketFactory, hostnameVerifier);
	}


	/**
	 * A kept-alive TLS connection to the host made with the same socket factory if there is one;
	 * otherwise a plain connection to the proxy when one is given (usingProxy() is then true), or
	 * a new TLS connection to the host.
	 */
	public static HttpsClient getInstance(String protocol, String host, int port,
											String proxyHost, int proxyPort,
											SSLSocketFactory sslSocketFactory,
											HostnameVerifier hostnameVerifier)
		throws
			IOException
	{
		if (port == -1) {
			port = getDefaultPort(protocol);
		}
		HttpsConnection connection;
		while ((connection = (HttpsConnection)keepAliveManager.get(protocol, host, port)) != null) {
			if (connection.sslSocketFactory == sslSocketFactory) {
				connection.setHostnameVerifier(hostnameVerifier);
				return new HttpsClient(connection);
			}
			connection.close();
		}
		if (proxyHost != null) {
			connection = new HttpsConnection(protocol, proxyHost, (proxyPort == -1) ? 80 : proxyPort, true,
												sslSocketFactory, hostnameVerifier);
		}
		else {
			connection = new HttpsConnection(protocol, host, port, false, sslSocketFactory, hostnameVerifier);
		}
		return new HttpsClient(open(connection));
	}


	/**
	 * A TLS connection to the host over the socket of a tunnel opened through a proxy; closing it
	 * disposes the tunnel.
	 */
	public static HttpsClient getInstance(String protocol, String host, int port, HttpClient tunnel,
											SSLSocketFactory sslSocketFactory,
											HostnameVerifier hostnameVerifier)
		throws
			IOException
	{
		if (port == -1) {
			port = getDefaultPort(protocol);
		}
		return new HttpsClient(open(new HttpsConnection(protocol, host, port, tunnel, sslSocketFactory,
															hostnameVerifier)));
	}


	/**
	 * The TLS session; null through a proxy before the tunnel.
	 */
	public SSLSession getSSLSession()
	{
		return ((HttpsConnection)connection).getSSLSession();
	}
}
