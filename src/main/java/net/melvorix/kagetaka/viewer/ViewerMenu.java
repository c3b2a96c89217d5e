/*
 * Builds a viewer window's menu bar and tab pop-up from the command tables. Every item made by
 * addItems goes into one list, so later lookups by command can enable items or set their check
 * marks. Chosen items and changed check items call back into actionPerformed and itemStateChanged,
 * which turn the command string into a call on HawkViewer that acts on the current tab. Context
 * focus, history and request events track the focused context and refresh which navigation items
 * are enabled. The bookmark menu is rebuilt whenever bookmarks change, and the window menu grows
 * and shrinks by index as windows come and go.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.TabPanel;
import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.event.ContextFocusEvent;
import net.melvorix.kagetaka.viewer.event.ContextFocusListener;
import net.melvorix.kagetaka.viewer.event.ContextHistoryEvent;
import net.melvorix.kagetaka.viewer.event.ContextHistoryListener;
import net.melvorix.kagetaka.viewer.event.ContextInformationEvent;
import net.melvorix.kagetaka.viewer.event.ContextInformationListener;
import net.melvorix.kagetaka.viewer.event.ContextRequestEvent;
import net.melvorix.kagetaka.viewer.event.ContextRequestListener;

/**
 * The menu bar of a viewer, its bookmark and window menus and the tab pop-up menu. Items are
 * named by command: the label is the Resources key "menu." + command, a "*" before the command
 * makes a check item and ":K" after it the shortcut Ctrl+K.
 */
class ViewerMenu
    implements ActionListener, ItemListener,
               ContextFocusListener, ContextHistoryListener, ContextInformationListener, ContextRequestListener
{
    /**
     * The bundle every label is looked up in through getMessage.
     */
    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
    /**
     * The first entry of each row names the menu. The constructor depends on the row positions:
     * row 2 is filled with bookmarks, row 4 becomes the window menu and row 5 the help menu.
     */
    private static final String[][] MENUS = {
        {"file", "newwindow:N", "newtab:T", "openurl:L", "openfile:O", "-",
            "closetab:W", "closeothertabs", "closelefttabs", "closerighttabs", "*locktab", "-", "closewindow", "exit:Q"},
        {"view", "*navibar", "*linkbar", "*statusbar", "-",
            "back", "forward", "reload:R", "forcereload", "stop", "home", "-", "source:U"},
        {"bookmark"},
        {"tools", "history:H", "option"},
        {"window"},
        {"help", "about"},
    };
    /**
     * Inserted before the bookmark tree; the trailing "-" separates the commands from the
     * bookmarks.
     */
    private static final String[] BOOKMARK_TOOLS = {"addbookmark:D", "addbookmarkas", "bookmarkeditor:B", "-"};
    /**
     * "tab" is the pop-up's title. The commands are the same as in the file menu, so they reach
     * the same handlers, but they carry no shortcuts here.
     */
    private static final String[] TAB_MENU = {"tab", "newtab", "reload", "-",
        "closetab", "closeothertabs", "closelefttabs", "closerighttabs", "-", "*locktab"};
    private HawkViewer viewer;
    /**
     * The focused context, or null before the first focus and after it loses focus; updateItems
     * bases the enabled items on it.
     */
    private ViewerContext context;
    /**
     * Kept so bookmarkChanged can rebuild it and pick out its items from the command list.
     */
    private Menu bookmarkMenu;
    private Menu windowMenu;
    private PopupMenu tabMenu;
    // Items by command; the lock item exists twice, in the file menu and in the tab menu.
    private Vector items = new Vector();

    ViewerMenu(HawkViewer viewer)
    {
        this.viewer = viewer;
        MenuBar menuBar = new MenuBar();
        for (int i = 0; i < MENUS.length; i++)
        {
            Menu menu = new Menu(getMessage(MENUS[i][0]));
            addItems(menu, MENUS[i]);
            // The bookmark row has only a name, so its items all come from createBookmarkMenu.
            if (i == 2) createBookmarkMenu(bookmarkMenu = menu, true);
            if (i == 4) windowMenu = menu;
            // The help row goes through setHelpMenu, which lets AWT place it apart from the other
            // menus.
            if (i == 5) menuBar.setHelpMenu(menu); else menuBar.add(menu);
        }
        viewer.setMenuBar(menuBar);
        // The pop-up has to be added to the viewer before show can display it over the viewer's
        // components.
        addItems(tabMenu = new PopupMenu(getMessage(TAB_MENU[0])), TAB_MENU);
        viewer.add(tabMenu);
        // No context has focus yet, so this disables back, forward, reload, stop and the other
        // items that need a page.
        updateItems(false);
    }

    /**
     * Fills the menu with the bookmark tree, after the bookmark commands when tool is set.
     */
    void createBookmarkMenu(Menu menu, boolean tool)
    {
        // Clears the menu first, so calling this again rebuilds the menu instead of appending to
        // it.
        menu.removeAll();
        if (tool)
        {
            // addItems skips index 0, so the tool commands are copied from index 1 on. With four
            // tool entries the list has five slots, and slot 0 stays null and unused.
            String[] list = new String[BOOKMARK_TOOLS.length + 1];
            System.arraycopy(BOOKMARK_TOOLS, 0, list, 1, BOOKMARK_TOOLS.length);
            addItems(menu, list);
        }
        createBookmarkMenu(menu, viewer.getOption().getBookmarkManager().getBookmarks());
    }

    /**
     * Appends the bookmarks: folders as sub-menus, separators as separators.
     */
    void createBookmarkMenu(Menu menu, Vector bookmarks)
    {
        // A null or empty list shows one disabled placeholder; a folder with no bookmarks shows it
        // too.
        if (bookmarks == null || bookmarks.size() == 0)
        {
            MenuItem empty = new MenuItem(getMessage("bookmark.empty"));
            empty.setEnabled(false);
            menu.add(empty);
            return;
        }
        for (int i = 0; i < bookmarks.size(); i++)
        {
            // Final so each item's listener opens its own bookmark.
            final Bookmark bookmark = (Bookmark)bookmarks.elementAt(i);
            // Type 1 becomes a sub-menu filled by recursion, type 3 a separator, and any other
            // type an item that opens its URL in the current tab.
            switch (bookmark.getType())
            {
            case 1:
                Menu folder = new Menu(bookmark.getText());
                createBookmarkMenu(folder, bookmark.getBookmarks());
                menu.add(folder);
                break;
            case 3:
                menu.addSeparator();
                break;
            default:
                MenuItem item = new MenuItem(bookmark.getText());
                item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        viewer.open(HawkViewer.CURRENT_TAB, bookmark.getURLText());
                    }
                });
                menu.add(item);
            }
        }
    }

    /**
     * Rebuilds the whole menu from the bookmark manager; parent and bookmark are not used.
     */
    void addToBookmark(Bookmark parent, Bookmark bookmark)
    {
        bookmarkChanged();
    }

    void bookmarkChanged()
    {
        // Items of the old tree are dropped from the command list along with the menu.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            // Only the tool items sit directly in the bookmark menu and are listed; the bookmark
            // entries never enter the list. Without this, every rebuild would leave stale copies
            // that setEnabled would keep updating. The loop runs backwards so a removal does not
            // skip the next element.
            if (((MenuItem)items.elementAt(i)).getParent() == bookmarkMenu) items.removeElementAt(i);
        }
        createBookmarkMenu(bookmarkMenu, true);
    }

    /**
     * New windows go at the end, so an item's index in the window menu is its order of addition.
     * removeWindowMenu and changeWindowMenu rely on callers passing that same index.
     */
    void addWindowMenu(final HawkWindow window)
    {
        MenuItem item = new MenuItem(getTitle(window));
        item.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.show();
            }
        });
        windowMenu.add(item);
    }

    void removeWindowMenu(int index)
    {
        windowMenu.remove(index);
    }

    void changeWindowMenu(int index, HawkWindow window)
    {
        windowMenu.getItem(index).setLabel(getTitle(window));
    }

    /**
     * Shows the check state of the bars shown or hidden.
     */
    void changeVisibleComponent(int target, boolean b)
    {
        // Targets other than the three bars are ignored.
        String command = target == HawkViewer.COMPONENT_NAVIBAR ? "navibar" :
                         target == HawkViewer.COMPONENT_LINKBAR ? "linkbar" :
                         target == HawkViewer.COMPONENT_STATUSBAR ? "statusbar" : null;
        if (command != null) setState(command, b);
    }

    /**
     * Shows the tab menu; a right click on a tab first makes it the active one.
     */
    void showTabPopupMenu(Component component, int x, int y)
    {
        // Making the clicked tab active first means the pop-up's commands, which act on
        // CURRENT_TAB, apply to the tab that was clicked.
        if (component instanceof TabPanel.Tab) ((TabPanel.Tab)component).requestActive();
        tabMenu.show(component, x, y);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The command is the bare name set in addItems, without the "*" or ":K". Commands not
        // listed below do nothing.
        String command = e.getActionCommand();
        int tab = HawkViewer.CURRENT_TAB;
        // The new window's current tab is sent to the home page.
        if (command.equals("newwindow")) viewer.createWindow().moveHome(tab); else
        if (command.equals("newtab")) viewer.createTab(tab, true); else
        if (command.equals("openurl")) viewer.openURL(tab); else
        if (command.equals("openfile")) viewer.openFile(tab); else
        if (command.equals("closetab")) viewer.closeTab(tab); else
        if (command.equals("closeothertabs")) viewer.closeTab(HawkViewer.OTHERALL_TAB); else
        if (command.equals("closelefttabs")) viewer.closeTab(HawkViewer.LEFTALL_TAB); else
        if (command.equals("closerighttabs")) viewer.closeTab(HawkViewer.RIGHTALL_TAB); else
        if (command.equals("closewindow")) viewer.closeWindow(); else
        if (command.equals("exit")) viewer.exitViewer(); else
        if (command.equals("back")) viewer.moveHistory(tab, -1); else
        if (command.equals("forward")) viewer.moveHistory(tab, 1); else
        if (command.equals("reload")) viewer.reload(tab, false); else
        if (command.equals("forcereload")) viewer.reload(tab, true); else
        if (command.equals("stop")) viewer.stop(tab); else
        if (command.equals("home")) viewer.moveHome(tab); else
        if (command.equals("source")) viewer.showSource(tab); else
        if (command.equals("addbookmark")) viewer.addBookmark(tab); else
        if (command.equals("addbookmarkas")) viewer.addBookmarkAs(tab); else
        if (command.equals("bookmarkeditor")) viewer.showBookmarkEditor(); else
        if (command.equals("history")) viewer.showHistoryEditor(); else
        if (command.equals("option")) viewer.showOptionManager(); else
        if (command.equals("about")) viewer.showAbout();
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Only check items register this listener, so the cast holds.
        CheckboxMenuItem item = (CheckboxMenuItem)e.getItemSelectable();
        String command = item.getActionCommand();
        boolean b = item.getState();
        if (command.equals("locktab"))
        {
            if (b) viewer.addTabMode(HawkViewer.CURRENT_TAB, HawkViewer.TABMODE_LOCK); else
                   viewer.removeTabMode(HawkViewer.CURRENT_TAB, HawkViewer.TABMODE_LOCK);
            // The lock item exists in both the file menu and the tab menu; this gives the other
            // copy the same check mark.
            setState(command, b);
        }
        else if (command.equals("navibar")) viewer.setVisibleComponent(HawkViewer.COMPONENT_NAVIBAR, b); else
        if (command.equals("linkbar")) viewer.setVisibleComponent(HawkViewer.COMPONENT_LINKBAR, b); else
        if (command.equals("statusbar")) viewer.setVisibleComponent(HawkViewer.COMPONENT_STATUSBAR, b);
    }

    public void focusGained(ContextFocusEvent e)
    {
        context = e.getContext();
        // The lock check mark shows the mode of the context that gained focus.
        setState("locktab", (context.getTabMode() & HawkViewer.TABMODE_LOCK) != 0);
        updateItems(e.isLoading());
    }

    public void focusLost(ContextFocusEvent e)
    {
        // A lost event for some other context leaves the current one in place.
        if (context == e.getContext()) context = null;
    }

    public void historyChanged(ContextHistoryEvent e)
    {
        // With no load flag on a history event, canStop stands in for whether the page is still
        // loading.
        if (context == e.getContext()) updateItems(context.canStop());
    }

    /**
     * Address, title and status changes do not touch any menu item.
     */
    public void addressChanged(ContextInformationEvent e)
    {
    }

    public void titleChanged(ContextInformationEvent e)
    {
    }

    public void statusChanged(ContextInformationEvent e)
    {
    }

    public void requestAccepted(ContextRequestEvent e)
    {
        // A new request enables stop and a finished one disables it, but only for the focused
        // context.
        if (context == e.getContext()) updateItems(true);
    }

    public void requestDone(ContextRequestEvent e)
    {
        if (context == e.getContext()) updateItems(false);
    }

    private void updateItems(boolean loading)
    {
        // The field is read once, so every check below uses the same context. When it is null, all
        // eight items are disabled.
        ViewerContext c = context;
        setEnabled("back", c != null && c.canBack());
        setEnabled("forward", c != null && c.canForward());
        // Reload, forced reload, source and both bookmark additions all depend on whether the page
        // can be reloaded.
        setEnabled("reload", c != null && c.canReload());
        setEnabled("forcereload", c != null && c.canReload());
        setEnabled("source", c != null && c.canReload());
        setEnabled("addbookmark", c != null && c.canReload());
        setEnabled("addbookmarkas", c != null && c.canReload());
        setEnabled("stop", c != null && loading);
    }

    private void setEnabled(String command, boolean b)
    {
        // Every matching item is set, so a command that appears in two menus stays the same in
        // both.
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = (MenuItem)items.elementAt(i);
            if (item.getActionCommand().equals(command)) item.setEnabled(b);
        }
    }

    private void setState(String command, boolean b)
    {
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = (MenuItem)items.elementAt(i);
            // The cast means this may only be called with the command of a check item.
            if (item.getActionCommand().equals(command)) ((CheckboxMenuItem)item).setState(b);
        }
    }

    /**
     * Adds the items list[1..] to the menu; list[0] is the menu's own name.
     */
    private void addItems(Menu menu, String[] list)
    {
        // Index 0 is the menu's own name and is never made into an item.
        for (int i = 1; i < list.length; i++)
        {
            String command = list[i];
            if (command.equals("-"))
            {
                menu.addSeparator();
                continue;
            }
            boolean check = command.startsWith("*");
            if (check) command = command.substring(1);
            MenuShortcut shortcut = null;
            // "reload:R" gives a shortcut on R and the command "reload". A check item is built
            // without the shortcut even when one is given.
            int p = command.indexOf(':');
            if (p != -1)
            {
                shortcut = new MenuShortcut(command.charAt(p + 1));
                command = command.substring(0, p);
            }
            MenuItem item;
            if (check)
            {
                item = new CheckboxMenuItem(getMessage(command));
                ((CheckboxMenuItem)item).addItemListener(this);
            }
            else
            {
                item = new MenuItem(getMessage(command), shortcut);
                item.addActionListener(this);
            }
            // The stripped name is what actionPerformed, itemStateChanged, setEnabled and setState
            // compare against.
            item.setActionCommand(command);
            items.addElement(item);
            menu.add(item);
        }
    }

    private static String getTitle(HawkWindow window)
    {
        String title = window.getTitle();
        // A window without a title gets an empty label.
        return title != null ? title : "";
    }

    private static String getMessage(String key)
    {
        // "bookmark.empty" is looked up as "menu.bookmark.empty".
        return Resource.getMessage(RESOURCE, "menu." + key, null);
    }
}
