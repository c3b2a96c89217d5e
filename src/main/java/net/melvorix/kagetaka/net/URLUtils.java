package net.melvorix.kagetaka.net;

import java.net.URL;

/**
 * Helpers for URLs.
 */
public final class URLUtils
{
	private URLUtils()
	{
	}

	/**
	 * The URL without its fragment, with "/" for an empty path, as a proxy wants it in the
	 * request line: "http://h:8080?q#r" gives "http://h:8080/?q".
	 */
	public static String getFullPath(URL url)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(url.getProtocol());
		sb.append("://");
		sb.append(url.getHost());
		if (url.getPort() != -1) {
			sb.append(':');
			sb.append(url.getPort());
		}
		String file = url.getFile();
		if (!file.startsWith("/")) {
			sb.append('/');
		}
		sb.append(file);
		return sb.toString();
	}
}
