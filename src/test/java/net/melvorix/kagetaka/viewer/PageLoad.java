package net.melvorix.kagetaka.viewer;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Assume;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.rendering.ItemMap;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * A page loaded the way a tab loads it: a ViewerContext of a viewer, its panel shown in a window,
 * keeps a copy of each strip and item map the engine hands over. Files go to one temp directory
 * that also serves as the viewer's home. Needs a display (xvfb-run).
 */
class PageLoad extends ViewerContext {

    static File dir;
    static ViewerOption option;
    private static HawkViewer viewer;

    /** The strips as handed over (images keep arriving in them) and their ItemMaps, by index. */
    final Vector strips = new Vector();
    final Vector itemMaps = new Vector();
    Request request;
    private Frame frame = new Frame();
    private boolean loading;

    private PageLoad() {
        super(viewer, 133);
    }

    /** Writes a file of the temp directory. */
    static File write(String name, byte[] data) throws IOException {
        setup();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    static File write(String name, String text) throws IOException {
        return write(name, text.getBytes("UTF-8"));
    }

    /** Writes a PNG of one colour. */
    static void writePng(String name, int width, int height, Color c) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, width, height);
        g.dispose();
        setup();
        ImageIO.write(image, "png", new File(dir, name));
    }

    /** Loads a file of the temp directory by its file: URL in a 400x300 window. */
    static PageLoad load(String name) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        setup();
        PageLoad page = new PageLoad();
        page.frame.add(page.getComponent());
        page.frame.setSize(400, 300);
        page.frame.setVisible(true);
        page.request = new Request(new File(dir, name).toURI().toURL(), null, null, "_top", 0, 2);
        synchronized (page) {
            page.load(page.request, true);
            long end = System.currentTimeMillis() + 30000;
            while (page.loading && System.currentTimeMillis() < end) {
                page.wait(1000);
            }
        }
        return page;
    }

    private static synchronized void setup() throws IOException {
        if (dir == null) {
            dir = File.createTempFile("page", "");
            dir.delete();
            dir.mkdir();
            System.setProperty("kagetaka.home", dir.getPath());
            Protocol.initialize();
            option = new ViewerOption();
            viewer = new HawkViewer(option);
        }
    }

    void close() {
        dispose();
        frame.dispose();
    }

    public int setImage(int index, int reason, int tag,
                        Image image, int width, int height, ItemMap itemMap) {
        int i = super.setImage(index, reason, tag, image, width, height, itemMap);
        synchronized (this) {
            if (strips.size() <= i) {
                strips.setSize(i + 1);
                itemMaps.setSize(i + 1);
            }
            strips.setElementAt(image, i);
            itemMaps.setElementAt(itemMap, i);
        }
        return i;
    }

    void loadStatusChanged(boolean b) {
        super.loadStatusChanged(b);
        synchronized (this) {
            loading = b;
            notifyAll();
        }
    }

    /** A copy of strip i as it is now. */
    BufferedImage strip(int i) {
        Image image = (Image) strips.elementAt(i);
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null),
                                               BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    ItemMap itemMap(int i) {
        return (ItemMap) itemMaps.elementAt(i);
    }

    Point idPoint(String id) {
        return request.getDocument().idMap.getIdPoint(id);
    }

    /**
     * The bounds, in image coordinates, of the pixels of strip i within area (null: all) that
     * match c within 60 on each of red, green and blue; c null matches every dark pixel. Null
     * when none matches.
     */
    Rectangle find(int i, Color c, Rectangle area) {
        BufferedImage image = strip(i);
        if (area == null) {
            area = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        }
        Rectangle r = null;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                Color p = new Color(image.getRGB(x, y));
                boolean match = (c == null) ? p.getRed() + p.getGreen() + p.getBlue() < 300 :
                    Math.abs(p.getRed() - c.getRed()) < 60 && Math.abs(p.getGreen() - c.getGreen()) < 60
                    && Math.abs(p.getBlue() - c.getBlue()) < 60;
                if (match) {
                    if (r == null) {
                        r = new Rectangle(x, y, 1, 1);
                    } else {
                        r.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return r;
    }
}
