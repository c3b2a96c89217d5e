/*
 * Gives access to runtime-specific AWT features through one implementation chosen when the class
 * loads. If Environment.javaVersion is at least 102, the class named under bridge.awt in the
 * package resource bundle is loaded and instantiated reflectively. Any Throwable is swallowed, so
 * getInstance returns null after a failure or on an older runtime, and callers must check for
 * null.
 */
package net.melvorix.kagetaka.addin.java2;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Locale;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.util.Environment;

/**
 * JDK1.2以降用AWTラッパー。
 */
public abstract class AWTWrapper {
    // リソースバンドル
    private static final String RESOURCE =
        "net.melvorix.kagetaka.addin.java2.Resources";

    // 状態値
    public static final int MAXIMIZED_NONE = 0;
    /**
     * Maximized-state codes for getFrameMaximized and setFrameMaximized. BOTH, 3, equals VERT, 1,
     * plus HORIZ, 2.
     */
    public static final int MAXIMIZED_VERT = 1;
    public static final int MAXIMIZED_HORIZ = 2;
    public static final int MAXIMIZED_BOTH = 3;

    private static AWTWrapper wrapper;
    static {
        if (Environment.javaVersion >= 102) {
            try {
                Class clazz = Class.forName(
                    Resource.getMessage(RESOURCE, "bridge.awt", null));
                wrapper = (AWTWrapper)clazz.newInstance();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    protected AWTWrapper() {
    }

    public static AWTWrapper getInstance() {
        return wrapper;
    }

    public abstract String[] getAvailableFontFamilyNames(Locale locale);
    public abstract boolean canFontDisplay(Font font, char c);
    public abstract void setDynamicLayout(Toolkit toolkit, boolean dynamic);
    public abstract int getFrameMaximized(Frame frame);
    public abstract void setFrameMaximized(Frame frame, int state);
    public abstract void setAntiAliasing(Graphics g, boolean hint);
}
