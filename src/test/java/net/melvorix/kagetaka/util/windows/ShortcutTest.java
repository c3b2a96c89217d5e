/*
 * Writes minimal shortcut files into a temporary folder and checks what Shortcut.resolve returns
 * for them. A binary .lnk should give the local path it points to, and a text .url file its URL. A
 * bad signature, a truncated file or a name without a shortcut extension should give null. lnk
 * lays out the 0x4c-byte header, a 5-byte ID list and a location-info block, so the resolver must
 * skip the list and follow the block's offsets to reach the path.
 */
package net.melvorix.kagetaka.util.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShortcutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes v in little-endian order, low byte first: 0x4c gives 4c 00 00 00.
     */
    private static void dword(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    /** A .lnk with an ID list and the location info of a local file. */
    private static byte[] lnk(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dword(out, 0x4c);                          // header size, the signature
        for (int i = 4; i < 0x14; i++) out.write(0); // GUID
        dword(out, 0x3);                           // flags: ID list, file
        // Zero-fills the rest of the header up to its 0x4c size.
        for (int i = 0x18; i < 0x4c; i++) out.write(0);
        // The ID list size is a 16-bit little-endian count of the bytes that follow, which the
        // reader must skip.
        out.write(5); out.write(0);                // ID list of 5 bytes
        for (int i = 0; i < 5; i++) out.write(0x7f);
        byte[] name = path.getBytes();
        // The size covers 28 header bytes, the path and its terminating zero; for "C:\\x" (4
        // bytes) that is 33.
        dword(out, 28 + name.length + 1);          // location info size
        dword(out, 28);                            // its header size
        dword(out, 1);                             // on a local volume
        dword(out, 0);                             // volume info offset
        // Offsets count from the start of this block, so 28 points just past its header, at the
        // path.
        dword(out, 28);                            // local path offset
        dword(out, 0);                             // network info offset
        // This points at the path's terminating zero, which makes an empty common suffix.
        dword(out, 28 + name.length);              // common path offset
        out.write(name, 0, name.length);
        out.write(0);
        return out.toByteArray();
    }

    private String write(String name, byte[] data) throws IOException {
        // newFile fails on an existing name, so each test writes under a distinct name.
        File f = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f.getPath();
    }

    @Test
    public void resolvesLocalPathOfLnk() throws Exception {
        // The upper-case ".LNK" extension is still recognised.
        assertEquals("C:\\Docs\\page.html", Shortcut.resolve(write("a.LNK", lnk("C:\\Docs\\page.html"))));
    }

    @Test
    public void rejectsWrongSignatureAndShortFile() throws Exception {
        byte[] data = lnk("C:\\x");
        // The first byte no longer holds the 0x4c header size.
        data[0] = 0x4d;
        assertNull(Shortcut.resolve(write("b.lnk", data)));
        // Five bytes end inside the header.
        assertNull(Shortcut.resolve(write("c.lnk", new byte[] { 0x4c, 0, 0, 0, 1 })));
        // Valid .lnk content under a .txt name is not read as a shortcut.
        assertNull(Shortcut.resolve(write("d.txt", lnk("C:\\x"))));
    }

    @Test
    public void resolvesInternetShortcut() throws Exception {
        // The URL value is trimmed, and the other key in the section is ignored.
        String text = "[InternetShortcut]\r\nIconIndex=0\r\nURL= http://example.com/a \r\n";
        assertEquals("http://example.com/a", Shortcut.resolve(write("e.url", text.getBytes())));
    }
}
