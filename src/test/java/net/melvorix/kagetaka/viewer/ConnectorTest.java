/*
 * Runs Connector against a local HttpServer that answers by path. /login sets a cookie and
 * redirects to /home, /secret paths need one Basic credential, and /cached answers 304 once an
 * If-Modified-Since header arrives. /file.bin is sent as octet-stream, and anything else as
 * text/html "page <path>". Each request is logged with the single header its path cares about, so
 * tests read from the log what the client sent. The server, the option and the home property are
 * shared by all tests and set up once in start. Other tests use a raw socket, an HTTPS server with
 * a generated key, and a download thread.
 */
package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.download.Download;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class ConnectorTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static ViewerOption option;
    private static HttpServer server;
    /** "METHOD path header" of each request; header is the one the path asks for. */
    private static Vector log = new Vector();

    /**
     * Drops every report and declares no category reported, so Connector runs silently.
     */
    private static final Reporter REPORTER = new Reporter() {
        public void report(int category, int level, int function, Content content,
                           int line, int column, String source, String message) {
        }
        public void report(Throwable throwable, Request request) {
        }
        public boolean isReported(int category, int level) {
            return false;
        }
    };

    @BeforeClass
    public static void start() throws IOException {
        // The property is set first, so the code that follows sees the temporary folder as home.
        System.setProperty("kagetaka.home", home.getRoot().getPath());
        Protocol.initialize();
        option = new ViewerOption();
        // Port 0 lets the system pick a free port, which load reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // getFirst returns null when the header is absent, which the log shows as "null".
                String asked = path.startsWith("/secret") ? "Authorization" :
                    path.startsWith("/cached") ? "If-Modified-Since" : "Cookie";
                log.addElement(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst(asked));
                if (path.equals("/login")) {
                    ex.getResponseHeaders().set("Set-Cookie", "sid=42; path=/");
                    ex.getResponseHeaders().set("Location", "/home");
                    // A length of -1 means the response has no body.
                    ex.sendResponseHeaders(302, -1);
                } else if (path.startsWith("/secret") &&
                           !"Basic dXNlcjpwYXNz".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                    ex.sendResponseHeaders(401, -1);
                } else if (path.equals("/cached") && ex.getRequestHeaders().getFirst("If-Modified-Since") != null) {
                    ex.sendResponseHeaders(304, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", path.equals("/file.bin") ?
                                                "application/octet-stream" : "text/html");
                    // Every 200 response carries this fixed date, which the cache test expects
                    // back as If-Modified-Since.
                    ex.getResponseHeaders().set("Last-Modified", "Sat, 01 Jan 2000 00:00:00 GMT");
                    byte[] b = ("page " + path).getBytes();
                    ex.sendResponseHeaders(200, b.length);
                    ex.getResponseBody().write(b);
                }
                ex.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        System.clearProperty("kagetaka.home");
    }

    private static Content load(Frame owner, String path, int useCache) throws Exception {
        // A path starting with "https:" is used whole with the https handler. Any other path is
        // put on the local server with the http handler.
        URL url = new URL(null, path.startsWith("https:") ? path :
                          "http://127.0.0.1:" + server.getAddress().getPort() + path,
                          path.startsWith("https:") ?
                          (java.net.URLStreamHandler)new net.melvorix.kagetaka.protocol.https.Handler() :
                          new net.melvorix.kagetaka.protocol.http.Handler());
        // useCache becomes the Request's last argument: 2 in most tests, 0 for the HTTPS load.
        return new Connector(owner, option, REPORTER).getContent(new Request(url, null, null, null, 0, useCache));
    }

    private static String read(Content content) throws IOException {
        // Reads byte by byte until end of stream; toString uses the default charset, which is
        // enough for these ASCII bodies.
        InputStream in = content.getInputStream(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        in.close();
        return out.toString();
    }

    @Test
    public void redirectFollowedAndCookieSentBack() throws Exception {
        log.removeAllElements();
        // The 302 must be followed, so content.url names /home rather than /login.
        Content content = load(null, "/login", 2);
        assertTrue(content.url.toString().endsWith("/home"));
        assertEquals("page /home", read(content));
        read(load(null, "/other", 2));
        // /login goes out without a cookie, and the cookie stored from the 302, with path=/, is
        // sent to /home and to the separate /other load.
        assertEquals("[GET /login null, GET /home sid=42, GET /other sid=42]", log.toString());
    }

    @Test
    public void http10BodyEndedByCloseArrivesWhole() throws Exception {
        // As Python's http.server answers: HTTP/1.0 with a length, then the connection is closed.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket s = listener.accept();
                    InputStream in = s.getInputStream();
                    // Counts consecutive CR or LF characters, and any other character resets the
                    // count; four in a row, "\r\n\r\n", end the request headers.
                    for (int c, n = 0; n < 4 && (c = in.read()) != -1; ) {   // up to the blank line
                        n = (c == '\r' || c == '\n') ? n + 1 : 0;
                    }
                    // Content-Length 11 matches "<p>page</p>", and the socket closes right after
                    // the body.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n" +
                                               "Content-Length: 11\r\n\r\n<p>page</p>").getBytes());
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
        URL url = new URL(null, "http://127.0.0.1:" + listener.getLocalPort() + "/",
                          new net.melvorix.kagetaka.protocol.http.Handler());
        Content content = new Connector(null, option, REPORTER).getContent(new Request(url, null, null, null, 0, 0));
        // Buffered as the parser reads it: after a short read the buffer asks available().
        InputStream in = new BufferedInputStream(content.getInputStream(null));
        byte[] b = new byte[64];
        // One read must return the whole 11-byte body, so a short read fails the equality.
        assertEquals("<p>page</p>", new String(b, 0, in.read(b)));
        in.close();
        listener.close();
    }

    /** Stored credentials refused: the dialog asks again, and the right answer serves the realm. */
    @Test
    public void refusedCredentialsAskedAgainThenReused() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        URL other = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/other/");
        // Puts a wrong password for realm "test" under /other/ on the same server, so it is what
        // the client tries first for /secret/page.
        AuthenticationInfo.put(AuthenticationInfo.SERVER,
                               new AuthenticationInfo("test", AuthenticationInfo.BASIC, "user", "wrong"), other);
        log.removeAllElements();
        // Polls every 100 ms, for up to 300 tries, for a showing AuthorizationDialog. It fills in
        // a user and password and fires an action on the dialog's first Button.
        new Thread() {
            public void run() {
                for (int i = 0; i < 300; i++) {
                    Window[] windows = Window.getWindows();
                    for (int j = 0; j < windows.length; j++) {
                        if (windows[j] instanceof AuthorizationDialog && windows[j].isShowing()) {
                            AuthorizationDialog dialog = (AuthorizationDialog)windows[j];
                            dialog.setUsername("user");
                            dialog.setPassword("pass");
                            // Browse.find walks the dialog depth first, so element 0 is the first
                            // Button in container order.
                            Button ok = (Button)Browse.find(dialog, Button.class, new Vector()).elementAt(0);
                            ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        // load blocks here until the watcher thread has answered the dialog.
        assertEquals("page /secret/page", read(load(null, "/secret/page", 2)));
        assertEquals("page /secret/more", read(load(null, "/secret/more", 2)));
        // The expected order is no header first, then the stored wrong pair, then the pair typed
        // into the dialog. /secret/more then reuses the accepted pair without asking again.
        assertEquals("[GET /secret/page null, GET /secret/page Basic dXNlcjp3cm9uZw==, "
                     + "GET /secret/page Basic dXNlcjpwYXNz, GET /secret/more Basic dXNlcjpwYXNz]", log.toString());
    }

    @Test
    public void siteCredentialsFoundForAQueryWithoutPath() throws Exception {
        AuthenticationInfo authn = new AuthenticationInfo("query", AuthenticationInfo.BASIC, "user", "pass");
        // The credential is stored for localhost port 1 at path "/".
        AuthenticationInfo.put(AuthenticationInfo.SERVER, authn, new URL("http://localhost:1/"));
        // A URL with a query but no path must find that entry, as the very same object.
        assertSame(authn, AuthenticationInfo.get(AuthenticationInfo.SERVER, new URL("http://localhost:1?q=1")));
    }

    @Test
    public void secondLoadFromDiskCacheThenChecked() throws Exception {
        log.removeAllElements();
        Content first = load(null, "/cached", 2);
        assertEquals("page /cached", read(first));
        assertFalse(((ViewerContent)first).isCached());
        // Valid for one use (cache.valid.times): no request.
        Content second = load(null, "/cached", 2);
        assertTrue(((ViewerContent)second).isCached());
        assertEquals("page /cached", read(second));
        // Only the first load reached the server.
        assertEquals(1, log.size());
        // Then checked: the server answers 304 and the copy is shown.
        Content third = load(null, "/cached", 2);
        assertTrue(((ViewerContent)third).isCached());
        assertEquals("page /cached", read(third));
        // The third request sends back the Last-Modified date, the server answers 304, and the
        // cached body is still returned.
        assertEquals("GET /cached Sat, 01 Jan 2000 00:00:00 GMT", log.lastElement());
    }

    @Test
    public void httpsPageTrustedThroughUserTrustStore() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = home.newFolder();
        // Uses the keytool of the running JRE.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        keytool(new String[] {keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                              "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                              "-keystore", dir + "/server.p12", "-storepass", "secret"});
        keytool(new String[] {keytool, "-exportcert", "-alias", "server", "-keystore", dir + "/server.p12",
                              "-storepass", "secret", "-file", dir + "/server.cer"});
        // Imports the certificate as JKS into the user trust store at the path the option gives,
        // so the self-signed server can pass the client's trust check.
        keytool(new String[] {keytool, "-importcert", "-noprompt", "-alias", "server", "-file", dir + "/server.cer",
                              "-keystore", option.getPropertyFile("ssl.truststore.user.path").getPath(),
                              "-storetype", "JKS", "-storepass", "secret"});

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(dir + "/server.p12"), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the key managers are given; the null trust managers and random source take the
        // defaults.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] b = "secure".getBytes();
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        https.start();
        // Connector gets this frame as owner, and the finally block disposes of it and stops the
        // server.
        Frame owner = new Frame();
        try {
            Content content = load(owner, "https://127.0.0.1:" + https.getAddress().getPort() + "/", 0);
            assertEquals("secure", read(content));
            // An HTTPS load must attach certificate information to its content.
            assertNotNull(((ViewerContent)content).getSSLCertification());
        } finally {
            owner.dispose();
            https.stop(0);
        }
    }

    @Test
    public void otherContentDownloadedToFile() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Content content = load(null, "/file.bin", 2);
        // The octet-stream Content-Type yields the type "application".
        assertEquals("application", content.getContentType().getType());
        File file = new File(home.getRoot(), "file.bin");
        Download download = new Download(option, content, file);
        // Download runs as a thread, which the loop below polls every 20 ms until it ends.
        download.start();
        while (download.isAlive()) {
            Thread.sleep(20);
        }
        assertTrue(download.isCompleted());
        InputStream in = new FileInputStream(file);
        byte[] b = new byte[100];
        // One read is expected to return the whole 14-byte file.
        assertEquals("page /file.bin", new String(b, 0, in.read(b)));
        in.close();
    }

    private static void keytool(String[] command) throws Exception {
        // Stderr is merged into stdout and drained to the end so the process cannot stall on a
        // full pipe, and exit code 0 is required.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        while (p.getInputStream().read() != -1) {
        }
        assertEquals(0, p.waitFor());
    }
}
