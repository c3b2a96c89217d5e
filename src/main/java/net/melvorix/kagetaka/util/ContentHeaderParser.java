package net.melvorix.kagetaka.util;

import java.text.ParseException;
import java.util.Hashtable;

/**
 * Parses a MIME header value with parameters (RFC 2045 / RFC 2183), such as
 * <code>attachment; filename="a b.txt"</code>.
 */
public final class ContentHeaderParser
{
    /** The parsed header: the value before the first ';' and the parameters by lower-case name. */
    public static final class Data
    {
        public String value;
        public Hashtable parameters = new Hashtable();
    }

    private ContentHeaderParser()
    {
    }

    /**
     * A parameter value is a token or a quoted string, in which '\' quotes the next character.
     * An empty main value, a parameter without '=' or name, or an unclosed quote throws
     * ParseException with the offset of the fault. Empty parameters (";;") are skipped.
     */
    public static Data parse(String header) throws ParseException
    {
        Data data = new Data();
        int len = header.length();
        int i = header.indexOf(';');
        if (i < 0) {
            i = len;
        }
        data.value = header.substring(0, i).trim();
        if (data.value.length() == 0) {
            throw new ParseException("no value: " + header, 0);
        }
        while (i < len) {
            i++; // skip ';'
            int eq = i;
            while (eq < len && header.charAt(eq) != '=' && header.charAt(eq) != ';') {
                eq++;
            }
            String name = header.substring(i, eq).trim().toLowerCase();
            if (eq == len || header.charAt(eq) == ';') {
                if (name.length() == 0) {
                    i = eq;
                    continue;
                }
                throw new ParseException("no '=' in parameter: " + header, i);
            }
            if (name.length() == 0) {
                throw new ParseException("no parameter name: " + header, i);
            }
            i = eq + 1;
            while (i < len && (header.charAt(i) == ' ' || header.charAt(i) == '\t')) {
                i++;
            }
            StringBuffer value = new StringBuffer();
            if (i < len && header.charAt(i) == '"') {
                i++;
                for (;;) {
                    if (i >= len) {
                        throw new ParseException("unclosed quote: " + header, i);
                    }
                    char c = header.charAt(i++);
                    if (c == '"') {
                        break;
                    }
                    if (c == '\\' && i < len) {
                        c = header.charAt(i++);
                    }
                    value.append(c);
                }
                while (i < len && header.charAt(i) != ';') {
                    i++;
                }
            }
            else {
                int end = header.indexOf(';', i);
                if (end < 0) {
                    end = len;
                }
                value.append(header.substring(i, end).trim());
                i = end;
            }
            data.parameters.put(name, value.toString());
        }
        return data;
    }
}
