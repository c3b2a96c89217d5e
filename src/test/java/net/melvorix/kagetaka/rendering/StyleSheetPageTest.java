/*
 * Builds enough of the rendering setup to run a real page through the parser and Render outside
 * the application: a proxy HawkContext, a Request loaded from a temporary file, and the Status of
 * a fresh element. The style add-in tests also use createStatus. The test hands each token from a
 * TokenCoordinator to Render and keeps the Status opened by each paragraph start. It then compares
 * their colours and font sizes.
 */
package net.melvorix.kagetaka.rendering;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.parser.Parser;
import net.melvorix.kagetaka.parser.ParserManager;
import net.melvorix.kagetaka.parser.TokenCoordinator;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenTypes;

/**
 * A page with a style sheet and a style attribute, parsed and rendered the way Conductor does it
 * (the text is left out): each P takes the sheet's colour and size, the attribute overrides.
 */
public class StyleSheetPageTest {

    /** A HawkContext that reads contents from their URL and shows nothing. */
    public static HawkContext createContext() {
        // One Option instance is shared by every getOption call on this context.
        final Option option = new Option();
        return (HawkContext) Proxy.newProxyInstance(HawkContext.class.getClassLoader(),
                new Class[] { HawkContext.class }, new InvocationHandler() {
                    // Only the named methods do real work. Other methods return false for boolean
                    // results, zero for int results and null otherwise, so boolean and int methods
                    // never get a null that the proxy would reject.
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        String name = m.getName();
                        if (name.equals("getOption")) {
                            return option;
                        } else if (name.equals("getContent")) {
                            // Each content request opens a fresh URLConnection on the request's
                            // URL, which for these pages is a file URL.
                            return new Content(((Request) args[0]).url.openConnection());
                        } else if (name.equals("createImage")) {
                            // Images are plain RGB buffers of the requested width and height.
                            return new BufferedImage(((Integer) args[0]).intValue(),
                                    ((Integer) args[1]).intValue(), BufferedImage.TYPE_INT_RGB);
                        } else if (name.equals("getToolkit")) {
                            return Toolkit.getDefaultToolkit();
                        } else if (name.equals("getViewportSize")) {
                            // A fixed 600 by 400 viewport keeps size-dependent results the same on
                            // every machine.
                            return new Dimension(600, 400);
                        } else if (m.getReturnType() == Boolean.TYPE) {
                            return Boolean.FALSE;
                        } else if (m.getReturnType() == Integer.TYPE) {
                            return new Integer(0);
                        }
                        return null;
                    }
                });
    }

    /** A loaded request of the page with the given HTML. */
    public static Request load(HawkContext context, String html) throws Exception {
        File file = File.createTempFile("style", ".html");
        // Each call creates a new file, and deleteOnExit removes it when the JVM exits.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(html.getBytes("UTF-8"));
        out.close();
        Request request = new Request(file.toURI().toURL(), null, null, null, 0, 2);
        request.initialize(context);
        return request;
    }

    /** The status of a new element on an empty page (for the rules of addin.style). */
    public static Status createStatus() throws Exception {
        HawkContext context = createContext();
        // createChild gives a child of the page's root status, the starting point for a new
        // element's styles.
        return new Render(context, load(context, "<html></html>"), 128).getStatus().createChild();
    }

    @Test
    public void paragraphsTakeSheetAndAttribute() throws Exception {
        HawkContext context = createContext();
        Request request = load(context, "<html><head><style>\n"
                + "p { color: #ff0000; font-size: 30px }\n"
                + "</style></head><body>\n"
                + "<p>sheet</p>\n"
                + "<p style=\"color: #0000ff\">attribute</p>\n"
                + "</body></html>");
        Content content = request.getDocument().content;
        Render render = new Render(context, request, 128);
        Parser parser = ParserManager.createInstance(
                Resource.getMessage("parser.default", null), content, null);
        TokenCoordinator tc = new TokenCoordinator(request, content, null, parser);
        Vector paragraphs = new Vector();
        Token token;
        while ((token = tc.next()) != null) {
            int type = token.getType();
            boolean block = TokenTypes.isBlockEx(type);
            // Tokens are routed by type: 3001 goes to startBody, non-body tokens render
            // themselves, body start tokens go to startToken, and body end tokens other than 3002
            // go to endToken.
            if (type == 3001) {
                render.startBody(token);
            } else if (!TokenTypes.isBody(type)) {
                token.render(render, 0);
            } else if (token instanceof StartToken) {
                render.startToken(token, block);
                if (type == 3191) {
                    // getStatus right after startToken returns the status just opened, so the
                    // vector gets one entry per paragraph, in document order.
                    paragraphs.addElement(render.getStatus());
                }
            } else if (token instanceof EndToken && type != 3002) {
                render.endToken(token, block, false);
            }
        }
        parser.close();
        assertEquals(2, paragraphs.size());
        Status sheet = (Status) paragraphs.elementAt(0);
        Status attribute = (Status) paragraphs.elementAt(1);
        assertEquals(new Color(0xff0000), sheet.foreColor);
        assertEquals(30, sheet.font.getSize());
        assertEquals(new Color(0x0000ff), attribute.foreColor);
        // The style attribute replaces only the colour; the font size still comes from the sheet
        // rule.
        assertEquals(30, attribute.font.getSize());
    }
}
