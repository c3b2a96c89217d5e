/*
 * Builds a resizable AWT window that lists the browsing history newest first, shows the details of
 * the selected entry and offers open, copy, bookmark and delete actions from a popup menu, Enter
 * or a double click. The constructor takes one snapshot of the histories from the HistoryManager
 * into an array whose indexes match the rows of the List, and every later action resolves the
 * selected row through that shared index. Opening and deleting rewrite the array and the List
 * together under one lock so they stay aligned. On close, the window's position and size are
 * written back to the viewer options.
 */
package net.melvorix.kagetaka.history;

import java.awt.Dimension;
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
import net.melvorix.kagetaka.bookmarks.Bookmark;
import net.melvorix.kagetaka.bookmarks.BookmarkManager;
import net.melvorix.kagetaka.option.InvalidValueException;
import net.melvorix.kagetaka.option.Setter;
import net.melvorix.kagetaka.option.ViewerOption;
import net.melvorix.kagetaka.viewer.HawkViewer;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.WindowManager;

public class HistoryEditor extends Frame implements HawkWindow {

	private static final String RESOURCE = "net.melvorix.kagetaka.history.Resource";
	private static final int MARGIN = 3;

	/**
	 * These constants are both slots in menuItems and the keys that MenuActionListner switches on,
	 * so MENU_SIZE must stay one more than the largest of them.
	 */
	private static final int MENU_OPEN = 0;
	private static final int MENU_COPY = 1;
	private static final int MENU_BOOKMARK = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_SIZE = 4;
	
	/**
	 * Serialises the menu and key actions, which read the selected index and then rewrite
	 * histories and the List as one step.
	 */
	private Object lock = new Object();

	ViewerOption option;

	private HistoryManager hm;

	private BookmarkManager bm;
	WindowManager wm;
	
	private List list;
	private Label text;
	private Label url;
	private Label first;
	private Label last;
	private Label count;
	
	/**
	 * Row i of list always shows histories[i]; size counts the live entries, so after deletions
	 * the array's tail holds nulls.
	 */
	private History[] histories;
	private int size;
	
	PopupMenu popupMenu;
	MenuItem[] menuItems;

	HistoryEditor(ViewerOption option) {
		this.option = option;
		hm = option.getHistoryManager();
		bm = option.getBookmarkManager();
		wm = WindowManager.getInstance();

		setTitle(getMessage("title"));
		setResizable(true);
		setForeground(SystemColor.textText);
		setBackground(SystemColor.text);
		setFont(new Font("Dialog", Font.PLAIN, 12));

		Image image = Resource.getImageResource(RESOURCE, "historyeditor.icon", getToolkit());
		if (image != null) {
			setIconImage(image);
		}

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

		setLayout(gbl);

		// The list spans three columns and takes all spare width and height; the detail heading
		// spans the five detail rows beside it.
		LayoutUtils.addGridBag(this, list = new List(10), gbl, 0, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, insets);
		LayoutUtils.addGridBag(this, new Label(getMessage("label.detail")), gbl, 0, 1, 1, 5, 0, 0, GridBagConstraints.NONE, GridBagConstraints.NORTH, insets);

		// The shared insets are changed between calls so that the title and URL rows sit with no
		// gap between them, and the bottom margin is restored only for the final count row.
		insets.bottom = 0;
		LayoutUtils.addGridBag(this, text = new Label(), gbl, 1, 1, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		insets.top = 0;
		LayoutUtils.addGridBag(this, url = new Label(), gbl, 1, 2, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

		LayoutUtils.addGridBag(this, new Label(getMessage("label.first")), gbl, 1, 3, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, first = new Label(), gbl, 2, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

		LayoutUtils.addGridBag(this, new Label(getMessage("label.last")), gbl, 1, 4, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, last = new Label(), gbl, 2, 4, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

		insets.bottom = MARGIN;
		LayoutUtils.addGridBag(this, new Label(getMessage("label.count")), gbl, 1, 5, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, count = new Label(), gbl, 2, 5, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

		// The menu shows Open, a separator, Copy and Bookmark, a separator, then Delete.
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
		// Ctrl+W closes only this window and Ctrl+Q asks the window manager to exit; the same
		// listener is added to the list so the shortcuts work while it has focus.
		addKeyListener(findKeyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				boolean isCtrl = ((e.getModifiers() & InputEvent.CTRL_MASK) != 0);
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
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
			// Settings are saved only after dispose, so closing by Ctrl+W, by the window frame or
			// by closeWindow all persist the geometry. An InvalidValueException is swallowed so
			// closing still completes.
			public void windowClosed(WindowEvent e) {
				wm.removeWindow(HistoryEditor.this);
				Point position = getLocation();

				if (position.x >= 0 || position.y >= 0) {
					Setter setter = option.getSetter();
					try {
						setter.putPropertyPoint("history.window.position", position);
						setter.putPropertyDimension("history.window.size", getSize());
						setter.commit();
					} catch (InvalidValueException ex) {}
				}
			}
		});

		// Fills the detail labels from the entry at the same index; a negative index (nothing
		// selected) leaves them unchanged.
		list.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int index = list.getSelectedIndex();
				if (index < 0) {
					return;
				}

				text.setText(histories[index].getTitle());
				url.setText(histories[index].getURLText());
				first.setText(new Date(histories[index].getFirstVisit()).toString());
				last.setText(new Date(histories[index].getLastVisit()).toString());
				count.setText(String.valueOf(histories[index].getVisitCount()));
			}
		});

		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					openHistory();
					e.consume();
					return;
				}
			}
		});

		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Either the platform popup trigger or a button-3 click opens the menu. The Open
				// item is made bold each time to mark it as the default action.
				if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
					Font font = menuItems[MENU_OPEN].getFont();
					menuItems[MENU_OPEN].setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
					e.consume();
					return;
				}

				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK &&
						e.getClickCount() == 2) {
					openHistory();
					e.consume();
					return;
				}
			}
		});
		list.addKeyListener(findKeyListener);

		doLayout();

		// Without a stored position the window is centred, e.g. a 400x300 window on a 1920x1080
		// screen goes to (760, 390).
		setSize(option.getPropertyDimension("history.window.size"));
		Point position = option.getPropertyPoint("history.window.position");
		if (position != null) {
			setLocation(position);
		} else {
			Dimension size = getSize();
			Dimension desktopSize = getToolkit().getScreenSize();
			setLocation((desktopSize.width - size.width) / 2, (desktopSize.height - size.height) / 2);
		}

		setForeground(SystemColor.controlText);
		setBackground(SystemColor.control);
		// The reverse order puts the most recently visited entry at index 0; later manager changes
		// are not reflected in this snapshot.
		histories = hm.getHistories(true);
		size = histories.length;
		for (int i = 0; i < size; i++) {
			list.add(histories[i].getTitle());
		}

		text.setFont(new Font("Dialog", Font.BOLD, 12));
	}
	
	/**
	 * Values outside the four menu constants return without adding an item, leaving that slot of
	 * menuItems null.
	 */
	private void createMenuItem(int which) {
		String messageKey = null;
		switch (which) {
			case MENU_OPEN:
				messageKey = "menu.open";
				break;
			case MENU_COPY:
				messageKey = "menu.copy";
				break;
			case MENU_BOOKMARK:
				messageKey = "menu.bookmark";
				break;
			case MENU_DELETE:
				messageKey = "menu.delete";
				break;
			default:
				return;
		}

		MenuItem mi = new MenuItem(getMessage(messageKey));
		mi.setEnabled(true);
		mi.addActionListener(new MenuActionListner(which));
		menuItems[which] = mi;
		popupMenu.add(mi);
	}
	
	private String getMessage(String key) {
		if (key == null) {
			return "";
		}
		// Keys are looked up with the "historyeditor." prefix, so "title" reads
		// "historyeditor.title" from the resource bundle.
		return Resource.getMessage(RESOURCE, "historyeditor." + key, null);
	}

	/**
	 * Disposing fires windowClosed, which unregisters the window and stores its geometry.
	 */
	public void closeWindow() {
		dispose();
	}

	/**
	 * This window has no window menu or bookmark view, so these HawkWindow callbacks do nothing.
	 */
	public void addWindowMenu(HawkWindow window){
		//EMPTY
	}
	
	public void removeWindowMenu(int index){
		//EMPTY
	}
	
	public void changeWindowMenu(int index, HawkWindow window){
		//EMPTY
	}
	
	public void addToBookmark(Bookmark parent, Bookmark child){
		//EMPTY
	}
	
	public void bookmarkChanged(){
		//EMPTY
	}
	
	/**
	 * Opens the selected URL in the active viewer and does nothing when there is no selection or
	 * no viewer.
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

			// Move the opened entry to the top
			if (index != 0) {
				History h = histories[index];
				list.remove(index);
				list.addItem(h.getTitle(), 0);
				list.select(0);
				System.arraycopy(histories, 0, histories, 1, index);
				histories[0] = h;
			}
		}
	}

	/**
	 * Copies the URL text of the selected entry; with no selection it does nothing.
	 */
	private void copyHistory() {
		synchronized (lock) {
			int index = list.getSelectedIndex();
			if (index < 0) {
				return;
			}
			copyClipboard(histories[index].getURLText());
		}
	}

	/**
	 * Adds a bookmark made from the selected entry's title and URL under the root bookmark, then
	 * tells the window manager so other windows can show it.
	 */
	private void bookmarkHistory() {
		synchronized (lock) {
			int index = list.getSelectedIndex();
			if (index < 0) {
				return;
			}
			Bookmark parent = bm.getRootBookmark();
			Bookmark bookmark = new Bookmark(histories[index].getTitle(), histories[index].getURLText());
			parent.addBookmark(bookmark);
			wm.addToBookmark(parent, bookmark);
		}
	}
	
	/**
	 * Removes the selected entry from the List, the manager and the array, then clears the detail
	 * labels because no row stays selected.
	 */
	private void deleteHistory() {
		synchronized (lock) {
			int index = list.getSelectedIndex();
			if (index < 0) {
				return;
			}
			// With 5 entries and index 1 deleted, size becomes 4, the three entries at 2 to 4 move
			// down to 1 to 3, and slot 4 is nulled. Deleting the last row skips the copy.
			size--;
			list.remove(index);
			hm.remove(histories[index]);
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

	/**
	 * The selection object is also passed as the clipboard owner.
	 */
	private void copyClipboard(String value) {
		Clipboard clipboard = getToolkit().getSystemClipboard();
		StringSelection data = new StringSelection(value);
		clipboard.setContents(data, data);
	}

	/**
	 * Each menu item gets its own listener, whose fixed index chooses the action.
	 */
	private class MenuActionListner implements ActionListener {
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
				default:
					break;
			}
		}
	}
}
