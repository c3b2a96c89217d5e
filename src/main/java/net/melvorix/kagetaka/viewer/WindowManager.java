package net.melvorix.kagetaka.viewer;

import java.awt.EventQueue;
import java.util.Vector;

import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * Keeps the open windows of the process in the order they opened, keeps every window menu in
 * step with them, passes bookmark changes to all of them and ends the program.
 */
public class WindowManager
{
    private static WindowManager instance = new WindowManager();
    private Vector windows = new Vector();
    private HawkViewer activeViewer;
    private ViewerOption option;
    private boolean exiting;

    private WindowManager()
    {
    }

    public static WindowManager getInstance()
    {
        return instance;
    }

    /**
     * The viewer activated last, or else the viewer opened last; null without open viewers.
     */
    public synchronized HawkViewer getActiveViewer()
    {
        if (activeViewer != null) return activeViewer;
        for (int i = windows.size() - 1; i >= 0; i--)
        {
            if (windows.elementAt(i) instanceof HawkViewer) return (HawkViewer)windows.elementAt(i);
        }
        return null;
    }

    public synchronized void changeActiveViewer(HawkViewer viewer)
    {
        if (windows.contains(viewer)) activeViewer = viewer;
    }

    /**
     * The new window gets every open window in its menu, itself included, and the others get it.
     */
    public synchronized void addWindow(HawkWindow window)
    {
        if (windows.contains(window)) return;
        windows.addElement(window);
        if (window instanceof HawkViewer) option = ((HawkViewer)window).getOption();
        for (int i = 0; i < windows.size() - 1; i++) ((HawkWindow)windows.elementAt(i)).addWindowMenu(window);
        for (int i = 0; i < windows.size(); i++) window.addWindowMenu((HawkWindow)windows.elementAt(i));
    }

    /**
     * Closing the last window ends the program.
     */
    public void removeWindow(HawkWindow window)
    {
        synchronized (this)
        {
            int index = windows.indexOf(window);
            if (index == -1) return;
            windows.removeElementAt(index);
            if (activeViewer == window) activeViewer = null;
            for (int i = 0; i < windows.size(); i++) ((HawkWindow)windows.elementAt(i)).removeWindowMenu(index);
            if (windows.size() > 0) return;
        }
        exit();
    }

    /**
     * Tells every window that the title of the given one changed.
     */
    public synchronized void changeWindow(HawkWindow window)
    {
        int index = windows.indexOf(window);
        if (index == -1) return;
        for (int i = 0; i < windows.size(); i++) ((HawkWindow)windows.elementAt(i)).changeWindowMenu(index, window);
    }

    public synchronized void addToBookmark(Bookmark parent, Bookmark bookmark)
    {
        for (int i = 0; i < windows.size(); i++) ((HawkWindow)windows.elementAt(i)).addToBookmark(parent, bookmark);
    }

    public synchronized void bookmarkChanged()
    {
        for (int i = 0; i < windows.size(); i++) ((HawkWindow)windows.elementAt(i)).bookmarkChanged();
    }

    /**
     * Closes the viewers, so they store their bounds, saves options, bookmarks, history and
     * cookies, and ends the process once the closed windows have had their events.
     */
    public void exit()
    {
        HawkWindow[] list;
        synchronized (this)
        {
            if (exiting) return;
            exiting = true;
            list = new HawkWindow[windows.size()];
            windows.copyInto(list);
        }
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] instanceof HawkViewer) list[i].closeWindow();
        }
        if (option != null)
        {
            option.save();
            option.getBookmarkManager().save();
            option.getHistoryManager().save();
            option.getCookieManager().save();
        }
        // Queued after the windowClosed events of the viewers, whose last one releases the cache.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                System.exit(0);
            }
        });
    }
}
