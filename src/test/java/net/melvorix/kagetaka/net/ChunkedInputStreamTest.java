/*
 * Feeds hand-written chunked bodies from a byte array through ChunkedInputStream. It checks the
 * decoded bytes, the trailer headers merged into the supplied MessageHeader, the stream monitor
 * callbacks, mark/reset replay and the error on a truncated body. The body bytes come from the
 * in-memory stream passed to the constructor alongside the HttpClient.
 */
package net.melvorix.kagetaka.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ChunkedInputStreamTest {

    private static InputStream chunked(String body, MessageHeader responses) throws Exception {
        InputStream in = new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
        return new ChunkedInputStream(new HttpClient(new HttpConnection("http", "h", 80, false)), in, responses);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A three-byte buffer forces reads that stop mid-chunk and straddle chunk boundaries, so
        // the 4- and 5-byte chunks below take several calls each.
        byte[] b = new byte[3];
        for (int n; (n = in.read(b, 0, b.length)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    @Test
    public void decodesChunksAndMergesTrailer() throws Exception {
        MessageHeader responses = new MessageHeader();
        final StringBuffer seen = new StringBuffer();
        final int[] stop = {99};
        // Sizes are hex. The ';ext=1' extension on the first size line must be ignored, 4 and 5
        // bytes give "Wiki" and "pedia", and the zero-size chunk is followed by one trailer line
        // and the blank line ending the message.
        InputStream in = chunked("4;ext=1\r\nWiki\r\n5\r\npedia\r\n0\r\nX-Trailer: t\r\n\r\n", responses);
        ((InputStreamExtension)in).setStreamMonitor(new StreamMonitor() {
            public void pass(byte[] bytes, int offset, int length) { seen.append(new String(bytes, offset, length)); }
            public void pass(int c) { seen.append((char)c); }
            public void stop(int code) { stop[0] = code; }
        });
        // Mixing a single-byte read with buffered reads exercises both monitor pass methods. The
        // monitor must see the whole body exactly once, and stop must replace the initial 99 with
        // END_OF_STREAM.
        assertEquals('W', in.read());
        assertEquals("ikipedia", readAll(in));
        assertEquals("Wikipedia", seen.toString());
        assertEquals(StreamMonitor.END_OF_STREAM, stop[0]);
        assertEquals("t", responses.get("X-Trailer"));
    }

    @Test
    public void markAndResetReplayBytes() throws Exception {
        InputStream in = chunked("3\r\nabc\r\n3\r\ndef\r\n0\r\n\r\n", new MessageHeader());
        // The four reads after mark cross from the first chunk into the second, so reset has to
        // replay bytes decoded from two chunks.
        in.mark(10);
        assertEquals("abcd", new String(new byte[] {(byte)in.read(), (byte)in.read(), (byte)in.read(), (byte)in.read()}));
        in.reset();
        assertEquals("abcdef", readAll(in));
    }

    @Test
    public void secondResetAfterAShortReplayLosesNothing() throws Exception {
        InputStream in = chunked("3\r\nabc\r\n3\r\ndef\r\n0\r\n\r\n", new MessageHeader());
        in.mark(10);
        assertEquals("abcd", new String(new byte[] {(byte)in.read(), (byte)in.read(), (byte)in.read(), (byte)in.read()}));
        in.reset();
        assertEquals('a', in.read());
        // Only one of the four marked bytes was read again after the first reset. The second reset
        // must still return to the original mark, not to where the first reset left off, so that
        // no byte is lost or repeated.
        in.reset();
        assertEquals("abcdef", readAll(in));
    }

    @Test
    public void bodyCutShortFails() throws Exception {
        try {
            // Size "a" is hex 10, but only 5 bytes follow, so reading must fail with Premature
            // EOF.
            readAll(chunked("a\r\nonly5", new MessageHeader()));
            fail();
        } catch (IOException e) {
            assertEquals("Premature EOF", e.getMessage());
        }
        // Cut inside the next size line: fails instead of reading the end of input forever.
        try {
            readAll(chunked("3\r\nabc\r\n1", new MessageHeader()));
            fail();
        } catch (IOException e) {
            assertEquals("Premature EOF", e.getMessage());
        }
    }
}
