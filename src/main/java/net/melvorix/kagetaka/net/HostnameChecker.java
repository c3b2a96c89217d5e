package net.melvorix.kagetaka.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Tells whether a server certificate was issued for a host name (RFC 2818).
 */
public final class HostnameChecker
{
	private static final Integer SAN_DNS = new Integer(2);
	private static final Integer SAN_IP = new Integer(7);

	private HostnameChecker()
	{
	}

	/**
	 * An IP address literal must equal an iPAddress entry of the subject alternative names. A
	 * host name must match a dNSName entry when there are any, otherwise the most specific
	 * common name of the subject.
	 */
	public static boolean match(String host, X509Certificate certificate)
	{
		boolean ip = isAddress(host);
		Collection names = null;
		try {
			names = certificate.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException e) {
		}
		boolean hasDns = false;
		if (names != null) {
			for (Iterator i = names.iterator(); i.hasNext();) {
				List entry = (List)i.next();
				Object type = entry.get(0);
				Object value = entry.get(1);
				if (!(value instanceof String)) {
					continue;
				}
				if (ip && SAN_IP.equals(type) && sameAddress(host, (String)value)) {
					return true;
				}
				if (!ip && SAN_DNS.equals(type)) {
					hasDns = true;
					if (matchName(host, (String)value)) {
						return true;
					}
				}
			}
		}
		if (ip || hasDns) {
			return false;
		}
		String cn = new DistinguishedName(certificate.getSubjectX500Principal().getName()).getCommonName();
		return cn != null && matchName(host, cn);
	}

	/**
	 * Names compare without regard to case or a final dot. A pattern "*.example.com" matches
	 * one whole leftmost label: "www.example.com", not "example.com" nor "a.b.example.com";
	 * the rest of the pattern needs two labels at least, so "*.com" matches nothing.
	 */
	static boolean matchName(String host, String pattern)
	{
		host = trimDot(host.toLowerCase());
		pattern = trimDot(pattern.toLowerCase());
		if (!pattern.startsWith("*.")) {
			return host.equals(pattern);
		}
		String rest = pattern.substring(2);
		int dot = host.indexOf('.');
		return rest.indexOf('.') > 0 && dot > 0 && host.substring(dot + 1).equals(rest);
	}

	private static String trimDot(String name)
	{
		return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
	}

	/** Whether the host is an IPv4 or IPv6 address literal. */
	private static boolean isAddress(String host)
	{
		if (host.indexOf(':') >= 0) {
			return true;
		}
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c != '.' && (c < '0' || c > '9')) {
				return false;
			}
		}
		return host.length() > 0;
	}

	/** Compares two address literals by their bytes, so "::1" equals "0:0:0:0:0:0:0:1". */
	private static boolean sameAddress(String a, String b)
	{
		try {
			return InetAddress.getByName(a).equals(InetAddress.getByName(b));
		}
		catch (UnknownHostException e) {
			return false;
		}
	}
}
