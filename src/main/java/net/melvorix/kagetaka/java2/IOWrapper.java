/*
 * Root listing goes through a singleton loaded like the other wrappers: its class comes from
 * Resource.getMessage under bridge.io, only for Environment.javaVersion of at least 102, and
 * getInstance returns null on any failure.
 */
package net.melvorix.kagetaka.java2;

import java.io.File;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

public abstract class IOWrapper {
	private static final String RESOURCE =
			"net.melvorix.kagetaka.java2.Resource";
	private static IOWrapper wrapper;
	static {
		if (Environment.javaVersion >= 102) {
			try {
				wrapper = (IOWrapper)Class.forName(
						Resource.getMessage(RESOURCE, "bridge.io", null))
						.newInstance();
			} catch ( Throwable e ) {}
		}
	}

	protected IOWrapper() {}

	public static IOWrapper getInstance() {
		return wrapper;
	}

	public abstract File[] listRoots();
}
