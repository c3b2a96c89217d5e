package net.melvorix.kagetaka.addin.java2.bridge;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.addin.java2.NETBWrapper;
import net.melvorix.kagetaka.net.URLConnectionWrapper14;

public class NETBCaller extends NETBWrapper {
	
	/**
	 * The wrapper also hands on the header map that JDK 1.4 added.
	 */
	public URLConnection getURLConnectionWrapper(URL url, URLConnection base, InputStream stream) {
		return new URLConnectionWrapper14(url, base, stream);
	}
	
}
