/*
 * Checks the style add-in's rules on small hand-built token trees: selector matching with
 * combinators, the cascade by specificity and !important, recovery from malformed sheets, and list
 * counter text. token() links each new token to its parent, which the combinators need in order to
 * walk the tree. colour() runs a whole sheet through a StyleManager onto a fresh Status from
 * StyleSheetPageTest and reads back the foreground colour.
 */
package net.melvorix.kagetaka.addin.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.StyleSheetPageTest;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenManager;

public class StyleRulesTest {

    /**
     * Builds a start token with optional class and id attributes. A null parent leaves it a root;
     * otherwise includeToken attaches it, and the descendant, child and sibling checks below
     * depend on that link.
     */
    private static StartToken token(StartToken parent, int type, String classes, String id) {
        StartToken t = TokenManager.createStartToken(null, 0, 0, null, type, false);
        if (classes != null) {
            t.setAttribute("class", classes);
        }
        if (id != null) {
            t.setAttribute("id", id);
        }
        if (parent != null) {
            parent.includeToken(t);
        }
        return t;
    }

    private static boolean matches(String selector, StartToken t) throws Exception {
        // A negative result from match means no match; any value from zero up counts as a match.
        return new Selector(selector).match(t) >= 0;
    }

    /** The colour the sheet gives the token. */
    private static Color colour(String sheet, StartToken t) throws Exception {
        StyleManager sm = new StyleManager(null);
        // The sheet must be added before changeStatus so that its rules are in place when the
        // token's status is computed.
        sm.addStyle(null, sheet);
        Status status = StyleSheetPageTest.createStatus();
        sm.changeStatus(null, t, status);
        return status.foreColor;
    }

    @Test
    public void combinators() throws Exception {
        StartToken body = token(null, 3001, null, null);
        StartToken div = token(body, 3139, null, null);
        StartToken h1 = token(div, 3101, null, null);
        StartToken p = token(div, 3191, null, null);
        StartToken span = token(p, 3243, "x", null);
        assertTrue(matches("div span", span));
        // The span's parent is the token named p, not div, so the child combinator fails where the
        // descendant one succeeded. The next line shows that element names match regardless of
        // case.
        assertTrue(!matches("div > span", span));
        assertTrue(matches("P > SPAN", span));
        assertTrue(matches("div .x", span));
        assertTrue(matches("h1 + p", p));
        // The p token follows h1 directly under div, so the adjacent-sibling rule matches it. The
        // span has no preceding h1 sibling, so it fails.
        assertTrue(!matches("h1 + p", span));
        assertTrue(matches("em, span.x", span));
        // p sits under div, not directly under body.
        assertTrue(!matches("body > p", p));
    }

    @Test
    public void idBeatsClassBeatsType() throws Exception {
        String sheet = "#a { color: #0000ff } .b { color: #00ff00 } p { color: #ff0000 }";
        // Sheet order does not decide the outcome. The token with both id and class takes the id
        // rule's blue; without the id it takes the class rule's green.
        assertEquals(new Color(0x0000ff), colour(sheet, token(null, 3191, "b", "a")));
        assertEquals(new Color(0x00ff00), colour(sheet, token(null, 3191, "b", null)));
        // An !important type rule appended later overrides even the id rule.
        assertEquals(new Color(0xff0000), colour(sheet + " p { color: #ff0000 !important }",
                token(null, 3191, "b", "a")));
    }

    @Test
    public void brokenDeclarationsAreSkipped() throws Exception {
        // No broken part may swallow the valid rules around it. Inside the first block, an empty
        // value, a missing colon and an unknown value are dropped, so the last valid color wins.
        // The rule needing an absent foo ancestor and the @media print block do not apply. The
        // empty border-width must not stop the h1 rule.
        String sheet = "p { color: ; colr #00ff00; color: qqq; color: #0000ff }\n"
                + "foo p { color: #00ff00 }\n"
                + "@media print { p { color: #00ff00 } }\n"
                + "p { border-width: ; } h1 { color: #ff0000 }";
        assertEquals(new Color(0x0000ff), colour(sheet, token(null, 3191, null, null)));
        assertEquals(new Color(0xff0000), colour(sheet, token(null, 3101, null, null)));
        // A bare property name with no colon, whether before a semicolon or before the closing
        // brace, still lets parsing resume at the next declaration or rule.
        assertEquals(new Color(0x0000ff), colour("p { colr; color: #0000ff }", token(null, 3191, null, null)));
        assertEquals(new Color(0xff0000), colour("p { colr } h1 { color: #ff0000 }", token(null, 3101, null, null)));
    }

    @Test
    public void pseudoClassStartsARule() throws Exception {
        StartToken p = token(null, 3191, null, null);
        // A selector list that starts with a pseudo-class still applies its declarations to the
        // other selector, even after an @page block with a pseudo-class of its own.
        assertEquals(new Color(0xff0000), colour(":link, p { color: #ff0000 }", p));
        assertEquals(new Color(0xff0000), colour("@page :first { margin: 1px } :link, p { color: #ff0000 }", p));
    }

    @Test
    public void listCounters() {
        StyleManagerFactory f = new StyleManagerFactory();
        // The first argument picks the counter style and the second is the count. The same 14
        // comes back as "14" or "xiv", 28 as "ab", 21 and 2 as CJK characters.
        assertEquals("14", f.getListCounter(94, 14));
        assertEquals("xiv", f.getListCounter(96, 14));
        assertEquals("ab", f.getListCounter(108, 28));
        assertEquals("\u4e8c\u5341\u4e00", f.getListCounter(101, 21));
        assertEquals("\u30ed", f.getListCounter(105, 2));
    }
}
