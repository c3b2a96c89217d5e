/*
 * Checks that the history manager writes its entries to a file under the kagetaka.home folder and
 * that a manager reads them back, trimmed to the history.save.num count, newest visit first, with
 * bad lines dropped.
 */
package net.melvorix.kagetaka.viewer.history;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistoryManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("kagetaka.home", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("kagetaka.home");
    }

    @Test
    public void savedTrimmedAndLoadedInOrder() throws Exception {
        ViewerOption option = new ViewerOption();
        Setter setter = option.getSetter();
        // With only two kept, the four visits a, b, c, a leave a (two visits, the newest) and c; b
        // has the oldest last visit and is cut.
        setter.putPropertyInteger("history.save.num", new Integer(2));
        setter.commit();
        HistoryManager hm = option.getHistoryManager();
        hm.visited("http://127.0.0.1/a", true).setTitle("A\ttitle");
        hm.visited("http://127.0.0.1/b", true);
        hm.visited("http://127.0.0.1/c", true);
        hm.visited("http://127.0.0.1/a", true);
        hm.save();

        History[] h = new HistoryManager(option).getHistories(true);
        assertEquals(2, h.length);
        assertEquals("http://127.0.0.1/a", h[0].getURLText());
        // The tab in the title comes back as a space, and c, never given a title, gets its URL as
        // its title.
        assertEquals("A title", h[0].getTitle());
        assertEquals(2, h[0].getVisitCount());
        assertEquals("http://127.0.0.1/c", h[1].getURLText());
        assertEquals("http://127.0.0.1/c", h[1].getTitle());
        assertEquals(1, h[1].getVisitCount());
    }

    @Test
    public void malformedLineSkipped() throws Exception {
        ViewerOption option = new ViewerOption();
        // Written in Java's "Unicode" charset, UTF-16 with a byte-order mark. Fields, as the
        // checks read them: URL, first visit, last visit, visit count, title. The line with "ten"
        // and the line with no tabs are skipped; the last line keeps its empty title and comes
        // after new, since its last visit, 20, is older than 30.
        Writer w = new OutputStreamWriter(new FileOutputStream(
                option.getPropertyFile("history.path")), "Unicode");
        w.write("http://127.0.0.1/new\t10\t30\t3\tNew\n");
        w.write("http://127.0.0.1/bad\tten\t20\t1\tBad\n");
        w.write("no fields\n");
        w.write("http://127.0.0.1/old\t5\t20\t1\t\n");
        w.close();

        History[] h = option.getHistoryManager().getHistories(true);
        assertEquals(2, h.length);
        assertEquals("http://127.0.0.1/new", h[0].getURLText());
        assertEquals(30, h[0].getLastVisit());
        assertEquals(3, h[0].getVisitCount());
        assertEquals("http://127.0.0.1/old", h[1].getURLText());
        assertEquals(5, h[1].getFirstVisit());
    }
}
