package net.melvorix.kagetaka.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Assume;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * A context of a viewer, as a tab holds it, shown in a 640x480 window of its own; beside it an
 * HTTP server on 127.0.0.1 that serves the pages given to it and logs every other request it
 * gets. Files go to one temp directory, the viewer's home. Needs a display (xvfb-run).
 */
class Browse extends ViewerContext {

    static File dir;
    private static HawkViewer viewer;
    private static HttpServer server;
    private static Hashtable pages = new Hashtable();
    /** "METHOD uri\nContent-Type\n\nbody" of each logged request, the body read as ISO-8859-1. */
    private static Vector log = new Vector();

    private Frame frame = new Frame();
    private boolean loading;

    private Browse() {
        super(viewer, 133);
    }

    private static synchronized void setup() throws IOException {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        if (viewer != null) {
            return;
        }
        dir = File.createTempFile("browse", "");
        dir.delete();
        dir.mkdir();
        System.setProperty("kagetaka.home", dir.getPath());
        Protocol.initialize();
        viewer = new HawkViewer(new ViewerOption());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                String page = (String)pages.get(ex.getRequestURI().getPath());
                if (page == null) {
                    synchronized (log) {
                        log.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n"
                                       + ex.getRequestHeaders().getFirst("Content-Type") + "\n\n"
                                       + new String(body.toByteArray(), "ISO-8859-1"));
                        log.notifyAll();
                    }
                    page = "<html><body><p>sent</p></body></html>";
                }
                byte[] data = page.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
            }
        });
        server.start();
    }

    /** The URL of path on the server. */
    static URL url(String path) throws IOException {
        setup();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Serves html at path; returns its URL. */
    static URL serve(String path, String html) throws IOException {
        pages.put(path, html);
        return url(path);
    }

    /** Writes a file of the temp directory; returns its file: URL. */
    static URL file(String name, String text) throws IOException {
        setup();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.toURI().toURL();
    }

    /** Opens url in a new window and waits until it is loaded. */
    static Browse open(URL url) throws Exception {
        setup();
        log.removeAllElements();
        Browse page = new Browse();
        page.frame.add(page.getComponent());
        page.frame.setSize(640, 480);
        page.frame.setVisible(true);
        page.load(new Request(url, null, null, "_top", 0, 2), true);
        page.waitIdle();
        return page;
    }

    void close() {
        dispose();
        frame.dispose();
    }

    synchronized void waitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (loading && System.currentTimeMillis() < end) {
            wait(500);
        }
    }

    void loadStatusChanged(boolean b) {
        super.loadStatusChanged(b);
        synchronized (this) {
            loading = b;
            notifyAll();
        }
    }

    /** The next request the server logged, waiting up to 30 s; null if none came. */
    static String nextRequest() throws InterruptedException {
        return nextRequest(30000);
    }

    static String nextRequest(long millis) throws InterruptedException {
        synchronized (log) {
            long end = System.currentTimeMillis() + millis;
            while (log.isEmpty() && System.currentTimeMillis() < end) {
                log.wait(500);
            }
            if (log.isEmpty()) {
                return null;
            }
            String s = (String)log.elementAt(0);
            log.removeElementAt(0);
            return s;
        }
    }

    /** The components of class type under c, depth first in the order their parents hold them. */
    static Vector find(Component c, Class type, Vector found) {
        if (type.isInstance(c)) {
            found.addElement(c);
        }
        if (c instanceof Container) {
            Component[] children = ((Container)c).getComponents();
            for (int i = 0; i < children.length; i++) {
                find(children[i], type, found);
            }
        }
        return found;
    }

    Vector find(Class type) {
        return find(getComponent(), type, new Vector());
    }

    /**
     * Presses, releases and clicks the left button at x, y of c, then lets posted events run.
     * Waits up to 10 s first for c to be placed: the screen shows form controls as it is drawn.
     */
    static void click(final Component c, final int x, final int y) throws Exception {
        for (int n = 0; n < 100 && !(c.isVisible() && c.getWidth() > 0); n++) {
            Thread.sleep(100);
        }
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
                for (int i = 0; i < ids.length; i++) {
                    c.dispatchEvent(new MouseEvent(c, ids[i], System.currentTimeMillis(),
                                                   InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
        flush();
    }

    static void click(Component c) throws Exception {
        click(c, c.getWidth() / 2, c.getHeight() / 2);
    }

    /** Presses a key on c, then lets posted events run. */
    static void key(final Component c, final int code) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                             0, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
        flush();
    }

    private static void flush() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
