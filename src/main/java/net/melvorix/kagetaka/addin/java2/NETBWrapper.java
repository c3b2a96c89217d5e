/*
 * Loads the implementation named under bridge.netb in the package resource bundle, but only when
 * Environment.javaVersion is at least 102. Any Throwable is swallowed, leaving getInstance null.
 * Its one operation builds a URLConnection from a URL, a base connection and an input stream.
 */
package net.melvorix.kagetaka.addin.java2;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * NETBのラッパー。
 */
public abstract class NETBWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static NETBWrapper wrapper;
    static {
        if (Environment.javaVersion >= 102) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.netb", null));
                wrapper = (NETBWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected NETBWrapper() {
    }

    public static NETBWrapper getInstance() {
        return wrapper;
    }

    public abstract URLConnection getURLConnectionWrapper(
        URL url, URLConnection base, InputStream stream);
}
