package net.melvorix.kagetaka.addin.java2.bridge;

import java.io.File;
import java.io.IOException;

import net.melvorix.kagetaka.addin.java2.IOWrapper;

/**
 * Created reflectively by IOWrapper; it needs a public no-argument constructor.
 */
public class IOCaller extends IOWrapper {
	public File[] listRoots() {
		return File.listRoots();
	}

	/**
	 * Creates a new empty file with a unique name in the directory.
	 */
	public File createTempFile(String prefix, String suffix, File directory)
		throws IOException {
		return File.createTempFile(prefix, suffix, directory);
	}
}
