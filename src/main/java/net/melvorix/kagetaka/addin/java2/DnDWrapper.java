/*
 * Loads the drag-and-drop implementation named under bridge.dnd in the package resource bundle,
 * but only when Environment.javaVersion is at least 102. Any Throwable during loading is
 * swallowed, so getInstance may return null. addDnDListener attaches a DnDListener to a component
 * for the given classes.
 */
package net.melvorix.kagetaka.addin.java2;

import java.awt.Component;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * DnDのラッパー。
 */
public abstract class DnDWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static DnDWrapper wrapper;
    static {
        if (Environment.javaVersion >= 102) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.dnd", null));
                wrapper = (DnDWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected DnDWrapper() {
    }

    public static DnDWrapper getInstance() {
        return wrapper;
    }

    public abstract void addDnDListener(Component component, final DnDListener listener, Class[] classes);
}
