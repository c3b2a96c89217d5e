/*
 * Attaching a DnDListener to a Component goes through a singleton created in the static
 * initializer from the class Resource.getMessage names under bridge.dnd, only when
 * Environment.javaVersion is at least 102; any failure leaves getInstance returning null.
 */
package net.melvorix.kagetaka.java2;

import java.awt.Component;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

public abstract class DnDWrapper {
	private static final String RESOURCE =
			"net.melvorix.kagetaka.java2.Resource";
	private static DnDWrapper wrapper;
	static {
		if (Environment.javaVersion >= 102) {
			try {
				wrapper = (DnDWrapper)Class.forName(
						Resource.getMessage(RESOURCE, "bridge.dnd", null))
						.newInstance();
			} catch ( Throwable e ) {}
		}
	}

	protected DnDWrapper() {}

	public static DnDWrapper getInstance() {
		return wrapper;
	}

	public abstract void addDnDListener(Component c, DnDListener listener);
}
