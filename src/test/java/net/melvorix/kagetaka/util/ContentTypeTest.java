/*
 * Checks the parsing helpers of this package. ContentType splits a media type into a lower-cased
 * type, subtype and parameters, and guesses a type from the URL's file name only when no type is
 * given. ContentHeaderParser reads a header value with quoted parameters. Charset maps a charset
 * label to a Java encoding name, or to null when there is none. Malformed input must raise
 * ParseException.
 */
package net.melvorix.kagetaka.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.URL;
import java.text.ParseException;

import org.junit.Test;

public class ContentTypeTest {

    @Test
    public void parsesTypeAndParameters() throws Exception {
        // Type, subtype and parameter names are matched without regard to case, and the quoted
        // value loses its quotes but keeps its case.
        ContentType ct = new ContentType("Text/HTML ; Charset=\"Shift_JIS\"; level=1");
        assertEquals("text", ct.getType());
        assertEquals("html", ct.getSubType());
        assertEquals("Shift_JIS", ct.getParameter("charset"));
        assertEquals("1", ct.getParameter("LEVEL"));
        assertNull(ct.getParameter("boundary"));
        // toString gives only type/subtype, without the parameters.
        assertEquals("text/html", ct.toString());
    }

    @Test
    public void rejectsMalformedTypes() {
        // Each string lacks a part: there is no slash, an empty type, an empty subtype, no input
        // at all, or an unclosed quote.
        String[] bad = { "texthtml", "/html", "text/", "", "text/html; charset=\"EUC-JP" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new ContentType(bad[i]);
                // fail throws AssertionError rather than ParseException, so the empty catch below
                // cannot swallow an accepted string.
                fail("accepted: " + bad[i]);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void guessesFromFileNameOnlyWithoutType() throws Exception {
        // The query "?x=1" is ignored, and the extension of the path's last segment picks
        // image/png.
        ContentType ct = ContentType.valueOf(null, new URL("http://host/dir/picture.png?x=1"));
        assertEquals("image/png", ct.toString());
        // An unknown extension yields the shared CT_CONTENT_UNKNOWN instance itself, not an equal
        // copy.
        assertSame(ContentType.CT_CONTENT_UNKNOWN, ContentType.valueOf(null, new URL("http://host/data.zzq")));
        // A given type wins over the URL's extension.
        assertEquals("text/plain", ContentType.valueOf("text/plain", new URL("http://host/a.png")).toString());
    }

    @Test
    public void headerParserHandlesQuotedParameters() throws Exception {
        // The semicolon and escaped quotes inside the quotes belong to the value, and the empty
        // parameter between ";;" is skipped, which leaves two parameters with lower-cased names.
        ContentHeaderParser.Data d = ContentHeaderParser.parse(
            "attachment; FileName=\"a;b \\\"c\\\".txt\" ;; size=42");
        assertEquals("attachment", d.value);
        assertEquals("a;b \"c\".txt", d.parameters.get("filename"));
        assertEquals("42", d.parameters.get("size"));
        assertEquals(2, d.parameters.size());
    }

    @Test
    public void headerParserRejectsMalformedHeaders() {
        // These are a name without "=", an empty name, an empty value before the first ";", and an
        // unclosed quote.
        String[] bad = { "attachment; filename", "attachment; =x", "; filename=a", "inline; name=\"open" };
        for (int i = 0; i < bad.length; i++) {
            try {
                ContentHeaderParser.parse(bad[i]);
                fail("accepted: " + bad[i]);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void charsetMapsKnownNamesAndRejectsUnknown() {
        assertEquals("EUC-JP", Charset.toEncoding("euc-jp"));
        // Surrounding spaces and quotes are stripped before the lookup.
        assertEquals("UTF-8", Charset.toEncoding(" \"utf-8\" "));
        // Shift_JIS pages are read with the Windows extensions.
        assertEquals("windows-31j", Charset.toEncoding("Shift_JIS"));
        assertNull(Charset.toEncoding("x-no-such-charset"));
        assertNull(Charset.toEncoding("bad name!"));
    }
}
