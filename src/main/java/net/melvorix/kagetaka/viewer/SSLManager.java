/*
 * Loads an SSLManagerFactory once, in the static initializer, from a class name read from the
 * viewer resource bundle, and uses it to build a manager for a viewer option set. Any failure in
 * the lookup, class loading or instantiation is swallowed and leaves the factory null, so
 * createInstance then returns null and callers must cope with having no manager.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Frame;
import java.io.IOException;
import java.net.URLConnection;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public abstract class SSLManager {
	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
	private static SSLManagerFactory sslManagerFactory;
	
	static {
		try {
			sslManagerFactory = (SSLManagerFactory)Class.forName(
					Resource.getMessage(RESOURCE, "sslmanager.factory", null)).newInstance();
		} catch (Throwable e) {
		}
	}

	protected SSLManager() {}
	public static SSLManager createInstance(final ViewerOption option) {
		if (sslManagerFactory != null) return sslManagerFactory.create(option);
		return null;
	}
	public abstract void setup(final Frame frame, final URLConnection uc);
	public abstract boolean ignored(final IOException e);
	public abstract SSLCertification getSSLCertification(final URLConnection uc);
}
