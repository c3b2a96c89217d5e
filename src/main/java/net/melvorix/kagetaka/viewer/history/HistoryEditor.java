/*
 * Shows the visible history entries in an AWT window, newest first, with the title, URL, first and
 * last visit times and visit count of the selected row below the list. Rows are loaded once from
 * HistoryManager.getHistories(true) into the histories array, and row i of the list corresponds to
 * histories[i]; the constructor, openHistory and deleteHistory change both together. The popup
 * menu, Enter and double-click reach the lock-guarded action methods, and each action starts from
 * the list's selected index. The window is added to WindowManager when opened and saves its
 * position and size to the options when closed.
 */
package net.melvorix.kagetaka.viewer.history;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.viewer.HawkViewer;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.WindowManager;
import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.bookmark.BookmarkManager;
import net.melvorix.kagetaka.viewer.option.InvalidValueException;
import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class HistoryEditor extends Frame implements HawkWindow {

    private static final String RESOURCE =
                            "net.melvorix.kagetaka.viewer.history.Resources";
    /**
     * Inset in pixels around components; the inner detail rows drop it on some sides.
     */
    private static final int MARGIN = 3;

    /**
     * Slot numbers into menuItems, also used by MenuActionListner to pick the action; MENU_SIZE is
     * the array length.
     */
    private static final int MENU_OPEN = 0;
    private static final int MENU_COPY = 1;
    private static final int MENU_BOOKMARK = 2;
    private static final int MENU_DELETE = 3;
    private static final int MENU_SIZE = 4;

    /**
     * Serializes the open, copy, bookmark and delete actions, each of which reads the selection
     * and may rewrite list and histories.
     */
    private Object lock = new Object();

    ViewerOption option;
    private HistoryManager hm;
    private BookmarkManager bm;
    WindowManager wm;
    private List list;
    private Label text, url, first, last, count;
    /**
     * Entries shown in the list, index-aligned with its rows; after deletions only the first size
     * slots are in use and the freed tail slots are null.
     */
    private History[] histories;
    private int size;
    PopupMenu popupMenu;
    MenuItem[] menuItems;

    HistoryEditor (ViewerOption option) {
        this.option = option;
        hm = option.getHistoryManager();
        bm = option.getBookmarkManager();
        
        wm = WindowManager.getInstance();

        setTitle(getMessage("title"));
        setResizable(true);
        
        setForeground(SystemColor.textText);
        setBackground(SystemColor.text);

        Image icon = Resource.getImageResource(RESOURCE, "historyeditor.icon", getToolkit());
        if (icon != null) {
            setIconImage(icon);
        }

        // The list fills row 0 across three columns, the detail caption sits in column 0 spanning
        // rows 1 to 5, and the value labels fill columns 1 and 2.
        GridBagLayout gbl = new GridBagLayout();
        Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

        setLayout(gbl);
        LayoutUtils.addGridBag(this,
            list = new List(10), gbl, 0, 0, 3, 1, 1d, 1d, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
        LayoutUtils.addGridBag(this,
            new Label(getMessage("label.detail")), gbl, 0, 1, 1, 5, 0d, 0d, GridBagConstraints.NONE, GridBagConstraints.NORTH, insets);
        // Inner detail rows get a zero bottom inset and then a zero top inset, so the labels stack
        // tightly; the bottom margin is restored for the last row.
        insets.bottom = 0;
        LayoutUtils.addGridBag(this,
            text = new Label(), gbl, 1, 1, 2, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        insets.top = 0;
        LayoutUtils.addGridBag(this,
            url = new Label(), gbl, 1, 2, 2, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        LayoutUtils.addGridBag(this,
            new Label(getMessage("label.first")), gbl, 1, 3, 1, 1, 0d, 0d, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        LayoutUtils.addGridBag(this,
            first = new Label(), gbl, 2, 3, 1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        LayoutUtils.addGridBag(this,
            new Label(getMessage("label.last")), gbl, 1, 4, 1, 1, 0d, 0d, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        LayoutUtils.addGridBag(this,
            last = new Label(), gbl, 2, 4, 1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        insets.bottom = MARGIN;
        LayoutUtils.addGridBag(this,
            new Label(getMessage("label.count")), gbl, 1, 5, 1, 1, 0d, 0d, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        LayoutUtils.addGridBag(this,
            count = new Label(), gbl, 2, 5, 1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

        // Menu order is Open, separator, Copy, Bookmark, separator, Delete; the separators are not
        // stored in menuItems.
        popupMenu = new PopupMenu(getMessage("menu"));
        menuItems = new MenuItem[MENU_SIZE];
        createMenuItem(MENU_OPEN);
        popupMenu.addSeparator();
        createMenuItem(MENU_COPY);
        createMenuItem(MENU_BOOKMARK);
        popupMenu.addSeparator();
        createMenuItem(MENU_DELETE);
        add(popupMenu);

        KeyListener findKeyListener;
        // Ctrl+W closes the window and Ctrl+Q exits through the window manager; the same listener
        // is added to the list below, so the shortcuts also work while the list has focus.
        addKeyListener(findKeyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                boolean isCtrl = (e.getModifiers() & Event.CTRL_MASK) != 0;
                if (e.getKeyCode() == KeyEvent.VK_W && isCtrl) {
                    closeWindow();
                    return;
                }
                if (e.getKeyCode() == KeyEvent.VK_Q && isCtrl) {
                    wm.exit();
                    return;
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                wm.addWindow(HistoryEditor.this);
            }
            // Closing goes through closeWindow, whose dispose leads AWT to fire windowClosed
            // below.
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
            public void windowClosed(WindowEvent e) {
                wm.removeWindow(HistoryEditor.this);
                Point position = HistoryEditor.this.getLocation();
                // Position and size are not stored when both coordinates are negative; otherwise
                // they are written and committed, and an InvalidValueException drops the save
                // without disturbing the close.
                if (position.x < 0 && position.y < 0) {
                    return;
                }
                Setter setter = HistoryEditor.this.option.getSetter();
                try {
                    setter.putPropertyPoint("history.window.position", position);
                    setter.putPropertyDimension("history.window.size", HistoryEditor.this.getSize());
                    setter.commit();
                }
                catch (InvalidValueException ex) { }
            }
        });
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int index = list.getSelectedIndex();
                // A negative index means no row is selected, so the detail labels are left as they
                // are.
                if (index < 0) {
                    return;
                }
                text.setText(histories[index].getTitle());
                url.setText(histories[index].getURLText());
                // Visit times are treated as milliseconds since the epoch and shown with
                // Date.toString.
                first.setText((new Date(histories[index].getFirstVisit())).toString());
                last.setText((new Date(histories[index].getLastVisit())).toString());
                count.setText(String.valueOf(histories[index].getVisitCount()));
            }
        });
        list.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter opens the selected entry and consumes the key event.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openHistory();
                    e.consume();
                    return;
                }
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A popup trigger or the right button shows the menu at the click point, setting
                // Open bold each time; a left double-click opens the entry in the same way as
                // Enter.
                if (e.isPopupTrigger() || ((e.getModifiers() & InputEvent.BUTTON3_MASK)
                        == InputEvent.BUTTON3_MASK)) {
                    Font font = menuItems[MENU_OPEN].getFont();
                    menuItems[MENU_OPEN].setFont(
                        new Font(font.getName(), Font.BOLD, font.getSize()));
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    e.consume();
                    return;
                }
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
                        == InputEvent.BUTTON1_MASK) {
                    if (e.getClickCount() == 2) {
                        openHistory();
                        e.consume();
                        return;
                    }
                }
            }
        });
        list.addKeyListener(findKeyListener);

        validate();
        // Size comes from the options; with no saved position the window is centred, e.g. 400x300
        // on a 1280x1024 screen lands at 440,362.
        setSize(option.getPropertyDimension("history.window.size"));
        Point position = option.getPropertyPoint("history.window.position");
        if (position != null) {
            setLocation(position);
        }
        else {
            Dimension size = getSize();
            Dimension desktopSize = getToolkit().getScreenSize();
            setLocation((desktopSize.width - size.width) / 2,
                        (desktopSize.height - size.height) / 2);
        }

        setForeground(SystemColor.controlText);
        setBackground(SystemColor.control);

        // Entries arrive newest first, and each row's text is its entry's title in the same order
        // as histories.
        histories = hm.getHistories(true);
        size = histories.length;
        for (int i = 0 ; i < size ; i++) {
            list.add(histories[i].getTitle());
        }
        text.setFont(new Font("Dialog", Font.BOLD, 12));
    }

    /**
     * Builds one item for a MENU_ constant, stores it at that slot and appends it to the popup, so
     * calls must follow the wanted menu order; an unknown index adds nothing.
     */
    private void createMenuItem(int index) {
        String menuKey = null;

        switch (index) {
        case MENU_OPEN:
            menuKey = "menu.open";
            break;
        case MENU_COPY:
            menuKey = "menu.copy";
            break;
        case MENU_BOOKMARK:
            menuKey = "menu.bookmark";
            break;
        case MENU_DELETE:
            menuKey = "menu.delete";
            break;
        default:
            return;
        }
        MenuItem mi = new MenuItem(getMessage(menuKey));
        mi.setEnabled(true);
        mi.addActionListener(new MenuActionListner(index));

        menuItems[index] = mi;
        popupMenu.add(mi);
    }

    /**
     * Looks up historyeditor.<key> in the RESOURCE bundle; a null key yields an empty string.
     */
    private String getMessage(String key) {
        if (key == null) {
            return "";
        }
        return Resource.getMessage(RESOURCE, "historyeditor." + key, null);
    }

    /**
     * Dispose fires windowClosed, which removes the window from WindowManager and stores its
     * bounds.
     */
    public void closeWindow() {
        dispose();
    }

    public void addWindowMenu(HawkWindow window) {
        // not support
    }

    public void removeWindowMenu(int index) {
        // not support
    }

    public void changeWindowMenu(int index, HawkWindow window) {
        // not support
    }

    public void addToBookmark(Bookmark parent, Bookmark bookmark) {
        // not support
    }

    public void bookmarkChanged() {
        // not support
    }

    /**
     * Opens the selected entry in the active viewer and moves it to the top of both list and
     * array; nothing happens without a selection or an active viewer. E.g. rows A,B,C,D with C
     * selected become C,A,B,D, with row 0 selected.
     */
    final void openHistory() {
        synchronized (lock) {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            HawkViewer viewer = wm.getActiveViewer();
            if (viewer == null) {
                return;
            }
            viewer.open(histories[index].getURL());
            if (index != 0) {
                History h = histories[index];
                list.remove(index);
                list.addItem(h.getTitle(), 0);
                list.select(0);
                // Shifts the first index entries right by one, freeing slot 0 for the opened
                // entry.
                System.arraycopy(histories, 0, histories, 1, index);
                histories[0] = h;
            }
        }
    }

    private void copyHistory() {
        synchronized (lock) {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            // Copies the URL text rather than the title.
            copyClipboard(histories[index].getURLText());
        }
    }

    /**
     * Adds the selected entry as a new bookmark directly under the root bookmark, then passes the
     * parent and the bookmark to the window manager.
     */
    private void bookmarkHistory() {
        synchronized (lock) {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            Bookmark parent = bm.getRootBookmark();
            Bookmark bookmark =
                new Bookmark(histories[index].getTitle(),
                                histories[index].getURLText());
            parent.addBookmark(bookmark);
            wm.addToBookmark(parent, bookmark);
        }
    }

    /**
     * Removes the selected entry from the list, the manager and the array, then blanks the detail
     * labels because no row is selected any more.
     */
    private void deleteHistory() {
        synchronized (lock) {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            size--;
            list.remove(index);
            hm.remove(histories[index]);
            // Entries after index shift left and the freed slot is nulled; e.g. size 4, deleting
            // index 1 turns A,B,C,D into A,C,D,null with size 3, while deleting the last row only
            // nulls its slot.
            if (index < size) {
                System.arraycopy(histories, index + 1, histories, index, size - index);
            }
            histories[size] = null;
            text.setText("");
            url.setText("");
            first.setText("");
            last.setText("");
            count.setText("");
        }
    }

    private void copyClipboard(String text) {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        StringSelection data = new StringSelection(text);
        // The StringSelection serves as both the contents and the clipboard owner.
        clipboard.setContents(data, data);
    }

    /**
     * Each popup item owns one of these, fixed to its MENU_ index, and runs the matching action;
     * any other index does nothing.
     */
    private final class MenuActionListner implements ActionListener {
        private int index = 0;
        private MenuActionListner(int index) {
            this.index = index;
        }
        public void actionPerformed(ActionEvent e) {
            switch (index) {
            case MENU_OPEN:
                openHistory();
                break;
            case MENU_COPY:
                copyHistory();
                break;
            case MENU_BOOKMARK:
                bookmarkHistory();
                break;
            case MENU_DELETE:
                deleteHistory();
                break;
            }
        }
    } 
}
