/*
 * Implements NETWrapper by direct delegation: an HTTP connection's error stream, which may be null
 * when there is no error body, and URLConnection's shared file-name map.
 */
package net.melvorix.kagetaka.addin.java2.bridge;

import java.io.InputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import net.melvorix.kagetaka.addin.java2.NETWrapper;

public class NETCaller extends NETWrapper {
	
	public InputStream getConnectionErrorStream(HttpURLConnection connection) {
		return connection.getErrorStream();
	}
	
	public FileNameMap getFileNameMap() {
		return URLConnection.getFileNameMap();
	}
	
}
