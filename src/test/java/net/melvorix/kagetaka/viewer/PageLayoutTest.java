package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

import net.melvorix.kagetaka.rendering.ItemMap;
import net.melvorix.kagetaka.rendering.Link;

/**
 * Pages laid out in vertical columns by the engine of a viewer tab: HTML with a link, an anchor
 * and an image, plain text, and an image alone.
 */
public class PageLayoutTest {

    private static final Color RED = new Color(0xff0000);

    @Test
    public void htmlPageDrawsTextLinkAnchorAndImage() throws Exception {
        PageLoad.writePng("red.png", 40, 30, RED);
        PageLoad.write("page.html", "<html><body>\n"
                + "<p>一つ目の段落です。</p>\n"
                + "<p>二つ目の<a href=\"next.html\">リンク</a>と<a name=\"here\">錨</a>です。"
                + "<img src=\"red.png\" width=\"40\" height=\"30\"></p>\n"
                + "</body></html>");
        PageLoad page = PageLoad.load("page.html");
        try {
            assertEquals(1, page.strips.size());
            int width = page.strip(0).getWidth();
            // two columns of text from the right edge, the first paragraph rightmost
            Rectangle first = page.find(0, Color.black, new Rectangle(width - 40, 0, 40, 300));
            assertNotNull(first);
            assertTrue(first.height > 100 && first.width < 30);

            // the link: its area in the ItemMap (x from the strip's right edge) holds the blue text
            ItemMap map = page.itemMap(0);
            Rectangle area = null;
            Link link = null;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < 300; y++) {
                    if (map.getLink(x, y) != null) {
                        link = map.getLink(x, y);
                        area = (area == null) ? new Rectangle(x, y, 1, 1) : area.union(new Rectangle(x, y, 1, 1));
                    }
                }
            }
            assertNotNull(link);
            assertTrue(link.url.toString().endsWith("/next.html"));
            Rectangle blue = page.find(0, Color.blue, null);
            assertNotNull(blue);
            assertTrue(new Rectangle(width - area.x - area.width, area.y, area.width, area.height)
                       .contains(blue));
            assertTrue(blue.x + blue.width < first.x);

            // the anchor names the column it is in, the link's column
            Point here = page.idPoint("here");
            assertNotNull(here);
            assertTrue(here.x <= area.x && here.x >= area.x - 16);

            // the image at its size, at the end of the second column
            Rectangle red = page.find(0, RED, null);
            assertEquals(new Rectangle(red.x, red.y, 40, 30), red);
            assertTrue(red.y > blue.y + blue.height && red.x < first.x);
        } finally {
            page.close();
        }
    }

    @Test
    public void plainTextKeepsLinesAndLeadingSpaces() throws Exception {
        PageLoad.write("page.txt", "一行目<b>\n\n    字下げ\n");
        PageLoad page = PageLoad.load("page.txt");
        try {
            int width = page.strip(0).getWidth();
            Rectangle all = page.find(0, null, null);
            assertNotNull(all);
            // a column per line, an empty one between: the right one starts at the top, the
            // left one four spaces lower
            int middle = all.x + all.width / 2;
            Rectangle one = page.find(0, null, new Rectangle(middle, 0, width - middle, 300));
            Rectangle two = page.find(0, null, new Rectangle(0, 0, middle, 300));
            assertNotNull(one);
            assertNotNull(two);
            assertTrue(two.x + two.width <= one.x);
            // "<b>" is text here: three rotated letters below the three kanji
            assertTrue(one.height > 3 * one.width);
            assertTrue(two.y - one.y >= 3 * 6);
        } finally {
            page.close();
        }
    }

    @Test
    public void imageOnlyPageShowsTheImage() throws Exception {
        PageLoad.writePng("alone.png", 50, 20, RED);
        PageLoad page = PageLoad.load("alone.png");
        try {
            // the image page does not wait for the pixels: they arrive in the strip later
            Rectangle red;
            long end = System.currentTimeMillis() + 10000;
            while ((red = page.find(0, RED, null)) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(red);
            assertEquals(50 * 20, red.width * red.height);
        } finally {
            page.close();
        }
    }
}
