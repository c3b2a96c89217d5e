/*
 * Loads the java.lang implementation named under bridge.lang in the package resource bundle, but
 * only when Environment.javaVersion is at least 103. Any Throwable is swallowed, so getInstance
 * may return null. Through it, callers register shutdown hooks and obtain the system class loader.
 */
package net.melvorix.kagetaka.addin.java2;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * JDK1.3以降用java.lang関連ラッパー。
 */
public abstract class LangWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static LangWrapper wrapper;
    static {
        if (Environment.javaVersion >= 103) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.lang", null));
                wrapper = (LangWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected LangWrapper() {
    }

    public static LangWrapper getInstance() {
        return wrapper;
    }

    public abstract void addShutdownHook(Thread hook);
    public abstract ClassLoader getSystemClassLoader();
}
