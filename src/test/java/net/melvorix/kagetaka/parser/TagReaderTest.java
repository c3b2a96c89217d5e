/*
 * Drives TagReader directly over a string and checks each raw Tag it returns. The checks cover
 * type codes, element and attribute name case, line and column positions, attribute value
 * decoding, and raw content reading. readTag returns the text between tags as Tags of their own
 * and null at the end of input. readContent reads up to an end tag without splitting the markup
 * inside it.
 */
package net.melvorix.kagetaka.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class TagReaderTest {

    private static TagReader reader(String s) {
        return new TagReader(null, null, new BufferedReader(new StringReader(s)));
    }

    private static void assertTag(Tag tag, int type, String element, int line, int column) {
        assertEquals(type, tag.getType());
        assertEquals(element, tag.getElement());
        assertEquals(line, tag.getLineNumber());
        assertEquals(column, tag.getColumnNumber());
    }

    @Test
    public void readsEveryKindOfTag() throws Exception {
        TagReader r = reader("<!DOCTYPE html>\r\n"
                + "<?xml version='1.0' encoding=\"Shift_JIS\"?>\n"
                + "<a HREF=\"x.html?a=1&amp;b=2\" name='n' class=c1 checked>漢字 &lt; b</>\n"
                + "<!-- note -->\r"
                + "<style type=text/css>p<b> {}</stylex></style><br/><%code%>a < b");

        Tag t = r.readTag();
        assertTag(t, 3, null, 1, 1);
        assertEquals("DOCTYPE html", t.getInnerText());
        // The line break after the declaration comes back as its own text tag, with \r\n reduced
        // to \n.
        assertEquals("\n", r.readTag().getText());

        t = r.readTag();
        assertTag(t, 5, "xml", 2, 1);
        // Attribute names inside the processing instruction keep their case, and both quote styles
        // are accepted.
        assertEquals("Shift_JIS", t.getAttribute().get("encoding"));
        assertEquals("1.0", t.getAttribute().get("version"));
        r.readTag();

        t = r.readTag();
        assertTag(t, 1, "A", 3, 1);
        // Double-quoted, single-quoted and unquoted values are read, and entity references in
        // values are decoded. A value-less attribute takes its own name as its value, and names in
        // an ordinary tag come back upper-cased.
        assertEquals("x.html?a=1&b=2", t.getAttribute().get("HREF"));
        assertEquals("n", t.getAttribute().get("NAME"));
        assertEquals("c1", t.getAttribute().get("CLASS"));
        assertEquals("checked", t.getAttribute().get("CHECKED"));
        // Text keeps its references; a wide character takes two columns.
        t = r.readTag();
        assertTag(t, 2, null, 3, 56);
        assertEquals("漢字 &lt; b", t.getText());
        t = r.readTag();
        // Column arithmetic: the start tag takes 55 characters, so the text starts at 56. The text
        // spans 11 columns (two wide characters at two each, plus seven narrow), which puts the
        // nameless end tag </> at 67.
        assertTag(t, 1, null, 3, 67);
        assertTrue(t.isEndTag());
        r.readTag();

        t = r.readTag();
        assertTag(t, 4, null, 4, 1);
        assertEquals("note", t.getInnerText());
        assertEquals("\n", r.readTag().getText());

        t = r.readTag();
        assertTag(t, 1, "STYLE", 5, 1);
        // Raw content runs to the matching </style>, so the <b> and the longer-named </stylex>
        // stay as text. The </style> itself then comes back from readTag.
        assertEquals("p<b> {}</stylex>", r.readContent("STYLE", true));
        t = r.readTag();
        assertTrue(t.isEndTag());
        assertEquals("STYLE", t.getElement());
        t = r.readTag();
        assertEquals("BR", t.getElement());
        // <br/> is read as one empty tag, not as a start tag and an end tag.
        assertTrue(t.isEmpty());
        t = r.readTag();
        // Column 51 is 1 plus the 21-character style start tag, 16 characters of content, 8 for
        // </style> and 5 for <br/>.
        assertTag(t, 0, null, 5, 51);
        assertEquals("code", t.getInnerText());
        // A '<' followed by a space stays text, and null marks the end of input.
        assertEquals("a < b", r.readTag().getText());
        assertNull(r.readTag());
    }

    @Test
    public void contentUpToTheNextTag() throws Exception {
        TagReader r = reader("<option>one<option>two</select>");
        r.readTag();
        // With false, content reading stops before the next <option>, which readTag then returns;
        // the second call stops before </select>.
        assertEquals("one", r.readContent("OPTION", false));
        assertEquals("OPTION", r.readTag().getElement());
        assertEquals("two", r.readContent("OPTION", false));
    }

    @Test
    public void endOfInputInsideATag() throws Exception {
        TagReader r = reader("text<!-- open");
        r.readTag();
        try {
            // An unclosed comment at the end of input raises ParseException rather than returning
            // a partial tag or null.
            r.readTag();
            fail();
        } catch (ParseException ex) {
        }
    }
}
