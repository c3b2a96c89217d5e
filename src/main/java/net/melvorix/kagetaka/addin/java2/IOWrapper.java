/*
 * Loads the I/O implementation named under bridge.io in the package resource bundle, but only when
 * Environment.javaVersion is at least 102. Any Throwable during loading is swallowed, so
 * getInstance may return null and callers must check. Through it, callers list file-system roots
 * and create temporary files in a chosen directory.
 */
package net.melvorix.kagetaka.addin.java2;

import java.io.File;
import java.io.IOException;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * IOのラッパー。
 */
public abstract class IOWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static IOWrapper wrapper;
    static {
        if (Environment.javaVersion >= 102) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.io", null));
                wrapper = (IOWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected IOWrapper() {
    }

    public static IOWrapper getInstance() {
        return wrapper;
    }

    public abstract File[] listRoots();
    public abstract File createTempFile(String prefix, String suffix,
                                        File directory) throws IOException;
}
