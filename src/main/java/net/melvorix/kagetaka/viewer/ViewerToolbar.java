/*
 * Builds one of two toolbar rows, picked by the type argument. It tracks the focused tab's
 * context, which focusGained sets and focusLost clears. Every other context event is acted on only
 * when it comes from that same context object, so a background tab never changes the bar. Button
 * states are worked out again by updateButtons on each such event. On the navigation bar, Enter in
 * the address field resolves a bookmark keyword or opens the text itself. The link bar is rebuilt
 * from the bookmark tree whenever bookmarkChanged is called.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ColorConverter;
import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.event.ContextFocusEvent;
import net.melvorix.kagetaka.viewer.event.ContextFocusListener;
import net.melvorix.kagetaka.viewer.event.ContextHistoryEvent;
import net.melvorix.kagetaka.viewer.event.ContextHistoryListener;
import net.melvorix.kagetaka.viewer.event.ContextInformationEvent;
import net.melvorix.kagetaka.viewer.event.ContextInformationListener;
import net.melvorix.kagetaka.viewer.event.ContextRequestEvent;
import net.melvorix.kagetaka.viewer.event.ContextRequestListener;
import net.melvorix.kagetaka.viewer.theme.Theme;

/**
 * Type 1 is the navigation bar: back, forward, reload, stop and home buttons and the address
 * field. Type 2 is the link bar: a button for each entry of the personal toolbar folder, a folder
 * showing its entries as a pop-up menu. Both follow the active tab through its context events.
 */
class ViewerToolbar extends Container
    implements ContextFocusListener, ContextHistoryListener, ContextInformationListener, ContextRequestListener
{
    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
    /**
     * Any other value builds the link bar, both in the constructor and in bookmarkChanged.
     */
    private static final int TYPE_NAVIBAR = 1;
    private HawkViewer viewer;
    private int type;
    /**
     * Compared by identity with each event's context; null before the first focusGained and after
     * the matching focusLost.
     */
    private ViewerContext context;
    /**
     * Only the navigation bar creates these; on the link bar they stay null.
     */
    private Button back, forward, reload, stop, home;
    private TextField address;
    /**
     * The folder menu shown last; it stays attached to its button until the next folder click
     * replaces it.
     */
    private PopupMenu popup;

    ViewerToolbar(HawkViewer viewer, int type)
    {
        this.viewer = viewer;
        this.type = type;
        Theme theme = viewer.getTheme();
        Color c;
        Font f;
        // A colour the theme lacks falls back to the system control colours; with no theme font
        // the inherited font is kept.
        setBackground((c = theme.getColor("browser.toolbar.background")) != null ? c : SystemColor.control);
        setForeground((c = theme.getColor("browser.toolbar.foreground")) != null ? c : SystemColor.controlText);
        if ((f = theme.getFont("browser.toolbar.font")) != null) setFont(f);
        if (type == TYPE_NAVIBAR)
        {
            setLayout(new BorderLayout(2, 0));
            // The buttons keep their preferred size in their own row on the west side, and the
            // address field takes the rest of the width.
            Container buttons = new Container();
            buttons.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
            back = addButton(buttons, "back");
            forward = addButton(buttons, "forward");
            reload = addButton(buttons, "reload");
            stop = addButton(buttons, "stop");
            home = addButton(buttons, "home");
            add(buttons, BorderLayout.WEST);
            add(address = new TextField(), BorderLayout.CENTER);
            address.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A bookmark keyword ("wiki word") wins over the text taken as an address.
                    String text = address.getText().trim();
                    // Blank or all-space input opens nothing.
                    if (text.length() == 0) return;
                    // A null result means no keyword matched, so the trimmed text itself is
                    // opened.
                    String url = ViewerToolbar.this.viewer.getOption().getBookmarkManager().resolveShortcut(text);
                    ViewerToolbar.this.viewer.open(HawkViewer.CURRENT_TAB, url != null ? url : text);
                }
            });
            // No context is known yet, so back, forward, reload and stop all start disabled.
            updateButtons(false);
        }
        else
        {
            setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
            createLinks();
        }
    }

    /**
     * The address typed in, or null for the link bar.
     */
    String getAddress()
    {
        return address != null ? address.getText() : null;
    }

    /**
     * Moves the focus into the address field; false when this bar has none.
     */
    boolean focusAddress()
    {
        if (address == null) return false;
        address.requestFocus();
        address.selectAll();
        return true;
    }

    void addToBookmark(Bookmark parent, Bookmark bookmark)
    {
        // The whole link bar is rebuilt rather than just the one entry being inserted.
        bookmarkChanged();
    }

    void bookmarkChanged()
    {
        // The navigation bar holds nothing built from bookmarks; keywords are looked up only when
        // Enter is pressed.
        if (type != TYPE_NAVIBAR)
        {
            createLinks();
            // The bar's height may change, so the window lays its rows out again.
            viewer.validate();
            repaint();
        }
    }

    public void update(Graphics g)
    {
        // Skips clearing before painting, since paint fills the whole area itself.
        paint(g);
    }

    public void paint(Graphics g)
    {
        Dimension size = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);
        // A one-pixel darker line on the bottom row; for a height of 30 it is drawn at y = 29.
        g.setColor(ColorConverter.getDarker(getBackground()));
        g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
        // Comes last so the children are drawn over the filled background.
        super.paint(g);
    }

    public void focusGained(ContextFocusEvent e)
    {
        context = e.getContext();
        // The event's loading flag decides whether stop is enabled.
        updateButtons(e.isLoading());
    }

    public void focusLost(ContextFocusEvent e)
    {
        // A focusLost for the old tab that arrives after the new tab's focusGained leaves the new
        // context in place.
        if (context == e.getContext()) context = null;
    }

    public void historyChanged(ContextHistoryEvent e)
    {
        // Whether the context can stop stands in for the loading flag here.
        if (context == e.getContext()) updateButtons(context.canStop());
    }

    public void addressChanged(ContextInformationEvent e)
    {
        // Null data clears the field; any other data is taken to be a String.
        if (address != null && context == e.getContext()) address.setText(e.getData() != null ? (String)e.getData() : "");
    }

    public void titleChanged(ContextInformationEvent e)
    {
    }

    public void statusChanged(ContextInformationEvent e)
    {
    }

    public void requestAccepted(ContextRequestEvent e)
    {
        // The context marks itself loading only after sending this event, so the id tells.
        if (context == e.getContext()) updateButtons(true);
    }

    public void requestDone(ContextRequestEvent e)
    {
        if (context == e.getContext()) updateButtons(false);
    }

    private void updateButtons(boolean loading)
    {
        // The link bar has no buttons.
        if (back == null) return;
        ViewerContext c = context;
        // Home is never disabled; each of the others is off whenever no context is focused.
        back.setEnabled(c != null && c.canBack());
        forward.setEnabled(c != null && c.canForward());
        reload.setEnabled(c != null && c.canReload());
        // Unlike the other buttons, stop follows the flag passed in rather than asking the
        // context.
        stop.setEnabled(c != null && loading);
    }

    private Button addButton(Container parent, String command)
    {
        // The label comes from the resources under "toolbar." plus the command, while the action
        // command stays the plain command that the listener compares against.
        Button button = new Button(Resource.getMessage(RESOURCE, "toolbar." + command, null));
        button.setActionCommand(command);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String command = e.getActionCommand();
                if (command.equals("back")) viewer.moveHistory(HawkViewer.CURRENT_TAB, -1); else
                if (command.equals("forward")) viewer.moveHistory(HawkViewer.CURRENT_TAB, 1); else
                if (command.equals("reload")) viewer.reload(HawkViewer.CURRENT_TAB, (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0); else
                if (command.equals("stop")) viewer.stop(HawkViewer.CURRENT_TAB); else
                if (command.equals("home")) viewer.moveHome(HawkViewer.CURRENT_TAB);
            }
        });
        parent.add(button);
        return button;
    }

    /**
     * Rebuilds the link bar from the personal toolbar folder; without one the bar stays empty.
     */
    private void createLinks()
    {
        // Drops the previous buttons, so the bar is also left empty when the folder is missing.
        removeAll();
        Bookmark folder = viewer.getOption().getBookmarkManager().getPersonalToolbarFolder();
        if (folder == null) return;
        Vector bookmarks = folder.getBookmarks();
        for (int i = 0; i < bookmarks.size(); i++)
        {
            final Bookmark bookmark = (Bookmark)bookmarks.elementAt(i);
            // Separators get no button.
            if (bookmark.getType() == 3) continue;
            // A folder's label gets a down triangle, for example "News" becomes "News ▼".
            final Button button = new Button(bookmark.getText() + (bookmark.getType() == 1 ? " \u25bc" : ""));
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The type is read at click time, from the same Bookmark object captured when
                    // the button was made.
                    if (bookmark.getType() != 1)
                    {
                        viewer.open(HawkViewer.CURRENT_TAB, bookmark.getURLText());
                        return;
                    }
                    // The folder's menu is built when shown, so it always holds the current tree.
                    if (popup != null) popup.getParent().remove(popup);
                    popup = new PopupMenu();
                    viewer.createBookmarkMenu(popup, bookmark.getBookmarks());
                    button.add(popup);
                    // Shown at the button's left edge, just below it (y is the button's height).
                    popup.show(button, 0, button.getSize().height);
                }
            });
            add(button);
        }
    }
}
