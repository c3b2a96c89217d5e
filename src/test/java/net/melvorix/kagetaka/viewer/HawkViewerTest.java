/*
 * Drives one shared HawkViewer through its tabs, address field, back button, message box, source
 * tool, dropped items, second start and saved bounds. start builds the temp home with three titled
 * pages and shows the viewer that every test uses; oneTab brings it back to one unlocked tab
 * before each test. Pages are opened by path, and each step waits for a polled condition, most
 * often the window title, because loading runs off the test thread. find walks the AWT tree to
 * reach the controls that the tests press by dispatching events.
 */
package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.TabPanel;
import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.util.Environment;
import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * The window's jobs through one real HawkViewer, made and shown the way Kagetaka.main does it,
 * with a temp directory as the user home. Needs a display (xvfb-run). The viewer stays open to
 * the end: closing the last window makes WindowManager end the process.
 */
public class HawkViewerTest
{
    private static File dir;
    private static ViewerOption option;
    private static HawkViewer viewer;

    @BeforeClass
    public static void start() throws Exception
    {
        // Skips the whole class on a headless JVM.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // createTempFile gives a unique name; deleting that file and making a directory of the
        // same name yields a fresh home.
        dir = File.createTempFile("viewer", "");
        dir.delete();
        dir.mkdir();
        page("a.html", "Page A");
        page("b.html", "Page B");
        page("c.html", "Page C");
        // Set before Protocol.initialize and the ViewerOption are made, so the options use the
        // temp directory.
        System.setProperty("kagetaka.home", dir.getPath());
        Protocol.initialize();
        option = new ViewerOption();
        viewer = new HawkViewer(option);
        viewer.show();
        // windowOpened registers the viewer, which RequestBroker then hands its URLs to.
        for (int i = 0; i < 100 && WindowManager.getInstance().getActiveViewer() != viewer; i++) Thread.sleep(100);
        assertTrue(WindowManager.getInstance().getActiveViewer() == viewer);
    }

    /** Each test starts from one unlocked tab. */
    @Before
    public void oneTab()
    {
        // Unlocking comes first because closing other tabs keeps locked ones, as
        // closeOtherTabsKeepsLockedTab shows; a lock left by an earlier test would otherwise leave
        // extra tabs.
        viewer.removeTabMode(HawkViewer.ALL_TAB, HawkViewer.TABMODE_LOCK);
        viewer.closeTab(HawkViewer.OTHERALL_TAB);
    }

    @Test
    public void openFileShowsTitleAndAddress() throws Exception
    {
        viewer.open(HawkViewer.CURRENT_TAB, path("a.html"));
        waitTitle("Page A");
        // The address shows the path as a file URL, not as it was given.
        assertEquals(new File(path("a.html")).toURI().toURL().toString(), viewer.getAddress());
        assertEquals(1, tabs());
    }

    @Test
    public void addressEnterLoadsAndBackReturns() throws Exception
    {
        viewer.open(HawkViewer.CURRENT_TAB, path("a.html"));
        waitTitle("Page A");
        // The first TextField in the tree is taken as the address field.
        TextField address = (TextField)find(viewer, TextField.class, null);
        address.setText(path("b.html"));
        // An ActionEvent is what Enter fires in an AWT TextField; dispatching one loads the typed
        // path.
        address.dispatchEvent(new ActionEvent(address, ActionEvent.ACTION_PERFORMED, address.getText()));
        waitTitle("Page B");
        Button back = (Button)find(viewer, Button.class, "back");
        // Waits up to 10 s for back to become enabled before pressing it.
        for (int i = 0; i < 100 && !back.isEnabled(); i++) Thread.sleep(100);
        back.dispatchEvent(new ActionEvent(back, ActionEvent.ACTION_PERFORMED, "back"));
        waitTitle("Page A");
    }

    @Test
    public void secondStartOpensNewTab() throws Exception
    {
        // A free port as the whole listener range, so no other viewer of this user answers.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The socket is closed at once so that the broker can bind the port.
        int port = free.getLocalPort();
        free.close();
        Setter setter = option.getSetter();
        setter.putPropertyInteger("system.listener.min", new Integer(port));
        setter.putPropertyInteger("system.listener.max", new Integer(port + 1));
        setter.commit();
        RequestBroker first = new RequestBroker(option);
        RequestBroker second = new RequestBroker(option);
        try
        {
            // The second broker, made on the same range, must not be in server mode, and it passes
            // its addresses on through send.
            assertTrue(first.isServerMode());
            assertFalse(second.isServerMode());
            // Three addresses open in the order given, the last one active, even while the event
            // queue is busy (as it is at a start).
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            });
            second.send(path("c.html"));
            second.send(path("a.html"));
            second.send(path("b.html"));
            waitTitle("Page B");
            // Starting from one tab, the three sends add three tabs: 4 in all, with the last,
            // b.html, active at index 3, then a at 2 and c at 1, so the order given is kept.
            assertEquals(4, tabs());
            assertEquals(3, viewer.getActiveTab());
            viewer.setActiveTab(2);
            waitTitle("Page A");
            viewer.setActiveTab(1);
            waitTitle("Page C");
        }
        finally
        {
            // Both brokers are stopped even when an assertion fails.
            second.stop();
            first.stop();
        }
    }

    @Test
    public void wrongAddressShowsMessageBox() throws Exception
    {
        // The message box is modal, so the address is opened on a thread of its own.
        new Thread()
        {
            public void run()
            {
                viewer.open(HawkViewer.CURRENT_TAB, "htp://nowhere/x");
            }
        }.start();
        // The box is recognised by its localized title, read from the viewer's resources.
        String title = Resource.getMessage("net.melvorix.kagetaka.viewer.Resources", "message.invalidurl.title", null);
        Dialog box = null;
        // Polls the viewer's owned windows for up to 10 s for a showing Dialog with that title.
        for (int i = 0; i < 100 && box == null; i++)
        {
            Thread.sleep(100);
            Window[] owned = viewer.getOwnedWindows();
            for (int j = 0; j < owned.length; j++)
            {
                if (owned[j] instanceof Dialog && owned[j].isShowing() && title.equals(((Dialog)owned[j]).getTitle())) box = (Dialog)owned[j];
            }
        }
        assertNotNull(box);
        try
        {
            // The first Label in the box must quote the bad address.
            assertTrue(((Label)find(box, Label.class, null)).getText().indexOf("htp://nowhere/x") != -1);
        }
        finally
        {
            // Disposed in finally, so a failed check does not leave the modal box over the viewer.
            box.dispose();
        }
    }

    @Test
    public void closeOtherTabsKeepsLockedTab() throws Exception
    {
        viewer.open(HawkViewer.CURRENT_TAB, path("a.html"));
        waitTitle("Page A");
        viewer.open(HawkViewer.NEW_TAB, path("b.html"));
        waitTitle("Page B");
        // After b opens in a new tab, the title shows Page B, so the current tab locked here is
        // b's.
        viewer.addTabMode(HawkViewer.CURRENT_TAB, HawkViewer.TABMODE_LOCK);
        viewer.open(HawkViewer.NEW_TAB, path("c.html"));
        waitTitle("Page C");
        assertEquals(3, tabs());
        // The other tabs are a and b; a closes, and locked b stays beside the current tab, c.
        viewer.closeTab(HawkViewer.OTHERALL_TAB);
        assertEquals(2, tabs());
        // b is now tab 0, ahead of c.
        viewer.setActiveTab(0);
        waitTitle("Page B");
    }

    @Test
    public void droppedItemsOpenHereThenInNewTabs() throws Exception
    {
        // A File and a URI string are both accepted; the first item opens in the current tab and
        // the second in a new one.
        viewer.getDnDListener().drop(new Object[] {new File(path("a.html")), new File(path("c.html")).toURI().toString()});
        waitTitle("Page C");
        assertEquals(2, tabs());
        viewer.setActiveTab(0);
        waitTitle("Page A");
    }

    @Test
    public void viewSourceRunsTheTool() throws Exception
    {
        // The tool is a shell script, so the test runs only where paths use slashes.
        Assume.assumeTrue(File.separatorChar == '/');
        File out = new File(dir, "source.txt");
        // The script writes its arguments, on one line, into source.txt.
        File tool = write("tool.sh", "#!/bin/sh\necho \"$@\" > " + out.getPath() + "\n");
        tool.setExecutable(true);
        Setter setter = option.getSetter();
        setter.putPropertyFile("tools.sourceviewer.path", tool);
        // The result shows %s replaced by the page's file path, giving -x followed by the path.
        setter.putPropertyString("tools.sourceviewer.option", "-x %s");
        setter.commit();
        viewer.open(HawkViewer.CURRENT_TAB, path("b.html"));
        waitTitle("Page B");
        viewer.showSource(HawkViewer.CURRENT_TAB);
        // Polls up to 10 s for the script's output to appear.
        for (int i = 0; i < 100 && out.length() == 0; i++) Thread.sleep(100);
        BufferedReader in = new BufferedReader(new FileReader(out));
        String line = in.readLine();
        in.close();
        assertEquals("-x " + new File(path("b.html")).getPath(), line);
    }

    @Test
    public void windowBoundsKeptAcrossRestart() throws Exception
    {
        // Not shown: without a window manager a shown window may keep the place the server gave it.
        HawkViewer second = new HawkViewer(option);
        // Calls setBounds again every 200 ms, up to 50 times, until the viewer's recorded size and
        // position hold the new values.
        for (int i = 0; i < 50 && !(new Dimension(640, 480).equals(second.viewerSize) && new Point(50, 40).equals(second.viewerPosition)); i++)
        {
            second.setBounds(50, 40, 640, 480);
            Thread.sleep(200);
        }
        // The shared viewer stays open, so closing this one does not end the process.
        second.closeWindow();
        // The saved size is the window size minus this offset, so the rectangle that comes back
        // differs from 640 by 480 by exactly that amount.
        Dimension offset = Environment.windowSizeOffset;
        Rectangle saved = new Rectangle(50, 40, 640 - offset.width, 480 - offset.height);
        // Saving, then reading a fresh ViewerOption, checks what reached the home directory rather
        // than the values in memory.
        option.save();
        ViewerOption again = new ViewerOption();
        assertEquals(saved.getLocation(), again.getPropertyPoint("window.position"));
        assertEquals(saved.getSize(), again.getPropertyDimension("window.size"));
        // The default of -1 tells a missing key apart from the stored 0.
        assertEquals(0, again.getPropertyInteger("window.maximized", -1));
        HawkViewer restarted = new HawkViewer(again);
        // A viewer built from the reloaded options takes the saved bounds as its own.
        assertEquals(saved, restarted.getBounds());
        restarted.dispose();
    }

    private static void page(String name, String title) throws IOException
    {
        write(name, "<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>");
    }

    private static File write(String name, String text) throws IOException
    {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Written as UTF-8 bytes.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String path(String name)
    {
        return new File(dir, name).getPath();
    }

    /** Waits up to 20 seconds for the window title, which follows the active tab's title. */
    private static void waitTitle(String title) throws InterruptedException
    {
        // String.valueOf turns a null title into "null" instead of throwing, and startsWith allows
        // more text after the page title.
        for (int i = 0; i < 200 && !String.valueOf(viewer.getTitle()).startsWith(title); i++) Thread.sleep(100);
        assertTrue(viewer.getTitle(), String.valueOf(viewer.getTitle()).startsWith(title));
    }

    private static int tabs()
    {
        // Only TabPanel.Tab children count; the panel may hold other components as well.
        Component[] c = ((Container)find(viewer, TabPanel.class, null)).getComponents();
        int n = 0;
        for (int i = 0; i < c.length; i++) if (c[i] instanceof TabPanel.Tab) n++;
        return n;
    }

    /** The first component of the class in the tree, a button also by its action command. */
    private static Component find(Container parent, Class type, String command)
    {
        Component[] c = parent.getComponents();
        for (int i = 0; i < c.length; i++)
        {
            // A component is checked before its children, so the first match in depth-first order
            // wins; a non-null command casts to Button, so it goes only with type Button.
            if (type.isInstance(c[i]) && (command == null || command.equals(((Button)c[i]).getActionCommand()))) return c[i];
            if (c[i] instanceof Container)
            {
                Component found = find((Container)c[i], type, command);
                if (found != null) return found;
            }
        }
        return null;
    }
}
