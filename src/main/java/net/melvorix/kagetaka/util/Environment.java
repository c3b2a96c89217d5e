package net.melvorix.kagetaka.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Facts about the running platform, read once at class load.
 */
public final class Environment
{
    /** Java version as 100 + minor of "1.x" (1.2 gives 102) or 100 + major from 9 on (17 gives 117). */
    public static final int javaVersion = parseVersion(System.getProperty("java.specification.version"));

    /** Always false: the program runs as an application. */
    public static final boolean isApplet = false;

    public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

    /** Pixels per inch of the screen; 96 without a display. */
    public static final int screenResolution =
        GraphicsEnvironment.isHeadless() ? 96 : Toolkit.getDefaultToolkit().getScreenResolution();

    /** Size of the window frame (outer size minus inner size), measured when a window is shown. */
    public static Dimension windowSizeOffset = new Dimension(0, 0);

    private Environment()
    {
    }

    /**
     * "1.4.2" gives 104, "17" gives 117; a value that does not parse gives 100.
     */
    static int parseVersion(String v)
    {
        if (v == null) {
            return 100;
        }
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        return end == 0 ? 100 : 100 + Integer.parseInt(v.substring(0, end));
    }
}
