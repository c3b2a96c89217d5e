/*
 * Checks ViewerOption settings from staging to file. A Setter holds changes until commit, commit
 * tells listeners which keys changed, save writes option.properties in the home folder, and
 * refused values or a rollback leave the values in force. The last test drives the option dialog
 * through events to check that Reload and Reset restore its fields and that OK after undone edits
 * leaves the file's bytes as they were. Home is a subfolder of a fresh temporary folder, not
 * created here; tests that write their own option.properties create it first.
 */
package net.melvorix.kagetaka.viewer.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerOptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Before
    public void setUp() {
        home = new File(tmp.getRoot(), "home");
        System.setProperty("kagetaka.home", home.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("kagetaka.home");
    }

    @Test
    public void committedSettingReachesListenerAndFile() throws Exception {
        ViewerOption option = new ViewerOption();
        final Vector changed = new Vector();
        option.addListener(new OptionListener() {
            public void propertyChange(ViewerOption o, String key, Object from, Object to) {
            }
            public void propertiesChanged(ViewerOption o, ViewerController c, Enumeration keys) {
                while (keys.hasMoreElements()) {
                    changed.addElement(keys.nextElement());
                }
            }
        });
        Setter setter = option.getSetter();
        setter.putPropertyString("url.home", "http://127.0.0.1/start.html");
        setter.putPropertyDouble("font.scale", new Double(1.5));
        // put only stages the value: the option still reports the old scale, 1.0 here, until
        // commit.
        assertEquals(1.0, option.getFontScale(), 0.0);
        setter.commit();
        // Commit reports the keys in the order they were put.
        assertEquals("[url.home, font.scale]", changed.toString());
        assertEquals(1.5, option.getFontScale(), 0.0);
        option.save();

        // Read as ISO-8859-1, the charset of the properties file format.
        String text = new String(Files.readAllBytes(new File(home, "option.properties").toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("url.home=http://127.0.0.1/start.html"));
        // A new ViewerOption reads the saved file, so both values must have been written to it.
        ViewerOption reread = new ViewerOption();
        assertEquals("http://127.0.0.1/start.html", reread.getPropertyString("url.home"));
        assertEquals(1.5, reread.getFontScale(), 0.0);
    }

    @Test
    public void saveKeepsOtherBytesContinuedLinesAndLeadingSpaces() throws Exception {
        home.mkdirs();
        File file = new File(home, "option.properties");
        // The file holds a comment with é as one ISO-8859-1 byte and a url.home value continued by
        // a backslash onto a line starting with spaces. After save the comment line must be
        // unchanged, the continued value replaced as a whole so that b never turns into a key of
        // its own, and the leading space of " %s" kept.
        Files.write(file.toPath(), "# caf\u00e9\nurl.home=http://127.0.0.1/a,\\\n    b\n".getBytes("ISO-8859-1"));
        ViewerOption option = new ViewerOption();
        Setter setter = option.getSetter();
        setter.putPropertyString("url.home", "http://127.0.0.1/new");
        setter.putPropertyString("tools.sourceviewer.option", " %s");
        setter.commit();
        option.save();

        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(text, text.startsWith("# caf\u00e9\n"));
        ViewerOption reread = new ViewerOption();
        assertEquals("http://127.0.0.1/new", reread.getPropertyString("url.home"));
        assertEquals(null, reread.getPropertyString("b"));
        assertEquals(" %s", reread.getPropertyString("tools.sourceviewer.option"));
    }

    @Test
    public void badValueThrowsAndKeepsOld() throws Exception {
        ViewerOption option = new ViewerOption();
        option.addListener(new OptionListener() {
            public void propertyChange(ViewerOption o, String key, Object from, Object to)
                    throws InvalidValueException {
                if (key.equals("system.listener.max") && ((Integer) to).intValue() > 65535) {
                    throw new InvalidValueException("port");
                }
            }
            public void propertiesChanged(ViewerOption o, ViewerController c, Enumeration keys) {
            }
        });
        Setter setter = option.getSetter();
        try {
            // history.save.num takes integers, so a string is refused when put, not at commit.
            setter.putPropertyString("history.save.num", "ten");
            fail("a string for an integer setting");
        } catch (InvalidValueException e) {
        }
        try {
            // This value is refused by the listener added above, whose InvalidValueException
            // reaches the caller of put.
            setter.putPropertyInteger("system.listener.max", new Integer(70000));
            fail("refused by the listener");
        } catch (InvalidValueException e) {
        }
        // Neither refused value was staged, so commit leaves the defaults the checks expect, 500
        // and 26500.
        setter.commit();
        assertEquals(500, option.getPropertyInteger("history.save.num", -1));
        assertEquals(26500, option.getPropertyInteger("system.listener.max", -1));

        setter.putPropertyInteger("history.save.num", new Integer(20));
        // rollback drops the staged 20, so the following commit has nothing to apply.
        setter.rollback();
        setter.commit();
        assertEquals(500, option.getPropertyInteger("history.save.num", -1));
    }

    /** Reload and Reset through the dialog's pages: edits on two pages are undone, OK changes nothing. */
    @Test
    public void resetAndReloadBringBackTheValuesInForce() throws Exception {
        // The dialog needs a display, so the test is skipped when headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        home.mkdirs();
        File file = new File(home, "option.properties");
        // The file sets url.home only; history.save.num keeps its default, 500, which is how its
        // field is found below.
        Files.write(file.toPath(), "url.home=http://127.0.0.1/start.html\n".getBytes("ISO-8859-1"));
        byte[] before = Files.readAllBytes(file.toPath());
        Frame owner = new Frame();
        owner.setFont(new Font("Dialog", Font.PLAIN, 12));
        OptionDialog dialog = new OptionDialog(owner, new ViewerOption());
        try {
            TextField homePage = null;
            TextField historyNum = null;
            Checkbox save = null;
            Button reset = null;
            Button reload = null;
            Button ok = null;
            Vector all = new Vector();
            find(dialog, all);
            // Widgets are picked out by what they show: the home page field by the value from the
            // file, the history field by 500, and the Save cookies box and the three buttons by
            // their labels.
            for (int i = 0; i < all.size(); i++) {
                Object c = all.elementAt(i);
                if (c instanceof TextField && ((TextField) c).getText().equals("http://127.0.0.1/start.html")) {
                    homePage = (TextField) c;
                } else if (c instanceof TextField && ((TextField) c).getText().equals("500")) {
                    historyNum = (TextField) c;
                } else if (c instanceof Checkbox && ((Checkbox) c).getLabel().equals("Save cookies")) {
                    save = (Checkbox) c;
                } else if (c instanceof Button && ((Button) c).getLabel().equals("Reset")) {
                    reset = (Button) c;
                } else if (c instanceof Button && ((Button) c).getLabel().equals("Reload")) {
                    reload = (Button) c;
                } else if (c instanceof Button && ((Button) c).getLabel().equals("OK")) {
                    ok = (Button) c;
                }
            }
            // Each text set is told to the field's listeners, as a shown field does.
            homePage.setText("http://127.0.0.1/edited.html");
            send(homePage, new TextEvent(homePage, TextEvent.TEXT_VALUE_CHANGED));
            // Reload must put the value in force, from the file, back into the edited field.
            send(reload, new ActionEvent(reload, ActionEvent.ACTION_PERFORMED, reload.getActionCommand()));
            assertEquals("http://127.0.0.1/start.html", homePage.getText());

            // Edits on a second page: the history count and the Save cookies box, whose ItemEvent
            // carries the state it was just set to.
            boolean saved = save.getState();
            historyNum.setText("50");
            send(historyNum, new TextEvent(historyNum, TextEvent.TEXT_VALUE_CHANGED));
            save.setState(!saved);
            send(save, new ItemEvent(save, ItemEvent.ITEM_STATE_CHANGED, save,
                                     saved ? ItemEvent.DESELECTED : ItemEvent.SELECTED));
            // Reset must undo both edits, bringing back 500 and the box's first state.
            send(reset, new ActionEvent(reset, ActionEvent.ACTION_PERFORMED, reset.getActionCommand()));
            // history.save.num is not in the file: staged again by this event, it would be written.
            send(historyNum, new TextEvent(historyNum, TextEvent.TEXT_VALUE_CHANGED));
            assertEquals("500", historyNum.getText());
            assertEquals(saved, save.getState());
            // OK with nothing left staged must leave the file byte for byte as it was before the
            // dialog opened.
            send(ok, new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
            assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(file.toPath())));
        } finally {
            dialog.dispose();
            owner.dispose();
        }
    }

    /**
     * Collects c and then every component below it, depth first, each parent before its children.
     */
    private static void find(Component c, Vector found) {
        found.addElement(c);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                find(children[i], found);
            }
        }
    }

    /** Dispatches e to c on the event queue, after the events posted so far, then lets posted events run. */
    private static void send(final Component c, final AWTEvent e) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                c.dispatchEvent(e);
            }
        });
        // Events posted while the first call ran sit in the queue ahead of this empty task, so
        // once it returns they have run.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
