package net.melvorix.kagetaka;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Streams for trace and error output. The trace stream <code>out</code> writes to the console only
 * when the system property <code>kagetaka.debug</code> is true; otherwise it discards everything.
 * <code>err</code> always writes to the console's error stream.
 */
public final class Debug
{
    public static PrintStream out;
    public static PrintStream err = System.err;

    static {
        if (Boolean.getBoolean("kagetaka.debug")) {
            out = System.out;
        }
        else {
            out = new PrintStream(new OutputStream() {
                public void write(int b) { }
                public void write(byte[] b, int off, int len) { }
            });
        }
    }

    private Debug()
    {
    }
}
