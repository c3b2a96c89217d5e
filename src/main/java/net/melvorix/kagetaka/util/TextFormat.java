package net.melvorix.kagetaka.util;

import java.util.Hashtable;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * Conversions of document text: character and entity references, white space.
 */
public final class TextFormat
{
    /** Names of the HTML 4 entities 160 (nbsp) to 255 (yuml), in code order. */
    private static final String LATIN1 =
        "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
        + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
        + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
        + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
        + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
        + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";
    /** Greek capitals from 913 (Alpha); "-" marks the unused 930. Small letters are 32 above. */
    private static final String GREEK =
        "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho - "
        + "Sigma Tau Upsilon Phi Chi Psi Omega";
    /** The other entities, as name and code pairs. */
    private static final String OTHERS =
        "quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 "
        + "circ 710 tilde 732 sigmaf 962 thetasym 977 upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 "
        + "zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 "
        + "ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 "
        + "prime 8242 Prime 8243 lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 "
        + "weierp 8472 real 8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 "
        + "harr 8596 crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 "
        + "exist 8707 empty 8709 nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 "
        + "lowast 8727 radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 "
        + "int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 "
        + "sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 sdot 8901 "
        + "lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 spades 9824 "
        + "clubs 9827 hearts 9829 diams 9830";

    private static Hashtable entities = new Hashtable();

    static {
        String[] names = LATIN1.split(" ");
        for (int i = 0; i < names.length; i++) {
            entities.put(names[i], new Character((char)(160 + i)));
        }
        names = GREEK.split(" ");
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals("-")) {
                entities.put(names[i], new Character((char)(913 + i)));
                entities.put(names[i].toLowerCase(), new Character((char)(945 + i)));
            }
        }
        names = OTHERS.split(" ");
        for (int i = 0; i < names.length; i += 2) {
            entities.put(names[i], new Character((char)Integer.parseInt(names[i + 1])));
        }
    }

    private TextFormat()
    {
    }

    /**
     * Whether the text holds anything but white space (space, tab, CR, LF, form feed).
     */
    public static boolean hasCharacters(String text)
    {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isWhite(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts text the way XHTML treats it. White space is handled on the literal text first, so
     * a space or line break written as a reference survives.
     *
     * @param reference replace character references (&amp;#38; &amp;#x26;) and entity references
     *        (&amp;amp;); an unknown or malformed one stays as written
     * @param lineBreak turn each tab, CR, LF and CR LF into one space
     * @param collapse turn each run of white space into one space
     * @param trim remove white space at both ends
     */
    public static String convertXhtml(String text, boolean reference, boolean lineBreak,
                                      boolean collapse, boolean trim)
    {
        return convertXhtml(null, null, 0, 0, text, reference, lineBreak, collapse, trim);
    }

    /**
     * As {@link #convertXhtml(String, boolean, boolean, boolean, boolean)}, warning the reporter
     * (category 201, level 7) of each reference that cannot be replaced, at the given line and
     * column of the content.
     */
    public static String convertXhtml(Reporter reporter, Content content, int line, int column,
                                      String text, boolean reference, boolean lineBreak,
                                      boolean collapse, boolean trim)
    {
        StringBuffer sb = new StringBuffer(text.length());
        boolean white = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (lineBreak && (c == '\r' || c == '\n' || c == '\t')) {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                c = ' ';
            }
            if (collapse && isWhite(c)) {
                if (!white) {
                    sb.append(' ');
                }
                white = true;
                continue;
            }
            white = false;
            sb.append(c);
        }
        String s = sb.toString();
        if (trim) {
            int begin = 0;
            int end = s.length();
            while (begin < end && isWhite(s.charAt(begin))) {
                begin++;
            }
            while (end > begin && isWhite(s.charAt(end - 1))) {
                end--;
            }
            s = s.substring(begin, end);
        }
        if (!reference || s.indexOf('&') < 0) {
            return s;
        }
        sb = new StringBuffer(s.length());
        int i = 0;
        int amp;
        while ((amp = s.indexOf('&', i)) >= 0) {
            sb.append(s.substring(i, amp));
            int end = amp + 1;
            while (end < s.length() && isNameChar(s.charAt(end))) {
                end++;
            }
            String name = s.substring(amp + 1, end);
            int code = toCode(name);
            if (code < 0) {
                // An "&" followed by nothing name-like is plain text, not a faulty reference.
                if (name.length() > 0 && reporter != null) {
                    reporter.report(201, 7, 0, content, line, column, "TextFormat",
                        Resource.getMessage("textformat.warning.reference", new String[] { "&" + name }));
                }
                sb.append('&');
                i = amp + 1;
                continue;
            }
            if (code > 0xffff) {
                sb.append(Character.toChars(code));
            }
            else {
                sb.append((char)code);
            }
            i = (end < s.length() && s.charAt(end) == ';') ? end + 1 : end;
        }
        sb.append(s.substring(i));
        return sb.toString();
    }

    /**
     * The code of "#38", "#x26" or "amp", or -1.
     */
    private static int toCode(String name)
    {
        if (name.startsWith("#")) {
            try {
                int code = (name.startsWith("#x") || name.startsWith("#X"))
                    ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1));
                return (code > 0 && code <= 0x10ffff) ? code : -1;
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        Character c = (Character)entities.get(name);
        return c == null ? -1 : c.charValue();
    }

    private static boolean isNameChar(char c)
    {
        return c == '#' || c < 128 && Character.isLetterOrDigit(c);
    }

    private static boolean isWhite(char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }
}
