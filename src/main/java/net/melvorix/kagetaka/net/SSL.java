/*
 * Tells whether an IOException came from certificate validation during a TLS handshake.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

public final class SSL
{

	private SSL()
	{
	}
	
	
	/**
	 * Walks the cause chain to the first SSLHandshakeException, then searches only that
	 * exception's causes for a CertificateException.
	 */
	public static boolean hasCertificateException(IOException e)
	{
		Throwable t = e;
		do {
			if (t instanceof SSLHandshakeException) {
				while ((t = t.getCause()) != null) {
					if (t instanceof CertificateException) {
						return true;
					}
				}
				return false;
			}
		} while ((t = t.getCause()) != null);
		return false;
	}
	
}
