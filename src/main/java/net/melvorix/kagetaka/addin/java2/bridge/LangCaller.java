/*
 * Passes LangWrapper's shutdown-hook registration and system class loader lookup straight to
 * Runtime and ClassLoader.
 */
package net.melvorix.kagetaka.addin.java2.bridge;

import net.melvorix.kagetaka.addin.java2.LangWrapper;

public class LangCaller extends LangWrapper {
	
	public void addShutdownHook(Thread hook) {
		Runtime.getRuntime().addShutdownHook(hook);
	}
	
	public ClassLoader getSystemClassLoader() {
		return ClassLoader.getSystemClassLoader();
	}
	
}
