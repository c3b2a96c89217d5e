package net.melvorix.kagetaka.java2.bridge;

import java.io.File;

import net.melvorix.kagetaka.java2.IOWrapper;

/**
 * Created reflectively by IOWrapper; it needs a public no-argument constructor.
 */
public class IOCaller extends IOWrapper {
	public File[] listRoots() {
		return File.listRoots();
	}
}
