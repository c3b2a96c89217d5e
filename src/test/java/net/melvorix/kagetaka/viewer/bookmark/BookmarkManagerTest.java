/*
 * Checks how the bookmark manager keeps its tree in bookmarks.html under the kagetaka.home folder.
 * It covers a saved tree read back by a new ViewerOption, files with stray or unclosed markup, the
 * editor's move-down on an open folder, and keyword shortcuts. Each test gets its own temporary
 * folder as home, so every ViewerOption built in a test reads and writes files there and nothing
 * carries over between tests. Reading back goes through a fresh ViewerOption, so the checks see
 * only what reached the file.
 */
package net.melvorix.kagetaka.viewer.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Vector;

import net.melvorix.kagetaka.viewer.option.ViewerOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookmarkManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each new ViewerOption in a test takes its home from this property, so it must be set
        // before any is built; tearDown clears it again.
        System.setProperty("kagetaka.home", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("kagetaka.home");
    }

    @Test
    public void treeSavedAndLoadedBack() throws Exception {
        BookmarkManager bm = new ViewerOption().getBookmarkManager();
        // The names carry &, quotes and angle brackets, so the round trip checks that such text
        // survives being written into the HTML file and read back unchanged.
        Bookmark folder = new Bookmark("Tools & \"more\"");
        bm.getRootBookmark().addBookmark(folder);
        Bookmark search = new Bookmark("\u691c\u7d22 <search>", "http://127.0.0.1/find?q=%s&lang=ja");
        search.setShortcutURL("s");
        folder.addBookmark(search);
        folder.addBookmark(new Bookmark("Empty", "http://127.0.0.1/"), 0);
        // The no-argument Bookmark reloads as the root's second entry with type 3; the folder
        // comes back as type 1 and entries with a URL as type 2.
        bm.getRootBookmark().addBookmark(new Bookmark());
        bm.setPersonalToolbarFolder(folder);
        bm.save();

        BookmarkManager loaded = new ViewerOption().getBookmarkManager();
        Vector root = loaded.getBookmarks();
        assertEquals(2, root.size());
        Bookmark f = (Bookmark) root.elementAt(0);
        assertEquals(1, f.getType());
        assertEquals("Tools & \"more\"", f.getText());
        assertSame(f, loaded.getPersonalToolbarFolder());
        assertEquals(3, ((Bookmark) root.elementAt(1)).getType());
        assertEquals(2, f.getBookmarks().size());
        Bookmark first = (Bookmark) f.getBookmarks().elementAt(0);
        assertEquals("Empty", first.getText());
        assertNull(first.getShortcutURL());
        Bookmark b = (Bookmark) f.getBookmarks().elementAt(1);
        assertEquals(2, b.getType());
        assertEquals("\u691c\u7d22 <search>", b.getText());
        assertEquals("http://127.0.0.1/find?q=%s&lang=ja", b.getURLText());
        assertEquals("s", b.getShortcutURL());
        // The first word picks the shortcut and the rest, "a b", replaces %s with its space turned
        // into +, giving q=a+b while &lang=ja stays as saved.
        assertEquals("http://127.0.0.1/find?q=a+b&lang=ja", loaded.resolveShortcut("s a b"));
        assertNull(loaded.resolveShortcut("t a b"));
    }

    @Test
    public void strayEndOfListIsIgnored() throws Exception {
        // The file closes its one list twice; the extra </DL> must be passed over without losing
        // entry A.
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(tmp.getRoot(), "bookmarks.html")), "UTF-8");
        w.write("<DL><p>\n<DT><A HREF=\"http://127.0.0.1/a\">A</A>\n</DL><p>\n</DL><p>\n");
        w.close();
        Vector root = new ViewerOption().getBookmarkManager().getBookmarks();
        assertEquals(1, root.size());
        assertEquals("A", ((Bookmark) root.elementAt(0)).getText());
    }

    @Test
    public void fileReadInPartIsKeptBySave() throws Exception {
        File file = new File(tmp.getRoot(), "bookmarks.html");
        // The comment opened by <!-- old never closes, so B lies inside it and only A is read.
        String text = "<DL><p>\n<DT><A HREF=\"http://127.0.0.1/a\">A</A>\n<!-- old\n"
            + "<DT><A HREF=\"http://127.0.0.1/b\">B</A>\n</DL><p>\n";
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        w.write(text);
        w.close();
        BookmarkManager bm = new ViewerOption().getBookmarkManager();
        assertEquals(1, bm.getBookmarks().size());
        // Saving twice checks that the backup still holds the file as first read, byte for byte,
        // and not the output of the first save.
        bm.save();
        bm.save();
        File backup = new File(tmp.getRoot(), "bookmarks.html.bak");
        assertEquals(text, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        assertEquals(1, new ViewerOption().getBookmarkManager().getBookmarks().size());
    }

    @Test
    public void openFolderMovesDownPastItsNextSibling() throws Exception {
        ViewerOption option = new ViewerOption();
        Bookmark root = option.getBookmarkManager().getRootBookmark();
        Bookmark folder = new Bookmark("F");
        folder.addBookmark(new Bookmark("in", "http://127.0.0.1/in"));
        Bookmark after = new Bookmark("after", "http://127.0.0.1/after");
        root.addBookmark(folder);
        root.addBookmark(after);
        BookmarkEditor editor = new BookmarkEditor(option);
        try {
            // Row 0 holds folder F; once it is opened, the row below it is its own child, and
            // moving it down must swap it with its sibling after rather than put it inside itself.
            editor.tree.getTreeItemState(0);
            editor.tree.openTreeItem(0);
            editor.tree.selecteIndex(0);
            editor.moveDown();
            assertFalse(folder.getBookmarks().contains(folder));
            assertSame(after, root.getBookmarks().elementAt(0));
            assertSame(folder, root.getBookmarks().elementAt(1));
        } finally {
            editor.dispose();
        }
    }

    @Test
    public void shortcutFollowsCutAndPasteAndIsFreedByDelete() throws Exception {
        BookmarkManager bm = new ViewerOption().getBookmarkManager();
        Bookmark b = new Bookmark("Find", "http://127.0.0.1/q=%s");
        assertTrue(bm.changeShortcut(null, "f", b));
        b.setShortcutURL("f");
        bm.getRootBookmark().addBookmark(b);
        // the editor's cut and paste puts a copy in the tree
        bm.getRootBookmark().removeBookmark(b);
        bm.getRootBookmark().addBookmark((Bookmark) b.clone());
        assertEquals("http://127.0.0.1/q=x", bm.resolveShortcut("f x"));
        // The clone now holds f, so another bookmark cannot take it.
        assertFalse(bm.changeShortcut(null, "f", new Bookmark("", "")));
        // Deleting the clone must release f: nothing resolves any more and the keyword can be
        // given out again.
        bm.getRootBookmark().removeBookmark((Bookmark) bm.getBookmarks().elementAt(0));
        assertNull(bm.resolveShortcut("f x"));
        assertTrue(bm.changeShortcut(null, "f", new Bookmark("", "")));
    }
}
