package net.melvorix.kagetaka.util;

import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Hashtable;

/**
 * Maps charset names found in documents (MIME / IANA names) to Java encoding names.
 */
public final class Charset
{
    /**
     * Labels that pages use for a smaller charset than they mean: Shift_JIS pages carry the
     * Windows extensions (NEC and IBM characters), so they are read as windows-31j.
     */
    private static final String[][] ALIASES = {
        { "shift_jis", "windows-31j" }, { "x-sjis", "windows-31j" }, { "ms_kanji", "windows-31j" },
        { "sjis", "windows-31j" }, { "csshiftjis", "windows-31j" },
    };
    private static Hashtable aliases = new Hashtable();

    static {
        for (int i = 0; i < ALIASES.length; i++) {
            aliases.put(ALIASES[i][0], ALIASES[i][1]);
        }
    }

    private Charset()
    {
    }

    /**
     * The Java encoding for a charset name, matched without regard to case and surrounding
     * spaces or quotes, or null when Java has no such charset: "EUC-JP" gives "EUC-JP",
     * "x-unknown" gives null.
     */
    public static String toEncoding(String charset)
    {
        if (charset == null) {
            return null;
        }
        String name = charset.trim();
        if (name.length() > 1 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
            name = name.substring(1, name.length() - 1).trim();
        }
        String alias = (String)aliases.get(name.toLowerCase());
        if (alias != null) {
            name = alias;
        }
        try {
            return java.nio.charset.Charset.forName(name).name();
        }
        catch (IllegalCharsetNameException e) {
            return null;
        }
        catch (UnsupportedCharsetException e) {
            return null;
        }
    }

    /**
     * The encoding for a document that names none: null, which readers take as the platform
     * default.
     */
    public static String getDefaultEncoding()
    {
        return null;
    }
}
