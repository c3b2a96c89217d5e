/*
 * Checks TextFormat.convertXhtml, whose first flag turns character references into characters and
 * whose other three flags fold and trim literal white space, and hasCharacters, which treats only
 * ASCII white space as blank.
 */
package net.melvorix.kagetaka.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextFormatTest {

    @Test
    public void replacesReferencesAndKeepsUnknownOnes() {
        // Named, decimal and hex references are replaced, and U+1F600 becomes a surrogate pair.
        // The unknown "&bogus;" and the bare "&" stay as written.
        assertEquals("<a> & \u00a9\u3042\u03b1 &bogus; a&b x\ud83d\ude00",
            TextFormat.convertXhtml("&lt;a&gt; &amp; &copy;&#12354;&#x3B1; &bogus; a&b x&#x1F600;",
                true, false, false, false));
        assertEquals("&lt;", TextFormat.convertXhtml("&lt;", false, false, false, false));
    }

    @Test
    public void normalizesLiteralWhiteSpaceOnly() {
        // CR LF counts as one break, so "\r\n" gives one space while "\t\n" gives two.
        assertEquals("a b  c", TextFormat.convertXhtml("a\r\nb\t\nc", false, true, false, false));
        assertEquals("a b c", TextFormat.convertXhtml("  a \r\n b\t\tc \n", false, false, true, true));
        // A line break written as a reference is kept.
        assertEquals("a\nb", TextFormat.convertXhtml(" a&#10;b ", true, true, true, true));
        assertFalse(TextFormat.hasCharacters(" \t\r\n"));
        // U+3000, the ideographic space, counts as a character.
        assertTrue(TextFormat.hasCharacters(" \u3000 "));
    }
}
