/*
 * Provides an AWT window for browsing and editing the bookmark tree held by the BookmarkManager,
 * with a search field, a tree, Up/Down buttons and labels showing the selected bookmark. Each tree
 * row is an inner Item that wraps one Bookmark and builds its child Items on first request.
 * Inserts, removals and moves update both the Item child vector and the Bookmark's children, so
 * the two stay in step, and then refresh the tree. Key shortcuts, mouse clicks and the popup menu
 * all lead to the same edit methods, which run under one lock and set the changed flag. On close
 * the window stores its position and size and, only if something changed, notifies the
 * WindowManager and saves the bookmarks.
 */
package net.melvorix.kagetaka.bookmarks;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.TextField;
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
import java.util.Stack;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.InputBox;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.Tree;
import net.melvorix.kagetaka.awt.TreeItem;
import net.melvorix.kagetaka.option.InvalidValueException;
import net.melvorix.kagetaka.option.Setter;
import net.melvorix.kagetaka.option.ViewerOption;
import net.melvorix.kagetaka.theme.Theme;
import net.melvorix.kagetaka.viewer.HawkViewer;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.WindowManager;

/**
 * Implements HawkWindow so the WindowManager can track this frame; the window-menu and bookmark
 * callbacks of that interface are empty here.
 */
public class BookmarkEditor extends Frame implements HawkWindow {
	/**
	 * Bundle used for every message lookup and for the window icon.
	 */
	private static final String RESOURCE = "net.melvorix.kagetaka.bookmarks.Resource";
	/**
	 * Pixel gap applied on all four sides of every grid cell.
	 */
	private static final int MARGIN = 3;

	/**
	 * These values index menuItems and also pick the action in MenuActionListener; MENU_SIZE sizes
	 * the array, so it must stay one past the largest index.
	 */
	private static final int MENU_OPEN = 0;
	private static final int MENU_NEWBOOKMARK = 1;
	private static final int MENU_NEWFOLDER = 2;
	private static final int MENU_NEWSEPARATOR = 3;
	private static final int MENU_CUT = 4;
	private static final int MENU_COPY = 5;
	private static final int MENU_PASTE = 6;
	private static final int MENU_DELETE = 7;
	private static final int MENU_PTF = 8;
	private static final int MENU_PROPERTY = 9;
	private static final int MENU_SIZE = 10;

	/**
	 * Serialises the edit methods against each other; each of them calls tree.refresh only after
	 * leaving the lock.
	 */
	private Object lock = new Object();
	ViewerOption option;
	BookmarkManager bm;
	WindowManager wm;
	TextField search;
	Tree tree;
	private Button up;
	private Button down;
	private Label text;
	private Label url;
	/**
	 * Wraps the manager's root bookmark with a null parent; that null parent is where
	 * searchBookmark stops climbing.
	 */
	private Item root;
	private Vector entries;
	/**
	 * Holds the last cut or copied bookmark; paste inserts a fresh clone each time, so pasting
	 * twice adds two separate copies.
	 */
	Bookmark buffer;
	PopupMenu popupMenu;
	MenuItem[] menuItems;
	/**
	 * Set by every edit that alters the bookmarks; windowClosed saves only when it is true.
	 */
	boolean changed;
	private Image fileImage;
	private Image openfolderImage;
	private Image closefolderImage;

	/**
	 * Builds the grid, popup menu and listeners first, then sizes and places the window, loads
	 * theme icons and finally attaches the root Item to the tree.
	 */
	BookmarkEditor(ViewerOption option) {
		this.option = option;
		bm = option.getBookmarkManager();
		wm = WindowManager.getInstance();

		setTitle(getMessage("title"));
		setResizable(true);
		setForeground(SystemColor.textText);
		setBackground(SystemColor.text);
		setFont(new Font("Dialog", Font.PLAIN, 12));
		Image image = Resource.getImageResource(RESOURCE, "bookmarkeditor.icon", getToolkit());
		if (image != null)
			setIconImage(image);
		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

		setLayout(gbl);
		LayoutUtils.addGridBag(this, new Label(getMessage("label.search")),
			gbl, 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, search = new TextField(),
			gbl, 1, 0, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		// The tree is the only cell that fills in both directions, so it takes up extra space when
		// the window is resized.
		LayoutUtils.addGridBag(this, tree = new Tree(10, 20),
			gbl, 0, 1, 3, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
		LayoutUtils.addGridBag(this, up = new Button(getMessage("label.up")),
			gbl, 0, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, insets);
		LayoutUtils.addGridBag(this, new Label(getMessage("label.detail")),
			gbl, 1, 2, 1, 2, 0, 0, GridBagConstraints.NONE, GridBagConstraints.NORTH, insets);
		LayoutUtils.addGridBag(this, text = new Label(),
			gbl, 2, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, down = new Button(getMessage("label.down")),
			gbl, 0, 3, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, insets);
		LayoutUtils.addGridBag(this, url = new Label(),
			gbl, 2, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

		// Items are appended in call order, with separators between the groups; only the three
		// "new" entries start enabled, and the others are enabled on each right-click to match the
		// selection.
		popupMenu = new PopupMenu(getMessage("menu"));
		menuItems = new MenuItem[MENU_SIZE];
		createMenuItem(MENU_OPEN, false);
		popupMenu.addSeparator();
		createMenuItem(MENU_NEWBOOKMARK, true);
		createMenuItem(MENU_NEWFOLDER, true);
		createMenuItem(MENU_NEWSEPARATOR, true);
		popupMenu.addSeparator();
		createMenuItem(MENU_CUT, false);
		createMenuItem(MENU_COPY, false);
		createMenuItem(MENU_PASTE, false);
		createMenuItem(MENU_DELETE, false);
		popupMenu.addSeparator();
		createMenuItem(MENU_PTF, false);
		popupMenu.addSeparator();
		createMenuItem(MENU_PROPERTY, false);
		add(popupMenu);

		// Shared shortcuts: F3 searches forward, Shift+F3 backward, Ctrl+F focuses the search
		// field, Ctrl+W closes and Ctrl+Q exits through the WindowManager. It is also added to
		// each child component further down, so these keys work whichever component has focus.
		KeyListener findKeyListener;
		addKeyListener(findKeyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				boolean isShift = ((e.getModifiers() & Event.SHIFT_MASK) != 0);
				boolean isCtrl = ((e.getModifiers() & Event.CTRL_MASK) != 0);
				if (e.getKeyCode() == KeyEvent.VK_F3 && !isShift) {
					searchBookmark(false);
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_F3 && isShift) {
					searchBookmark(true);
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_F && isCtrl) {
					search.requestFocus();
				} else if (e.getKeyCode() == KeyEvent.VK_W && isCtrl) {
					closeWindow();
				} else if (e.getKeyCode() == KeyEvent.VK_Q && isCtrl) {
					wm.exit();
				}
			}
		});
		// Registers with the WindowManager when opened and unregisters when closed.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				wm.addWindow(BookmarkEditor.this);
			}

			public void windowClosing(WindowEvent e) {
				closeWindow();
			}

			public void windowClosed(WindowEvent e) {
				wm.removeWindow(BookmarkEditor.this);

				// Position and size are stored together and both are skipped when x and y are both
				// negative, for example (-8, -8).
				Point position = getLocation();
				if (position.x >= 0 || position.y >= 0) {
					Setter setter = option.getSetter();
					try {
						setter.putPropertyPoint("bookmarks.window.position", position);
						setter.putPropertyDimension("bookmarks.window.size", getSize());
						// A rejected value is ignored, and the bookmark save below still runs.
						setter.commit();
					} catch (InvalidValueException ex) {}
				}

				if (!changed)
					return;
				wm.bookmarkChanged();
				bm.save();
			}
		});
		// Enter in the search field runs a forward search; F3 also works here through
		// findKeyListener.
		search.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					searchBookmark(false);
					e.consume();
				}
			}
		});
		// On a new selection, Up is disabled on the first row and Down on the last; with 5 visible
		// rows, index 4 gives 4 + 1 < 5, which is false.
		tree.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int index = tree.getSelectedIndex();
				if (index < 0)
					return;

				up.setEnabled(index != 0);
				down.setEnabled(index + 1 < tree.getViewItemCount());

				Item item = (Item)tree.getSelectedTreeItem();
				if (item == null)
					return;
				// Only bookmarks (type 2) fill the detail labels; folders and separators clear
				// them.
				if (item.type == 2) {
					text.setText(item.bookmark.getText());
					url.setText(item.bookmark.getURLText());
				} else {
					text.setText("");
					url.setText("");
				}
			}
		});
		// Alt+Enter is tested first so it shows properties instead of opening. Ctrl keys other
		// than X, C, V and D fall through to the plain switch, so Ctrl+Enter still opens and
		// Ctrl+Delete still deletes.
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				boolean isAlt = ((e.getModifiers() & Event.ALT_MASK) != 0);
				if (e.getKeyCode() == KeyEvent.VK_ENTER && isAlt) {
					showProperty();
					e.consume();
					return;
				}
				if ((e.getModifiers() & Event.CTRL_MASK) != 0) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_X:
							cutBookmark();
							e.consume();
							return;
						case KeyEvent.VK_C:
							copyBookmark();
							e.consume();
							return;
						case KeyEvent.VK_V:
							pasteBookmark();
							e.consume();
							return;
						case KeyEvent.VK_D:
							deleteBookmark();
							e.consume();
							return;
					}
				}
				switch (e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						openBookmark();
						e.consume();
						break;
					case KeyEvent.VK_DELETE:
						deleteBookmark();
						e.consume();
						break;
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicks that are neither a popup trigger nor a right-button click only act on a
				// left double-click; everything else falls through to show the popup.
				if (!e.isPopupTrigger() && (e.getModifiers() & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK) {
					if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
						&& e.getClickCount() == 2) {
						openBookmark();
						e.consume();
					}
					return;
				}

				// With nothing selected, the selection-dependent items keep whatever state they
				// had from the previous popup.
				Item item = (Item)tree.getSelectedTreeItem();
				if (item != null) {
					menuItems[MENU_OPEN].setEnabled(item.type == 2);
					menuItems[MENU_CUT].setEnabled(true);
					menuItems[MENU_COPY].setEnabled(true);
					menuItems[MENU_DELETE].setEnabled(true);
					// Offered only for folders that are not already the personal toolbar folder.
					menuItems[MENU_PTF].setEnabled(!item.bookmark.getPersonalToolbarFolder() && item.type == 1);
					menuItems[MENU_PROPERTY].setEnabled(item.type != 3);
				}
				menuItems[MENU_PASTE].setEnabled(buffer != null);

				// Open is shown in bold as the default action; the bold font is derived from the
				// item's current font each time.
				Font defaultFont = menuItems[MENU_OPEN].getFont();
				menuItems[MENU_OPEN].setFont(new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize()));

				popupMenu.show(e.getComponent(), e.getX(), e.getY());
				e.consume();
			}
		});
		// Acts only when the left button is both pressed and released inside the enabled button;
		// pressed is cleared on every release, so a press that ends outside does nothing.
		up.addMouseListener(new MouseAdapter() {
			private boolean pressed;
			public void mousePressed(MouseEvent e) {
				if (checkInnerComponent(e))
					pressed = true;
			}

			public void mouseReleased(MouseEvent e) {
				if (pressed && checkInnerComponent(e))
					moveUp();
				pressed = false;
			}
		});
		// Space typed while the button has focus moves the selection up as well.
		up.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == ' ')
					moveUp();
			}
		});
		down.addMouseListener(new MouseAdapter() {
			private boolean pressed;
			public void mousePressed(MouseEvent e) {
				if (checkInnerComponent(e))
					pressed = true;
			}

			public void mouseReleased(MouseEvent e) {
				if (pressed && checkInnerComponent(e))
					moveDown();
				pressed = false;
			}
		});
		down.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == ' ')
					moveDown();
			}
		});
		search.addKeyListener(findKeyListener);
		tree.addKeyListener(findKeyListener);
		up.addKeyListener(findKeyListener);
		down.addKeyListener(findKeyListener);

		doLayout();

		// With no stored position, the window is centred; a 400x300 window on a 1280x1024 screen
		// lands at (440, 362).
		setSize(option.getPropertyDimension("bookmarks.window.size"));

		Point position = option.getPropertyPoint("bookmarks.window.position");
		if (position != null) {
			setLocation(position);
		} else {
			Dimension size = getSize();
			Dimension desktopSize = getToolkit().getScreenSize(); 
			setLocation((desktopSize.width - size.width) / 2,
			 (desktopSize.height - size.height) / 2);
		}

		// Theme icons loaded here are returned by Item.getTreeIcon.
		Theme theme = option.getThemeManager().getTheme();
		fileImage = theme.getImage("bookmark.file", getToolkit());
		openfolderImage = theme.getImage("bookmark.openfolder", getToolkit());
		closefolderImage = theme.getImage("bookmark.closefolder", getToolkit());

		setForeground(SystemColor.controlText);
		setBackground(SystemColor.control);

		// The tree asks the root Item for its children, which are then built lazily.
		tree.setRootTreeItem(root = new Item(null, bm.getRootBookmark()));
		tree.setBackground(SystemColor.window);

		text.setFont(new Font("Dialog", Font.BOLD, 12));

		// Both buttons stay disabled until the item listener sees a selection.
		up.setEnabled(false);
		down.setEnabled(false);
	}

	/**
	 * Maps the index to its message key, binds a MenuActionListener to that index, stores the item
	 * in menuItems and appends it to the popup; an unknown index adds nothing.
	 */
	private void createMenuItem(int index, boolean enable) {
		String menuKey = null;
		switch (index) {
			case MENU_OPEN:
				menuKey = "menu.open";
				break;
			case MENU_NEWBOOKMARK:
				menuKey = "menu.newbookmark";
				break;
			case MENU_NEWFOLDER:
				menuKey = "menu.newfolder";
				break;
			case MENU_NEWSEPARATOR:
				menuKey = "menu.newseparator";
				break;
			case MENU_CUT:
				menuKey = "menu.cut";
				break;
			case MENU_COPY:
				menuKey = "menu.copy";
				break;
			case MENU_PASTE:
				menuKey = "menu.paste";
				break;
			case MENU_DELETE:
				menuKey = "menu.delete";
				break;
			case MENU_PTF:
				menuKey = "menu.ptf";
				break;
			case MENU_PROPERTY:
				menuKey = "menu.property";
				break;
			default:
				return;
		}
		MenuItem mi = new MenuItem(getMessage(menuKey));
		mi.setEnabled(enable);
		mi.addActionListener(new MenuActionListener(index));
		menuItems[index] = mi;
		popupMenu.add(mi);
	}

	/**
	 * A null key yields an empty string; any other key is looked up as "bookmarkeditor." followed
	 * by the key.
	 */
	private String getMessage(String key) {
		if (key == null)
			return ("");
		return Resource.getMessage(RESOURCE,
			new StringBuffer().append("bookmarkeditor.").append(key).toString(), null);
	}

	/**
	 * Disposing fires windowClosed, which stores the window geometry and saves changed bookmarks.
	 */
	public void closeWindow() {
		dispose();
	}

	public void addWindowMenu(HawkWindow window) {}

	public void removeWindowMenu(int index) {}

	public void changeWindowMenu(int index, HawkWindow window) {}

	public void addToBookmark(Bookmark parent, Bookmark bookmark) {}

	public void bookmarkChanged() {}

	/**
	 * Paints without clearing first, and paint draws only the child components.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		paintComponents(g);
	}

	/**
	 * Lowercases the query and matches it as a substring of lowercased titles and URLs. The search
	 * does not wrap: once the root level is exhausted it returns, leaving the selection unchanged.
	 */
	final void searchBookmark(boolean reverse) {
		String search = this.search.getText();
		if (search == null || search.length() == 0)
			return;
		search = search.toLowerCase();
		Stack stack = new Stack();
	
		// -2 marks no starting position: searchSub then covers every child, and the current item's
		// own text is skipped on a forward search.
		int pos = -2;
		Item item = (Item)tree.getSelectedTreeItem();
		if (item == null)
			item = root;
		else if (item.type != 1 || reverse) {
			pos = item.getNumber();
			item = item.parent;
		}

		// search the current level, then climb up towards the root
		while (true) {
			if (item.search(search, stack, reverse, pos)) {
				// The stack already holds child indices from the match upward; this adds the
				// indices of the level's own ancestors. Popping yields the path from the top: a
				// match at root child 2, then its child 0, pushes 0 then 2 and selects {2, 0}.
				for (; item.parent != null; item = item.parent)
					stack.push(new Integer(item.getNumber()));
				int[] indices = new int[stack.size()];
	
				int i = 0;
				while (!stack.empty())
					indices[i++] = ((Integer)stack.pop()).intValue();
				tree.selectTreeItem(indices);
				return;
			}

			if (item.parent == null)
				return;
			pos = item.getNumber();
			item = item.parent;
		}
	}

	/**
	 * Only bookmarks (type 2) are opened, and only when there is an active viewer.
	 */
	final void openBookmark() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null || item.type != 2)
				return;

			HawkViewer viewer = wm.getActiveViewer();
			if (viewer == null)
				return;
			viewer.open(item.bookmark.getURL());
		}
	}

	/**
	 * A null result from the dialog adds nothing.
	 */
	private void createBookmark() {
		synchronized (lock) {
			Bookmark bookmark = Detail.show(this, bm, null);
			if (bookmark != null)
				addBookmark(bookmark);
		}
		tree.refresh();
	}

	/**
	 * Only a null result stops creation, so an empty name still makes a folder; that early return
	 * also skips the refresh.
	 */
	private void createFolder() {
		synchronized (lock) {
			String name = InputBox.show(this,
				getMessage("newfolder.message"), getMessage("newfolder.title"), "");
			if (name == null)
				return;
			addBookmark(new Bookmark(name));
		}
		tree.refresh();
	}

	/**
	 * The no-argument Bookmark is added as a separator at the selection.
	 */
	private void createSeparator() {
		synchronized (lock) {
			addBookmark(new Bookmark());
		}
		tree.refresh();
	}

	/**
	 * The buffer takes the removed bookmark itself rather than a clone; paste clones it later. For
	 * a bookmark its URL text also goes to the system clipboard.
	 */
	final void cutBookmark() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null)
				return;
			item.removeFromParent();
			changed = true;

			buffer = item.bookmark;
			if (buffer.getType() == 2)
				copyClipboard(buffer.getURLText());
		}
		tree.refresh();
	}

	/**
	 * Copy does not set changed, since nothing in the tree is altered.
	 */
	final void copyBookmark() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null)
				return;
			buffer = (Bookmark)item.bookmark.clone();
			if (buffer.getType() == 2)
				copyClipboard(buffer.getURLText());
		}
	}

	final void pasteBookmark() {
		synchronized (lock) {
			if (buffer == null)
				return;
			addBookmark((Bookmark)buffer.clone());
		}
		tree.refresh();
	}

	/**
	 * Removes the selection from both the Item tree and the bookmark model; the buffer is left as
	 * it was.
	 */
	final void deleteBookmark() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null)
				return;
			item.removeFromParent();
			changed = true;
		}
		tree.refresh();
	}

	/**
	 * The method itself does not check the type; the popup enables it only for folders. The tree
	 * is not refreshed afterwards.
	 */
	private void changePtf() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null)
				return;
			bm.setPersonalToolbarFolder(item.bookmark);
			changed = true;
		}
	}

	/**
	 * Folders are renamed through an input box, and bookmarks are edited through the Detail dialog
	 * on the item's own Bookmark, after which the labels are reloaded from it. Separators and
	 * cancelled dialogs return without setting changed.
	 */
	final void showProperty() {
		synchronized (lock) {
			Item item = (Item)tree.getSelectedTreeItem();
			if (item == null)
				return;

			switch (item.type) {
				case 1:
					String name = InputBox.show(this,
						getMessage("editfolder.message"), getMessage("editfolder.title"),
						item.bookmark.getText());
					if (name == null)
						return;
					item.bookmark.setText(name);
					break;
				case 2:
					Bookmark bookmark = Detail.show(this, bm, item.bookmark);
					if (bookmark == null)
						return;
					text.setText(item.bookmark.getText());
					url.setText(item.bookmark.getURLText());
					break;
				default:
					return;
			}
			changed = true;
		}
		tree.refresh();
	}

	final void moveUp() {
		synchronized (lock) {
			int index = tree.getSelectedIndex();
			// Row 0 has nothing above it, so no move is possible.
			if (index < 1)
				return;

			Item item1 = (Item)tree.getTreeItem(index);
			Item item2 = (Item)tree.getTreeItem(index - 1);
			int level1 = tree.getTreeItemLevel(index);
			int level2 = tree.getTreeItemLevel(index - 1);
			int state2 = tree.getTreeItemState(index - 1);

			// Button states are set from the old row before the move.
			up.setEnabled((index > 1));
			down.setEnabled(true);

			// item1 is removed first so the indices that addAfter and addBefore read from item2's
			// parent already exclude it.
			item1.removeFromParent();
			// A deeper row above lies inside an open folder above, so item1 joins item2's parent
			// right after it. With equal or shallower depth, addBefore swaps item1 with a sibling
			// or, when item2 is its parent, moves it out in front of that folder.
			if (level1 < level2)
				item2.addAfter(item1);
			else if (state2 == Tree.ITEM_FOLDER_NONE) {
				item2.addLastChild(item1);
				tree.openTreeItem(index - 1);
			} else
				item2.addBefore(item1);
			changed = true;
		}
		tree.refresh();
	}

	final void moveDown() {
		synchronized (lock) {
			int index = tree.getSelectedIndex();
			// When index is the last row, getTreeItem(index + 1) gives null, which the code below
			// handles.
			if (index < 0 || index >= tree.getViewItemCount())
				return;

			Item item1 = (Item)tree.getTreeItem(index);
			Item item2 = (Item)tree.getTreeItem(index + 1);
			int level1 = tree.getTreeItemLevel(index);
			int level2 = tree.getTreeItemLevel(index + 1);
			int state2 = tree.getTreeItemState(index + 1);

			up.setEnabled(true);
			down.setEnabled(item2 != null);

			// The last row at the top level cannot go further down.
			if (item2 == null && level1 == 1)
				return;

			// A deeper next row is the first child of this open folder, so the folder moves past
			// its next sibling, or out after its parent when it is the last child.
			Item parent1 = item1.parent;
			Item next = null;
			if (item2 != null && level2 > level1) {
				Vector siblings = parent1.getTreeItems();
				int number = item1.getNumber();
				if (number + 1 < siblings.size())
					next = (Item)siblings.elementAt(number + 1);
				else if (parent1 == root)
					return;
			}

			item1.removeFromParent();
			if (item2 == null)
				root.addLastChild(item1);
			else if (level2 > level1) {
				if (next != null)
					next.addAfter(item1);
				else
					parent1.addAfter(item1);
			} else if (level1 > level2)
				item2.addBefore(item1);
			else if (state2 == Tree.ITEM_FOLDER_NONE) {
				item2.addTopChild(item1);
				tree.openTreeItem(index + 1);
			} else if (state2 == Tree.ITEM_FOLDER_OPEN)
				item2.addTopChild(item1);
			else
				item2.addAfter(item1);
			changed = true;
		}
		tree.refresh();
	}

	/**
	 * Sets changed even when nothing is selected, in which case the new item goes to the end of
	 * the top level.
	 */
	private void addBookmark(Bookmark bookmark) {
		Item item1 = new Item(null, bookmark);
		int index = tree.getSelectedIndex();
		if (index < 0)
			root.addLastChild(item1);
		else {
			Item item2 = (Item)tree.getTreeItem(index);
			// An open folder takes the new item inside. Other rows add it just before them in the
			// same parent.
			switch (tree.getTreeItemState(index)) {
				case Tree.ITEM_FOLDER_OPEN:
					item2.addLastChild(item1);
					break;
				case Tree.ITEM_FOLDER_CLOSE:
				case Tree.ITEM_FOLDER_NONE:
				case Tree.ITEM_NORMAL:
					item2.addBefore(item1);
					break;
			}
		}
		changed = true;
	}

	/**
	 * Keeps the bookmark order, so each Item's index matches its Bookmark's position among its
	 * parent's children.
	 */
	private Vector createItems(Item parent, Vector bookmarks) {
		Vector v = new Vector();
		for (int i = 0; i < bookmarks.size(); i++) {
			Bookmark b = (Bookmark)bookmarks.elementAt(i);
			v.addElement(new Item(parent, b));
		}
		return v;
	}

	private void copyClipboard(String value) {
		Clipboard clipboard = getToolkit().getSystemClipboard();
		StringSelection data = new StringSelection(value);
		// The StringSelection is passed as both the contents and the clipboard owner.
		clipboard.setContents(data, data);
	}

	/**
	 * Returns true only for an enabled component, a left-button event and a point inside its
	 * bounds; for a width of 80, x = 80 fails.
	 */
	final boolean checkInnerComponent(MouseEvent e) {
		Component c = (Component)e.getSource();
		if (!c.isEnabled())
			return false;
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return false;
		int x = e.getX();
		int y = e.getY();
		Dimension size = c.getSize();
		// Bounds run from 0 to one less than the width or height.
		return (0 <= x && x < size.width) && (0 <= y && y < size.height);
	}

	/**
	 * Adapts one Bookmark to the Tree; its child Items are created once on first request and
	 * cached in items. The type is read once in the constructor.
	 */
	class Item implements TreeItem {
		// bookmark type: 1 = folder, 2 = bookmark, 3 = separator
		int type;
		private Item parent;
		Bookmark bookmark;
		private Vector items;

		private Item(Item parent, Bookmark bookmark) {
			this.parent = parent;
			this.type = bookmark.getType();
			this.bookmark = bookmark;
		}

		/**
		 * Non-folders share the file icon; folders switch icons with their open state.
		 */
		public Image getTreeIcon(boolean opened) {
			if (type != 1)
				return fileImage;
			return opened ? openfolderImage : closefolderImage;
		}

		/**
		 * Separators return no label.
		 */
		public String getTreeLabel() {
			if (type == 3)
				return null;
			return bookmark.getText();
		}

		/**
		 * Non-folders have no children and return null, which also makes insertTreeItem a no-op on
		 * them.
		 */
		public Vector getTreeItems() {
			if (type != 1)
				return null;
			if (items != null)
				return items;
			return items = createItems(this, bookmark.getBookmarks());
		}

		/**
		 * Both neighbour inserts go through the parent, so they need a non-null parent and cannot
		 * be used on root.
		 */
		private void addAfter(Item item) {
			parent.insertTreeItem(item, getNumber() + 1);
		}

		private void addBefore(Item item) {
			parent.insertTreeItem(item, getNumber());
		}

		private void addTopChild(Item item) {
			insertTreeItem(item, 0);
		}

		/**
		 * -1 means append, both here and in the bookmark model.
		 */
		private void addLastChild(Item item) {
			insertTreeItem(item, -1);
		}

		private void insertTreeItem(Item item, int index) {
			// Children must be loaded before the bookmark is added: loading afterwards would
			// already include the new bookmark and the element added below would appear twice.
			Vector v = getTreeItems();
			if (v == null)
				return;
			if (index < 0)
				v.addElement(item);
			else
				v.insertElementAt(item, index);
			item.parent = this;
			// The same index, including -1, is passed on to the model so its order matches the
			// Item order.
			bookmark.addBookmark(item.bookmark, index);
		}

		/**
		 * Requires a parent, so the root cannot be removed. The cached list is changed only if it
		 * was already built; otherwise it is rebuilt from the bookmark later. Afterwards getNumber
		 * cannot be used until the item is inserted again.
		 */
		private void removeFromParent() {
			parent.bookmark.removeBookmark(bookmark);
			if (parent.items != null)
				parent.items.removeElement(this);
			parent = null;
		}

		/**
		 * Returns -1 when this item is no longer in its parent's list.
		 */
		private int getNumber() {
			return parent.getTreeItems().indexOf(this);
		}

		/**
		 * A forward search checks the item before its children, and a reverse search checks the
		 * children (last first) before the item, so the backward order is the exact reverse of the
		 * forward one.
		 */
		private boolean search(String search, Stack stack, boolean reverse, int pos) {
			if (reverse && type == 1 && searchSub(search, stack, reverse, pos))
				return true;

			// the item itself is only checked when searching backwards or when entered from above
			if (reverse || pos == -1) {
				if (type == 2 && bookmark.getURLText() != null &&
					bookmark.getURLText().toLowerCase().indexOf(search) != -1)
					return true;
				if ((type == 1 || type == 2) && bookmark.getText() != null &&
					bookmark.getText().toLowerCase().indexOf(search) != -1)
					return true;
			}

			if (!reverse && type == 1 && searchSub(search, stack, reverse, pos))
				return true;
			return false;
		}

		/**
		 * Scans the children after pos forward, or before pos in reverse; with 5 children and pos
		 * 2 that is 3, 4 forward or 1, 0 backward, and a negative pos covers all of them. Each
		 * child is searched with pos -1, and on a match its index is pushed.
		 */
		private boolean searchSub(String search, Stack stack, boolean reverse, int pos) {
			Vector v = getTreeItems();
			if (v == null)
				return false;
			int start = pos >= 0 ? pos + 1 : 0;
			int end = v.size();
			int step = 1;
			if (reverse) {
				start = pos >= 0 ? pos - 1 : v.size() - 1;
				end = -1;
				step = -1;
			}
			for (int i = start; reverse ? i > end : i < end; i += step)
				if (((Item)v.elementAt(i)).search(search, stack, reverse, -1)) {
					stack.push(new Integer(i));
					return true;
				}
			return false;
		}

	}

	/**
	 * Holds a bookmark together with the bookmark that contains it; its private constructor limits
	 * creation to BookmarkEditor code.
	 */
	public class Entry {
		public Bookmark parent;
		public Bookmark bookmark;

		private Entry(Bookmark parent, Bookmark bookmark) {
			this.parent = parent;
			this.bookmark = bookmark;
		}
	}

	/**
	 * Each menu item gets its own instance fixed to its index; an index with no case does nothing.
	 */
	private class MenuActionListener implements ActionListener {
		private int index = 0;

		private MenuActionListener(int i) {
			index = i;
		}

		public void actionPerformed(ActionEvent e) {
			switch (index) {
				case MENU_OPEN:
					openBookmark();
					break;
				case MENU_NEWBOOKMARK:
					createBookmark();
					break;
				case MENU_NEWFOLDER:
					createFolder();
					break;
				case MENU_NEWSEPARATOR:
					createSeparator();
					break;
				case MENU_CUT:
					cutBookmark();
					break;
				case MENU_COPY:
					copyBookmark();
					break;
				case MENU_PASTE:
					pasteBookmark();
					break;
				case MENU_DELETE:
					deleteBookmark();
					break;
				case MENU_PTF:
					changePtf();
					break;
				case MENU_PROPERTY:
					showProperty();
					break;
			}
		}
	}
}
