/*
 * Font queries go through a singleton loaded reflectively in the static initializer when
 * Environment.javaVersion is at least 102, its class named by Resource.getMessage under
 * bridge.awt; any failure is swallowed, so getInstance may return null.
 */
package net.melvorix.kagetaka.java2;

import java.awt.Font;
import java.util.Locale;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

public abstract class AWTWrapper {
	private static final String RESOURCE =
			"net.melvorix.kagetaka.java2.Resource";
	private static AWTWrapper wrapper;
	static {
		if (Environment.javaVersion >= 102) {
			try {
				wrapper = (AWTWrapper)Class.forName(
						Resource.getMessage(RESOURCE, "bridge.awt", null))
						.newInstance();
			} catch ( Throwable e ) {}
		}
	}

	protected AWTWrapper() {}

	public static AWTWrapper getInstance() {
		return wrapper;
	}

	public abstract String[] getAvailableFontFamilyNames(Locale l);

	public abstract boolean canFontDisplay(Font font, char c);
}
