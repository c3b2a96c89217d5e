/*
 * Reading an HTTP connection's error stream goes through a singleton created from the class
 * Resource.getMessage names under bridge.net, when Environment.javaVersion is at least 102; any
 * Throwable during loading is swallowed, leaving getInstance null.
 */
package net.melvorix.kagetaka.java2;

import java.io.InputStream;
import java.net.HttpURLConnection;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

public abstract class NETWrapper {
	private static final String RESOURCE =
			"net.melvorix.kagetaka.java2.Resource";
	private static NETWrapper wrapper;
	static {
		if (Environment.javaVersion >= 102) {
			try {
				wrapper = (NETWrapper)Class.forName(
						Resource.getMessage(RESOURCE, "bridge.net", null))
						.newInstance();
			} catch ( Throwable e ) {}
		}
	}

	protected NETWrapper() {}

	public static NETWrapper getInstance() {
		return wrapper;
	}

	public abstract InputStream getConnectionErrorStream(
											HttpURLConnection connection);
}
