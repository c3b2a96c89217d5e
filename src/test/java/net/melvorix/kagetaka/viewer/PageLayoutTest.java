package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

import net.melvorix.kagetaka.rendering.ItemMap;
import net.melvorix.kagetaka.rendering.Link;

/**
 * Pages laid out in vertical columns by the engine of a viewer tab: HTML with a link, an anchor
 * and an image, plain text, an image alone, list markers, inline styles, styled images and a
 * background position.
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

    @Test
    public void listMarkersStandAtTheHeadOfTheirItemsColumns() throws Exception {
        PageLoad.write("list.html", "<html><body><ul>"
                + "<li style=\"padding: 20px\"><span style=\"color: red\">一つ目</span></li>"
                + "<li style=\"padding: 20px\"><span style=\"color: red\">二つ目</span></li>"
                + "</ul></body></html>");
        PageLoad page = PageLoad.load("list.html");
        try {
            int width = page.strip(0).getWidth();
            int height = page.strip(0).getHeight();
            // each black marker above a red item, within its column, not over its first character
            Rectangle items = page.find(0, RED, null);
            assertNotNull(items);
            int middle = items.x + items.width / 2;
            for (int i = 0; i < 2; i++) {
                Rectangle text = page.find(0, RED, (i == 0)
                        ? new Rectangle(middle, 0, width - middle, height)
                        : new Rectangle(0, 0, middle, height));
                Rectangle marker = page.find(0, Color.black,
                        new Rectangle(text.x - 20, 0, text.width + 40, text.y));
                assertNotNull(marker);
                assertTrue(marker.y + marker.height <= text.y);
                int centre = marker.x + marker.width / 2;
                assertTrue(centre > text.x && centre < text.x + text.width);
            }
        } finally {
            page.close();
        }
    }

    @Test
    public void inlineStylesHideShiftAndPaint() throws Exception {
        PageLoad.write("inline.html", "<html><body><p>前"
                + "<span style=\"display: none; color: #ff00ff\">隠</span>"
                + "<span style=\"background-color: #00ff00\">緑</span><sup style=\"color: red\">上</sup>"
                + "<sub style=\"color: blue\">下</sub></p>"
                + "<p><span style=\"display: block; color: #ffcc00\">塊</span></p></body></html>");
        PageLoad page = PageLoad.load("inline.html");
        try {
            // the hidden span leaves nothing, the green one is painted behind its black text
            assertNull(page.find(0, Color.magenta, null));
            Rectangle green = page.find(0, Color.green, null);
            assertNotNull(green);
            assertNotNull(page.find(0, Color.black, green));
            // super to the right of the column, sub to the left, both below the green one
            Rectangle sup = page.find(0, RED, null);
            Rectangle sub = page.find(0, Color.blue, null);
            assertTrue(sup.y > green.y && sub.y > sup.y);
            assertTrue(sup.x + sup.width / 2 > sub.x + sub.width / 2 + 3);
            // the block span starts a column of its own, left of the first paragraph
            Rectangle block = page.find(0, new Color(0xffcc00), null);
            assertTrue(block.x + block.width < green.x);
        } finally {
            page.close();
        }
    }

    @Test
    public void imagesTakeTheStyleSheetBeforeTheyAreDrawn() throws Exception {
        PageLoad.writePng("hidden.png", 10, 10, RED);
        PageLoad.writePng("sized.png", 10, 10, Color.blue);
        PageLoad.write("images.html", "<html><head><style>img.h { display: none }</style></head>"
                + "<body><p>前<img class=\"h\" src=\"hidden.png\"><img src=\"sized.png\" "
                + "width=\"10\" style=\"width: 20px; height: 50px\"></p></body></html>");
        PageLoad page = PageLoad.load("images.html");
        try {
            assertNull(page.find(0, RED, null));
            Rectangle sized = page.find(0, Color.blue, null);
            assertEquals(new Rectangle(sized.x, sized.y, 20, 50), sized);
        } finally {
            page.close();
        }
    }

    @Test
    public void backgroundPositionTurnsWithTheColumns() throws Exception {
        PageLoad.writePng("spot.png", 10, 10, RED);
        PageLoad.write("back.html", "<html><body><div style=\"width: 100px; height: 100px; "
                + "background: #0000ff url(spot.png) no-repeat left bottom\"></div></body></html>");
        PageLoad page = PageLoad.load("back.html");
        try {
            // like repeat-x along the columns: the left of the style sheet is the top, its bottom
            // the left
            Rectangle box = page.find(0, Color.blue, null);
            Rectangle spot = page.find(0, RED, null);
            assertNotNull(spot);
            assertEquals(new Rectangle(box.x, box.y, 10, 10), spot);
        } finally {
            page.close();
        }
    }
}
