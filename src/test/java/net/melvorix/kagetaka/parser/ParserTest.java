/*
 * Writes HTML to a temporary file in a chosen encoding and opens it as a Content through a file
 * URL. A parser from ParserManager is run through a TokenCoordinator, and the tokens are flattened
 * into a bracketed tree string for comparison. Reports at level 7 and above are collected in
 * warnings so the tests can check what the parser complained about. The cases cover repairing
 * malformed markup, taking the encoding from a meta declaration, and a declaration that comes too
 * late in the input.
 */
package net.melvorix.kagetaka.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TextToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Messages of the warnings reported. */
    private Vector warnings = new Vector();

    /**
     * A reported Throwable is rethrown so that a parser failure fails the test instead of being
     * swallowed. isReported returns true so that every report reaches report().
     */
    private Reporter reporter = new Reporter() {
        public void report(int category, int level, int function, Content content,
                           int line, int column, String source, String message) {
            if (level >= 7) {
                warnings.addElement(message);
            }
        }
        public void report(Throwable throwable, Request request) {
            throw new RuntimeException(throwable);
        }
        public boolean isReported(int category, int level) {
            return true;
        }
    };

    private Content content(String html, String encoding) throws Exception {
        // newFile fails if the name already exists, so each test can call content() only once.
        // TemporaryFolder gives every test method a fresh folder.
        File file = folder.newFile("page.html");
        FileOutputStream out = new FileOutputStream(file);
        out.write(html.getBytes(encoding));
        out.close();
        return new Content(file.toURI().toURL().openConnection());
    }

    /**
     * The token stream as a tree: "NAME(...)" for elements, "NAME;" for empty ones, 'text' for
     * non-blank text.
     */
    private String tree(Content content, Parser parser) {
        TokenCoordinator tc = new TokenCoordinator(null, content, reporter, parser);
        StringBuffer sb = new StringBuffer();
        Token token;
        while ((token = tc.next()) != null) {
            if (token instanceof StartToken) {
                sb.append(token.getName());
                // Empty element types print ';' and never a ')'; the expected strings assume no
                // end token follows them. Text is trimmed and whitespace-only text is dropped, so
                // layout newlines do not show.
                sb.append(TokenTypes.isEmpty(token.getType()) ? ";" : "(");
            } else if (token instanceof EndToken) {
                sb.append(')');
            } else if (token instanceof TextToken && ((TextToken)token).hasCharacters()) {
                sb.append('\'').append(((TextToken)token).getText().trim()).append('\'');
            }
        }
        parser.close();
        return sb.toString();
    }

    @Test
    public void repairsThePage() throws Exception {
        Content content = content(
            "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
            + "<title>T</title></head>\n<body>\n"
            + "<ul><li>a<ul><li>b</ul><li>c</ul>\n"
            + "<table><td>x</td></table>\n"
            + "</span><p>\u00e9t\u00e9\n</body></html>\n", "UTF-8");
        Parser parser = ParserManager.createInstance(
                Resource.getMessage("parser.default", null), content, reporter);
        // The expected repairs are as follows. The inner </ul> closes LI b and the inner UL, and
        // the next <li> closes LI a. A TR is implied around the TD. The stray </span> is dropped
        // with a warning. The body's end tag closes the unclosed P.
        assertEquals("HTML(HEAD(META;TITLE())BODY("
                     + "UL(LI('a'UL(LI('b')))LI('c'))"
                     + "TABLE(TR(TD('x')))"
                     + "P('\u00e9t\u00e9')))",
                     tree(content, parser));
        // The encoding comes from the meta declaration in the page.
        assertEquals("UTF-8", content.getEncoding());
        // the stray end tag
        assertTrue(warnings.toString(), warnings.toString().indexOf("</SPAN>") >= 0);
    }

    @Test
    public void readsShiftJisDeclaredByMeta() throws Exception {
        Content content = content(
            "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
            + "</head><body><p>\u65e5\u672c\u8a9e</p></body></html>", "Shift_JIS");
        Parser parser = ParserManager.createInstance(TagParser.class.getName(), content, reporter);
        assertEquals("HTML(HEAD(META;)BODY(P('\u65e5\u672c\u8a9e')))", tree(content, parser));
        // The Shift_JIS label is reported as the JDK charset name windows-31j. The three kanji
        // coming out intact shows the bytes were decoded in that charset.
        assertEquals("windows-31j", content.getEncoding());
    }

    @Test
    public void charsetTooLateIsReportedAndKeepsTheTokens() throws Exception {
        StringBuffer comment = new StringBuffer("<!--");
        // A 50000-dash comment pushes the meta declaration far into the input, and a 'too long'
        // warning must follow. The tokens before and after it must still all come out.
        for (int i = 0; i < 50000; i++) {
            comment.append('-');
        }
        Content content = content(
            "<html><head><title>T</title>" + comment + "-->"
            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
            + "</head><body><p>a</p></body></html>", "UTF-8");
        Parser parser = ParserManager.createInstance(TagParser.class.getName(), content, reporter);
        assertEquals("HTML(HEAD(TITLE()META;)BODY(P('a')))", tree(content, parser));
        assertTrue(warnings.toString(), warnings.toString().indexOf("too long") >= 0);
    }
}
