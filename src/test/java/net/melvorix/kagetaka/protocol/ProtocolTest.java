/*
 * Starts the JDK's built-in HTTP server on a loopback port for the whole class and fetches its one
 * chunked page through the kagetaka http handlers. It checks the body, the Transfer-Encoding
 * header and connection reuse, and it also reads the built-in about: pages. Protocol.initialize
 * runs before any URL in the tests is built. The server's handler records each request's client
 * port in ports, which is how reuse is detected.
 */
package net.melvorix.kagetaka.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.melvorix.kagetaka.protocol.http.HawkHttpURLConnection;

public class ProtocolTest {

    private static HttpServer server;
    private static Vector ports = new Vector();

    @BeforeClass
    public static void start() throws IOException {
        Protocol.initialize();
        // Port 0 lets the system pick a free port, read back later through getAddress; the second
        // 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chunked", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The client's source port identifies its TCP connection, so two requests over one
                // kept-alive connection record the same port.
                ports.addElement(new Integer(ex.getRemoteAddress().getPort()));
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, 0);   // 0: chunked
                OutputStream out = ex.getResponseBody();
                out.write("<p>one</p>".getBytes());
                // The flush sends the first part as its own chunk before the second part is
                // written.
                out.flush();
                out.write("<p>two</p>".getBytes());
                // Closing the exchange ends the chunked body with its terminating chunk.
                ex.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A four-byte buffer makes each ten-byte paragraph take several reads, across the chunk
        // boundary.
        byte[] b = new byte[4];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void chunkedPageOnKeptAliveConnection() throws Exception {
        // The URL names its handler: a URL made before Protocol.initialize may have cached the
        // JDK's handler in this JVM.
        URL url = new URL(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/chunked",
                          new net.melvorix.kagetaka.protocol.http.Handler());
        // Two requests in a row; the second must be served over the first one's connection.
        for (int i = 0; i < 2; i++) {
            URLConnection con = url.openConnection();
            assertTrue(con instanceof HawkHttpURLConnection);
            assertEquals("<p>one</p><p>two</p>", read(con.getInputStream()));
            assertEquals("chunked", con.getHeaderField("Transfer-Encoding"));
        }
        // The last two recorded ports must be equal, which holds only if the connection was
        // reused. Comparing the last two keeps the check valid if another test fetched the page
        // earlier.
        assertEquals(ports.elementAt(ports.size() - 2), ports.elementAt(ports.size() - 1));
    }

    @Test
    public void sunBaseSetServesPage() throws Exception {
        // What http.Handler loads with -Dkagetaka.protocol.base=Sun
        URL url = new URL(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/chunked",
                          new net.melvorix.kagetaka.protocol.http.SunHandler());
        URLConnection con = url.openConnection();
        // SunHandler returns its own connection class, and the same page must come through it
        // unchanged.
        assertTrue(con instanceof net.melvorix.kagetaka.protocol.http.SunHttpURLConnection);
        assertEquals("<p>one</p><p>two</p>", read(con.getInputStream()));
    }

    @Test
    public void aboutPages() throws IOException {
        URLConnection con = new URL("about:blank").openConnection();
        // about:blank is served as a minimal empty UTF-8 HTML document, and bare about: returns a
        // page containing the program's name.
        assertEquals("text/html; charset=UTF-8", con.getContentType());
        assertEquals("<html><head><title></title></head><body></body></html>", read(con.getInputStream()));
        assertTrue(read(new URL("about:").openConnection().getInputStream()).indexOf("Kagetaka") > 0);
    }
}
