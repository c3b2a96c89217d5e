/*
 * NETWrapper implementation that returns HttpURLConnection.getErrorStream for the given connection
 * unchanged.
 */
package net.melvorix.kagetaka.java2.bridge;

import java.io.InputStream;
import java.net.HttpURLConnection;

import net.melvorix.kagetaka.java2.NETWrapper;

public class NETCaller extends NETWrapper {
	public InputStream getConnectionErrorStream(HttpURLConnection connection) {
		return connection.getErrorStream();
	}
}
