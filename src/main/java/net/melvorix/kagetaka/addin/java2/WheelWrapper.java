/*
 * Loads the wheel implementation named under bridge.wheel in the package resource bundle, but only
 * when Environment.javaVersion is at least 104. Any Throwable is swallowed, so getInstance may
 * return null and callers must check. addWheelListener attaches a WheelListener to a component.
 */
package net.melvorix.kagetaka.addin.java2;

import java.awt.Component;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * 1.4以降用ホイール処理ラッパー。
 */
public abstract class WheelWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    private static WheelWrapper wrapper;
    static {
        if (Environment.javaVersion >= 104) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.wheel", null));
                wrapper = (WheelWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected WheelWrapper() {
    }

    public static WheelWrapper getInstance() {
        return wrapper;
    }

    public abstract void addWheelListener(Component component, WheelListener l);
}
