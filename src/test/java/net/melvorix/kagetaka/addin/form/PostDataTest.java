package net.melvorix.kagetaka.addin.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.melvorix.kagetaka.net.URLEncoder;

public class PostDataTest {

    private HttpServer server;
    private volatile String method;
    private volatile String contentType;
    private volatile String contentLength;
    private volatile byte[] body;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    b.write(buf, 0, n);
                }
                method = ex.getRequestMethod();
                contentType = ex.getRequestHeaders().getFirst("Content-Type");
                contentLength = ex.getRequestHeaders().getFirst("Content-Length");
                body = b.toByteArray();
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void post(PostData pd) throws Exception {
        HttpURLConnection uc = (HttpURLConnection)new URL("http://127.0.0.1:"
                + server.getAddress().getPort() + "/cgi").openConnection();
        pd.send(uc);
        assertEquals(200, uc.getResponseCode());
        uc.disconnect();
        assertEquals("POST", method);
    }

    @Test
    public void urlencodedBodyInTheFormsCharset() throws Exception {
        String query = "q=" + URLEncoder.encode("日本語 テスト", "Shift_JIS") + "&empty=";
        post(new PostData(query));
        assertEquals("application/x-www-form-urlencoded", contentType);
        String got = new String(body, "ISO-8859-1");
        assertEquals("q=%93%FA%96%7B%8C%EA+%83e%83X%83g&empty=", got);
        // Decoded to bytes first: a Shift_JIS trail byte may be a plain letter ("%83e").
        String bytes = URLDecoder.decode(got.substring(2, got.indexOf('&')), "ISO-8859-1");
        assertEquals("日本語 テスト", new String(bytes.getBytes("ISO-8859-1"), "Shift_JIS"));
    }

    @Test
    public void multipartBodyWithAFile() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        byte[] data = { 'a', 0, (byte)0xff, '\r', '\n', 'z' };
        FileOutputStream fo = new FileOutputStream(file);
        fo.write(data);
        fo.close();
        String boundary = "-----------------------------01234567890123";
        Vector items = new Vector();
        items.addElement(new PostData.Item("名前", "値です", null));
        items.addElement(new PostData.Item("empty", "", null));
        items.addElement(new PostData.Item("up", file.getPath(), "text/plain"));
        // The length as Form counts it ahead (see Form.submit).
        int blen = boundary.length() + 4;
        int length = blen + 2
            + blen + 45 + "名前".getBytes("EUC-JP").length + "値です".getBytes("EUC-JP").length
            + blen + 45 + 5
            + blen + 45 + 2 + 13 + file.getName().length() + 16 + 10 + data.length;
        post(new PostData(items, boundary, length, "EUC-JP"));

        assertEquals("multipart/form-data; boundary=" + boundary, contentType);
        assertEquals(String.valueOf(length), contentLength);
        ByteArrayOutputStream exp = new ByteArrayOutputStream();
        exp.write(("--" + boundary + "\r\n"
                   + "Content-Disposition: form-data; name=\"名前\"\r\n\r\n値です\r\n"
                   + "--" + boundary + "\r\n"
                   + "Content-Disposition: form-data; name=\"empty\"\r\n\r\n\r\n"
                   + "--" + boundary + "\r\n"
                   + "Content-Disposition: form-data; name=\"up\"; filename=\"" + file.getName()
                   + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes("EUC-JP"));
        exp.write(data);
        exp.write(("\r\n--" + boundary + "--\r\n").getBytes("EUC-JP"));
        assertArrayEquals(exp.toByteArray(), body);
    }
}
