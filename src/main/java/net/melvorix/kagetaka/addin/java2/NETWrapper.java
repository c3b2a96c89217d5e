/*
 * Loads the networking implementation named under bridge.net in the package resource bundle, but
 * only when Environment.javaVersion is at least 102. Any Throwable is swallowed, so getInstance
 * may return null. Through it, callers read an HttpURLConnection's error stream and obtain a
 * FileNameMap.
 */
package net.melvorix.kagetaka.addin.java2;

import java.io.InputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * NETのラッパー。
 */
public abstract class NETWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static NETWrapper wrapper;
    static {
        if (Environment.javaVersion >= 102) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.net", null));
                wrapper = (NETWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected NETWrapper() {
    }

    public static NETWrapper getInstance() {
        return wrapper;
    }

    public abstract InputStream getConnectionErrorStream(HttpURLConnection con);
    public abstract FileNameMap getFileNameMap();
}
