/*
 * Opens frameset pages written as files, waits for each frame to load, then clicks across a
 * frame's text until a targeted link fires, and checks which frame changed. Frames are read
 * through the viewer's RequestSet tree, where frames[i][j] is either a frame or a nested Frameset,
 * and pages flattens that tree into file names. The click loops stop as soon as the target page is
 * seen. Every wait gives up after about 30 s and returns the last value it read, so the assertion
 * shows what was there instead.
 */
package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.Vector;

import org.junit.Test;

import net.melvorix.kagetaka.rendering.Document;

/**
 * A frameset page from files in a viewer's context: each frame gets a panel of its own, and a
 * link with a target loads in the frame of that name.
 */
public class FramesetTest {

    /** The title of the page in frame i (column i), waiting up to 30 s for it to be title. */
    private static String waitTitle(Browse page, int i, String title) throws Exception {
        // Keeps the last title read, which is returned even if it never matched.
        String t = null;
        for (int n = 0; n < 300; n++) {
            RequestSet.Frameset set = page.getRequestSetItem();
            // Neither the set nor the document may exist yet while loading; either missing counts
            // as not loaded.
            Document d = (set != null) ? set.frames[i][0].request.getDocument() : null;
            if (d != null && title.equals(t = d.getTitle())) {
                break;
            }
            Thread.sleep(100);
        }
        return t;
    }

    private static boolean targetLoaded(Browse page) {
        // Column 1 is the frame named right, the target of the link in the left frame.
        return page.getRequestSetItem().frames[1][0].request.url.getPath().endsWith("r2.html");
    }

    @Test
    public void framesLoadAndTargetLinkLoadsInOtherFrame() throws Exception {
        Browse.file("left.html", "<html><head><title>Left</title></head><body><p>"
                    + "<a href=\"r2.html\" target=\"right\">to the right frame and on and on</a></p></body></html>");
        Browse.file("right.html", "<html><head><title>Right</title></head><body><p>right</p></body></html>");
        Browse.file("r2.html", "<html><head><title>R2</title></head><body><p>r2</p></body></html>");
        Browse page = Browse.open(Browse.file("set.html", "<html><head><title>Set</title></head>"
                    + "<frameset cols=\"30%,*\"><frame src=\"left.html\" name=\"left\">"
                    + "<frame src=\"right.html\" name=\"right\">"
                    + "<noframes><body><p>no frames</p></body></noframes></frameset></html>"));
        assertEquals("Left", waitTitle(page, 0, "Left"));
        assertEquals("Right", waitTitle(page, 1, "Right"));
        ViewerPanel panel = (ViewerPanel)page.getComponent();
        // Three ViewerPanels are found; elements 1 and 2 are taken as the left and right frames.
        Vector frames = Browse.find(panel, ViewerPanel.class, new Vector());
        assertEquals(3, frames.size());
        Component left = (Component)frames.elementAt(1);
        Component right = (Component)frames.elementAt(2);
        // Columns run right to left: the 30% column is on the right.
        assertTrue(left.isVisible() && right.isVisible() && left.getX() > right.getX());
        // The first declared column takes 30% of the panel width and the other the rest, within
        // 0.03.
        assertEquals(0.3, left.getWidth() / (double)panel.getWidth(), 0.03);
        assertEquals(0.7, right.getWidth() / (double)panel.getWidth(), 0.03);

        // Clicks across the first column of the left frame until the link is hit (once it is
        // drawn there).
        Component screen = ((ViewerPanel)left).getComponent(0);
        for (int n = 0; n < 100 && !targetLoaded(page); n++) {
            // Text runs in vertical columns from the right edge, so x walks left from the last
            // pixel in steps of 2 over 80 pixels at y 40: up to 40 clicks a round and 100 rounds.
            for (int x = screen.getWidth() - 1; x > screen.getWidth() - 80 && !targetLoaded(page); x -= 2) {
                Browse.click(screen, x, 40);
            }
            Thread.sleep(100);
        }
        assertEquals("R2", waitTitle(page, 1, "R2"));
        // The frame holding the link keeps its own page.
        assertEquals("Left", waitTitle(page, 0, "Left"));
        page.waitIdle();
        page.close();
    }

    /** The file names of the pages in the innermost frames, nested framesets walked in order. */
    private static String pages(RequestSet.Frame[][] frames) {
        // Each name is followed by a space, so top.html, a1.html and b1.html give "top.html
        // a1.html b1.html ".
        String s = "";
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < frames[i].length; j++) {
                // The greedy pattern removes everything up to the last slash, leaving the file
                // name; a nested Frameset is flattened in place.
                s += (frames[i][j] instanceof RequestSet.Frameset) ?
                    pages(((RequestSet.Frameset)frames[i][j]).frames) :
                    frames[i][j].request.url.getPath().replaceAll(".*/", "") + " ";
            }
        }
        return s;
    }

    /** The pages in the frames, waiting up to 30 s for them to be expected. */
    private static String waitPages(Browse page, String expected) throws Exception {
        String s = null;
        // s starts as null, so the loop runs at least once.
        for (int n = 0; n < 300 && !expected.equals(s); n++) {
            // Sleeps before reading, so even a page that already matches takes 100 ms.
            Thread.sleep(100);
            s = pages(page.getRequestSetItem().frames);
        }
        return s;
    }

    @Test
    public void nestedFramesetReloadAndBackKeepEachFramesPage() throws Exception {
        Browse.file("top.html", "<html><body><p>"
                    + "<a href=\"a2.html\" target=\"af\">to frame af and on and on and on</a></p></body></html>");
        Browse.file("a1.html", "<html><body><p>a1</p></body></html>");
        Browse.file("a2.html", "<html><body><p>a2</p></body></html>");
        Browse.file("b1.html", "<html><body><p>b1</p></body></html>");
        Browse page = Browse.open(Browse.file("fs2.html", "<html><frameset rows=\"100,*\">"
                    + "<frame src=\"top.html\" name=\"top\"><frameset cols=\"50%,50%\">"
                    + "<frame src=\"a1.html\" name=\"af\"><frame src=\"b1.html\" name=\"bf\">"
                    + "</frameset></frameset></html>"));
        // The rows frameset nests a cols frameset, so the order is top, then af, then bf.
        assertEquals("top.html a1.html b1.html ", waitPages(page, "top.html a1.html b1.html "));
        // A reload must leave each frame on the page it had.
        page.reload(1);
        page.waitIdle();
        assertEquals("top.html a1.html b1.html ", waitPages(page, "top.html a1.html b1.html "));

        Vector frames = Browse.find(page.getComponent(), ViewerPanel.class, new Vector());
        // Element 1 is taken as the top frame, which holds the link into frame af.
        Component screen = ((ViewerPanel)frames.elementAt(1)).getComponent(0);
        for (int n = 0; n < 100 && !pages(page.getRequestSetItem().frames).contains("a2"); n++) {
            for (int x = screen.getWidth() - 1; x > screen.getWidth() - 80
                     && !pages(page.getRequestSetItem().frames).contains("a2"); x -= 2) {
                Browse.click(screen, x, 40);
            }
            Thread.sleep(100);
        }
        assertEquals("top.html a2.html b1.html ", waitPages(page, "top.html a2.html b1.html "));
        page.waitIdle();
        // Going back must return only af to a1 and leave the other frames as they are.
        page.back(1);
        assertEquals("top.html a1.html b1.html ", waitPages(page, "top.html a1.html b1.html "));
        page.waitIdle();
        page.close();
    }
}
