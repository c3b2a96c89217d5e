/*
 * Attaching a WheelListener goes through a reflectively loaded singleton whose class
 * Resource.getMessage names under bridge.wheel; unlike the sibling wrappers it needs
 * Environment.javaVersion of at least 104, and any failure leaves getInstance returning null.
 */
package net.melvorix.kagetaka.java2;

import java.awt.Component;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

public abstract class WheelWrapper {
	private static final String RESOURCE =
			"net.melvorix.kagetaka.java2.Resource";
	private static WheelWrapper wrapper;
	static {
		if (Environment.javaVersion >= 104) {
			try {
				wrapper = (WheelWrapper)Class.forName(
						Resource.getMessage(RESOURCE, "bridge.wheel", null))
						.newInstance();
			} catch ( Throwable e ) {}
		}
	}

	protected WheelWrapper() {}

	public static WheelWrapper getInstance() {
		return wrapper;
	}

	public abstract void addWheelListener(Component c, WheelListener listener);
}
