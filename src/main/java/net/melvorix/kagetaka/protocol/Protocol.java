/*
 * Registers this package as a source of URL protocol handlers and decides which base protocol set
 * name is used. Loading the class runs the static block once, and initialize lets callers force
 * that load. Once the base set name is chosen, it stays fixed.
 */
package net.melvorix.kagetaka.protocol;

import net.melvorix.kagetaka.util.Environment;

public final class Protocol {

    private static final String PROTOCOL_PACKAGE = "net.melvorix.kagetaka.protocol";
    private static final String PROTOCOL_HANDLER = "java.protocol.handler.pkgs";
    private static String baseProtocolSet;

    static {
        try {
            // The package is placed ahead of any existing entries, joined with '|', so its
            // handlers are searched first.
            String pkgs = System.getProperty(PROTOCOL_HANDLER);
            if (pkgs == null) {
                pkgs = PROTOCOL_PACKAGE;
            } else {
                pkgs = new StringBuffer()
                    .append(PROTOCOL_PACKAGE).append('|').append(pkgs).toString();
            }
            System.getProperties().put("java.protocol.handler.pkgs", pkgs);
        } catch (SecurityException e) {
            /* Ignore */
        }
    }

    private Protocol() {
    }

    /**
     * Calling it triggers class initialization, which runs the static registration above.
     */
    public static void initialize() {
        // empty
    }

    /**
     * Only the first value is kept; later calls change nothing.
     */
    public static void setBaseProtocolSet(String set) {
        if (baseProtocolSet == null) {
            baseProtocolSet = set;
        }
    }

    public static String getBaseProtocolSet() {
        // Supplies the kagetaka.protocol.base property, or a default chosen by
        // Environment.javaVersion; this takes effect only if no value was set earlier.
        setBaseProtocolSet(System.getProperty(
                "kagetaka.protocol.base",
                Environment.javaVersion >= 102 ? "Hawk2" : "Hawk"));
        return baseProtocolSet;
    }

}
