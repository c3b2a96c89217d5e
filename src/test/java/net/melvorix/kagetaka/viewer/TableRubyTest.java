package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import net.melvorix.kagetaka.viewer.option.Setter;

/**
 * Tables and ruby in a viewer tab. In vertical writing a table's rows are columns from right to
 * left and the cells of a row go down; ruby text stands on the right of its base.
 */
public class TableRubyTest {

    private static final String RUBY = "<ruby>漢字<rp>（</rp><rt>かんじ</rt><rp>）</rp></ruby>";

    @Test
    public void tableCellsLandInTheirGridPlaces() throws Exception {
        PageLoad.write("table.html", "<html><body><table border=\"1\">\n"
                + "<caption><font color=\"#00c000\">表題</font></caption>\n"
                + "<tr><td colspan=\"2\"><font color=\"#ff0000\">横に長い見出し</font></td></tr>\n"
                + "<tr><td><font color=\"#0000ff\">左</font></td><td><font color=\"#ff00ff\">右</font></td></tr>\n"
                + "</table></body></html>");
        PageLoad page = PageLoad.load("table.html");
        try {
            Rectangle caption = page.find(0, new Color(0x00c000), null);
            Rectangle wide = page.find(0, new Color(0xff0000), null);
            Rectangle first = page.find(0, new Color(0x0000ff), null);
            Rectangle second = page.find(0, new Color(0xff00ff), null);
            // caption, first row, second row from right to left
            assertTrue(caption.x > wide.x + wide.width);
            assertTrue(wide.x > first.x + first.width);
            assertEquals(first.x, second.x, 2);
            // the second row's cells one below the other
            assertTrue(first.y + first.height < second.y);
            assertEquals(wide.y, first.y, 4);
            // the spanning cell reaches down beside the second one
            assertTrue(wide.y + wide.height > second.y);
        } finally {
            page.close();
        }
    }

    @Test
    public void cellSpanningRowsPastSixteenColumnsIsDrawn() throws Exception {
        PageLoad.write("wide.html", "<html><body><table><tr><td rowspan=\"2\">左</td>"
                + "<td colspan=\"20\" rowspan=\"2\"><font color=\"#ff0000\">広い</font></td></tr>"
                + "<tr></tr></table></body></html>");
        PageLoad page = PageLoad.load("wide.html");
        try {
            assertNotNull(page.find(0, new Color(0xff0000), null));
        } finally {
            page.close();
        }
    }

    @Test
    public void rubyTextStandsBesideItsBase() throws Exception {
        PageLoad.write("ruby.html", "<html><body><p>" + RUBY + "</p></body></html>");
        PageLoad.write("base.html", "<html><body><p>漢字</p></body></html>");
        PageLoad base = PageLoad.load("base.html");
        PageLoad ruby = PageLoad.load("ruby.html");
        try {
            Rectangle plain = base.find(0, null, null);
            Vector runs = columns(ruby);
            // two runs of ink: the base and, on its right, the smaller ruby text
            assertEquals(2, runs.size());
            Rectangle text = (Rectangle) runs.elementAt(0);
            Rectangle rt = (Rectangle) runs.elementAt(1);
            assertEquals(plain.height, text.height, 2);
            assertTrue(rt.x > text.x + text.width);
            assertTrue(rt.width < text.width);
            // beside the base, and the parentheses of rp are not drawn
            assertTrue(rt.y >= text.y - 2 && rt.y + rt.height <= text.y + text.height + 2);
        } finally {
            base.close();
            ruby.close();
        }
    }

    @Test
    public void aozoraFilterMakesTheSameRuby() throws Exception {
        PageLoad.write("ruby.html", "<html><body><p>" + RUBY + "</p></body></html>");
        PageLoad.write("aozora.html", "<html><body><p><!R>漢字（かんじ）</p></body></html>");
        PageLoad ruby = PageLoad.load("ruby.html");
        Setter setter = PageLoad.option.getSetter();
        setter.putPropertyStrings("parser.filter",
                new String[] { "net.melvorix.kagetaka.parser.AozoraFilterParser" });
        setter.commit();
        PageLoad aozora = null;
        try {
            aozora = PageLoad.load("aozora.html");
            BufferedImage a = ruby.strip(0);
            BufferedImage b = aozora.strip(0);
            assertNotNull(ruby.find(0, null, null));
            assertTrue(Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                                     b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth())));
        } finally {
            setter.putPropertyStrings("parser.filter", null);
            setter.commit();
            ruby.close();
            if (aozora != null) {
                aozora.close();
            }
        }
    }

    /* The bounds of each run of columns with dark pixels in strip 0, from left to right. */
    private static Vector columns(PageLoad page) {
        BufferedImage image = page.strip(0);
        Vector runs = new Vector();
        Rectangle run = null;
        for (int x = 0; x < image.getWidth(); x++) {
            Rectangle r = page.find(0, null, new Rectangle(x, 0, 1, image.getHeight()));
            if (r == null) {
                run = null;
            } else if (run == null) {
                runs.addElement(run = r);
            } else {
                run.add(r);
            }
        }
        return runs;
    }
}
