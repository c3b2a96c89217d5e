/*
 * Edits the bookmark tree held by the viewer option's BookmarkManager in an AWT frame. Each
 * Bookmark is wrapped in an Item that the Tree component displays, and each structural edit
 * updates the Item list and the underlying bookmark together before refreshing the tree. Actions
 * come from window-wide shortcuts, tree keys, a right-click popup dispatched by
 * MenuActionListener, and the Up and Down buttons; edits run under one private lock and set the
 * changed flag. Search climbs from the selection through its ancestors, matching titles and URLs
 * regardless of case, and selects the hit by its index path. On close the window stores its
 * geometry and, if anything changed, notifies the window manager and saves the bookmarks.
 */
package net.melvorix.kagetaka.viewer.bookmark;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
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
import net.melvorix.kagetaka.awt.image.OffscreenBuffer;
import net.melvorix.kagetaka.viewer.HawkViewer;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.WindowManager;
import net.melvorix.kagetaka.viewer.option.InvalidValueException;
import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class BookmarkEditor extends Frame implements HawkWindow
{
	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.bookmark.Resources";

	private static final int MARGIN = 3;

	/**
	 * Menu ids double as indexes into menuItems and as the switch keys in createMenuItem and
	 * MenuActionListener; MENU_SIZE must stay one above the largest id.
	 */
	private static final int MENU_OPEN			= 0;
	private static final int MENU_NEWBOOKMARK	= 1;
	private static final int MENU_NEWFOLDER		= 2;
	private static final int MENU_NEWSEPARATOR	= 3;
	private static final int MENU_CUT			= 4;
	private static final int MENU_COPY			= 5;
	private static final int MENU_PASTE			= 6;
	private static final int MENU_DELETE		= 7;
	private static final int MENU_PTF			= 8;
	private static final int MENU_PROPERTY		= 9;

	private static final int MENU_SIZE = 10;


	/**
	 * Private monitor held by each edit action while it changes Items and bookmarks; tree.refresh
	 * is called after it is released.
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
	 * Item for the manager's root bookmark, built at the end of the constructor; new items go
	 * under it when nothing is selected, and searches climb no higher.
	 */
	private Item root;
	/**
	 * Last cut or copied bookmark; paste inserts a clone of it, so it can be pasted repeatedly and
	 * itself stays out of the tree.
	 */
	Bookmark buffer;

	PopupMenu popupMenu;
	MenuItem[] menuItems;

	/**
	 * Set by the actions that alter the tree or bookmarks; windowClosed reads it to decide whether
	 * to notify the window manager and save.
	 */
	boolean changed;

	private Image fileImage;
	private Image openfolderImage;
	private Image closefolderImage;

	private OffscreenBuffer offscreenBuffer;


	/**
	 * Lays out a three-column grid: the search row on top, the tree across all columns taking all
	 * spare space, then Up and Down on the left with the selected bookmark's title and URL on the
	 * right. Then builds the menu, wires the listeners and restores or centres the window.
	 */
	BookmarkEditor(final ViewerOption option)
	{
		this.option = option;
		this.bm = option.getBookmarkManager();
		this.wm = WindowManager.getInstance();
		this.setTitle(getMessage("title"));
		this.setResizable(true);

		this.setForeground(SystemColor.textText);
		this.setBackground(SystemColor.text);
		this.offscreenBuffer = new OffscreenBuffer(this);

		Image image = Resource.getImageResource(RESOURCE, "bookmarkeditor.icon", getToolkit());
		if(image != null)
			this.setIconImage(image);

		final GridBagLayout gbl = new GridBagLayout();
		final Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

		this.setLayout(gbl);

		LayoutUtils.addGridBag(this, new Label(getMessage("label.search")), gbl,
													0, 0, 1, 1, 0, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, this.search = new TextField(), gbl,
													1, 0, 2, 1, 1, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, this.tree = new Tree(10, 20), gbl,
													0, 1, 3, 1, 1, 1,
													GridBagConstraints.BOTH,
													GridBagConstraints.CENTER, insets);
		LayoutUtils.addGridBag(this, this.up = new Button(getMessage("label.up")), gbl,
													0, 2, 1, 1, 0, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.NORTHWEST, insets);
		LayoutUtils.addGridBag(this, new Label(getMessage("label.detail")), gbl,
													1, 2, 1, 2, 0, 0,
													GridBagConstraints.NONE,
													GridBagConstraints.NORTH, insets);
		LayoutUtils.addGridBag(this, this.text = new Label(), gbl,
													2, 2, 1, 1, 1, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(this, this.down = new Button(getMessage("label.down")), gbl,
													0, 3, 1, 1, 0, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.NORTHWEST, insets);
		LayoutUtils.addGridBag(this, this.url = new Label(), gbl,
													2, 3, 1, 1, 1, 0,
													GridBagConstraints.HORIZONTAL,
													GridBagConstraints.WEST, insets);

		// Only the three "new" entries start enabled; the others are enabled per selection each
		// time the popup is shown. Separators fall between calls, so the call order sets the menu
		// layout.
		this.popupMenu = new PopupMenu(getMessage("menu"));
		this.menuItems = new MenuItem[MENU_SIZE];
		createMenuItem(MENU_OPEN, false);
		this.popupMenu.addSeparator();
		createMenuItem(MENU_NEWBOOKMARK, true);
		createMenuItem(MENU_NEWFOLDER, true);
		createMenuItem(MENU_NEWSEPARATOR, true);
		this.popupMenu.addSeparator();
		createMenuItem(MENU_CUT, false);
		createMenuItem(MENU_COPY, false);
		createMenuItem(MENU_PASTE, false);
		createMenuItem(MENU_DELETE, false);
		this.popupMenu.addSeparator();
		createMenuItem(MENU_PTF, false);
		this.popupMenu.addSeparator();
		createMenuItem(MENU_PROPERTY, false);
		this.add(popupMenu);

		KeyListener findKeyListener;
		// Window-wide shortcuts: F3 searches forward, Shift+F3 backward, Ctrl+F focuses the search
		// field, Ctrl+W closes and Ctrl+Q exits through the window manager. It is also attached to
		// each child component below, since key events reach the focused component.
		this.addKeyListener(findKeyListener = new KeyAdapter()
		{
			public void keyPressed(final KeyEvent e)
			{
				final boolean isShift = (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0;
				final boolean isCtrl = (e.getModifiers() & KeyEvent.CTRL_MASK) != 0;
				if(e.getKeyCode() == KeyEvent.VK_F3 && !isShift)
				{
					searchBookmark(false);
					e.consume();
				}
				else if(e.getKeyCode() == KeyEvent.VK_F3 && isShift)
				{
					searchBookmark(true);
					e.consume();
				}
				else if(e.getKeyCode() == KeyEvent.VK_F && isCtrl)
					search.requestFocus();
				else if(e.getKeyCode() == KeyEvent.VK_W && isCtrl)
					closeWindow();
				else if(e.getKeyCode() == KeyEvent.VK_Q && isCtrl)
					wm.exit();
			}
		});

		this.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(final WindowEvent e)
			{
				wm.addWindow(BookmarkEditor.this);
			}

			public void windowClosing(final WindowEvent e)
			{
				closeWindow();
			}

			// dispose in closeWindow leads here, so closing by Ctrl+W or by the window frame both
			// store state.
			public void windowClosed(final WindowEvent e)
			{
				wm.removeWindow(BookmarkEditor.this);

				final Point position = getLocation();
				// Geometry is stored only when at least one coordinate is not negative; an
				// InvalidValueException from either put skips the commit and is ignored, and
				// saving continues.
				if(position.x >= 0 || position.y >= 0)
				{
					Setter setter = option.getSetter();
					try
					{
						setter.putPropertyPoint("bookmarks.window.position", position);
						setter.putPropertyDimension("bookmarks.window.size", getSize());
						setter.commit();
					}
					catch(InvalidValueException ex)
					{
					}
				}

				// Bookmarks are saved and other windows told only if an edit set changed.
				if(!changed)
					return;
				wm.bookmarkChanged();
				bm.save();
			}
		});

		this.search.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(final KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					searchBookmark(false);
					e.consume();
				}
			}
		});

		this.tree.addItemListener(new ItemListener()
		{
			public void itemStateChanged(final ItemEvent e)
			{
				final int index = tree.getSelectedIndex();
				if(index < 0)
					return;

				// Up is disabled on the first row and Down on the last visible row; with five
				// rows, index 4 gives 4 + 1 < 5, which is false.
				up.setEnabled(index != 0);
				down.setEnabled(index + 1 < tree.getViewItemCount());

				final Item item = (Item)tree.getSelectedTreeItem();
				if(item == null)
					return;
				// type 2: bookmark
				if(item.type == 2)
				{
					text.setText(item.bookmark.getText());
					url.setText(item.bookmark.getURLText());
				}
				else
				{
					text.setText("");
					url.setText("");
				}
			}
		});

		this.tree.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(final KeyEvent e)
			{
				final boolean isAlt = (e.getModifiers() & KeyEvent.ALT_MASK) != 0;
				// Alt+Enter is tested first so it shows properties instead of reaching the plain
				// Enter case that opens the bookmark.
				if(e.getKeyCode() == KeyEvent.VK_ENTER && isAlt)
				{
					showProperty();
					e.consume();
					return;
				}

				if((e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
					switch(e.getKeyCode()){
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

				switch(e.getKeyCode()){
				case KeyEvent.VK_ENTER:
					openBookmark();
					e.consume();
					return;
				case KeyEvent.VK_DELETE:
					deleteBookmark();
					e.consume();
					return;
				}
			}
		});
		this.tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(final MouseEvent e)
			{
				// A click that is neither a popup trigger nor a right click matters only as a left
				// double-click, which opens the bookmark.
				if(!e.isPopupTrigger() && (e.getModifiers() & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK)
				{
					if((e.getModifiers()& InputEvent.BUTTON1_MASK)== InputEvent.BUTTON1_MASK &&
					   e.getClickCount() == 2)
					{
						openBookmark();
						e.consume();
					}
					return;
				}

				final Item item = (Item)tree.getSelectedTreeItem();
				// With no selection, the entries other than Paste keep their states from the
				// previous popup.
				if(item != null)
				{
					// types: 1 folder, 2 bookmark, 3 separator
					menuItems[MENU_OPEN].setEnabled(item.type == 2);
					menuItems[MENU_CUT].setEnabled(true);
					menuItems[MENU_COPY].setEnabled(true);
					menuItems[MENU_DELETE].setEnabled(true);
					// Enabled only for a folder that is not already the personal toolbar folder:
					// the negation works out to type 1 and not the flag.
					menuItems[MENU_PTF].setEnabled(!(item.bookmark.getPersonalToolbarFolder() || item.type != 1));
					menuItems[MENU_PROPERTY].setEnabled(item.type != 3);
				}

				menuItems[MENU_PASTE].setEnabled(buffer != null);

				// Open is shown bold as the default action.
				final Font font = menuItems[MENU_OPEN].getFont();
				menuItems[MENU_OPEN].setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

				popupMenu.show(e.getComponent(), e.getX(), e.getY());
				e.consume();
			}
		});

		// The move fires only when the enabled button is pressed and released inside its bounds
		// with the left button; pressed is cleared on every release, so dragging off before
		// releasing cancels it.
		this.up.addMouseListener(new MouseAdapter()
		{
			private boolean pressed;

			public void mousePressed(final MouseEvent e)
			{
				if(BookmarkEditor.this.checkInnerComponent(e))
					this.pressed = true;
			}

			public void mouseReleased(final MouseEvent e)
			{
				if(pressed && BookmarkEditor.this.checkInnerComponent(e))
					BookmarkEditor.this.moveUp();
				pressed = false;
			}
		});
		this.up.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(final KeyEvent e)
			{
				// A space typed on the focused button moves the row as a click would.
				if(e.getKeyChar() == KeyEvent.VK_SPACE)
					moveUp();
			}
		});
		this.down.addMouseListener(new MouseAdapter()
		{
			private boolean pressed;

			public void mousePressed(final MouseEvent e)
			{
				if(BookmarkEditor.this.checkInnerComponent(e))
					this.pressed = true;
			}

			public void mouseReleased(final MouseEvent e)
			{
				if(pressed && BookmarkEditor.this.checkInnerComponent(e))
					BookmarkEditor.this.moveDown();
				pressed = false;
			}
		});
		this.down.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(final KeyEvent e)
			{
				if(e.getKeyChar() == KeyEvent.VK_SPACE)
					moveDown();
			}
		});

		this.search.addKeyListener(findKeyListener);
		this.tree.addKeyListener(findKeyListener);
		this.up.addKeyListener(findKeyListener);
		this.down.addKeyListener(findKeyListener);

		this.validate();

		// Size comes from the saved option; with no saved position the window is centred, e.g. a
		// 400x300 window on a 1280x1024 screen goes to (440, 362).
		this.setSize(option.getPropertyDimension("bookmarks.window.size"));
		final Point position = option.getPropertyPoint("bookmarks.window.position");
		if(position != null)
			this.setLocation(position);
		else
		{
			final Dimension size = this.getSize();
			final Dimension desktopSize = getToolkit().getScreenSize();
			this.setLocation((desktopSize.width - size.width) / 2, (desktopSize.height - size.height) / 2);
		}

		final net.melvorix.kagetaka.viewer.theme.Theme theme = option.getThemeManager().getTheme();
		// Theme images returned by Item.getTreeIcon.
		this.fileImage = theme.getImage("bookmark.file", getToolkit());
		this.openfolderImage = theme.getImage("bookmark.openfolder", getToolkit());
		this.closefolderImage = theme.getImage("bookmark.closefolder", getToolkit());

		this.setForeground(SystemColor.controlText);
		this.setBackground(SystemColor.control);
		// The root Item has no parent; child Items are created lazily when the tree asks for them.
		this.tree.setRootTreeItem(root = new Item(null, bm.getRootBookmark()));
		this.tree.setBackground(SystemColor.window);
		this.text.setFont(new Font("Dialog", Font.BOLD, 12));
		this.up.setEnabled(false);
		this.down.setEnabled(false);
	}

	private void createMenuItem(final int index, final boolean enable)
	{
		// Maps a menu id to its resource key; an unknown id returns without creating or adding an
		// item.
		String menuKey = null;
		switch(index)
		{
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
		final MenuItem mi = new MenuItem(getMessage(menuKey));
		mi.setEnabled(enable);
		mi.addActionListener(new MenuActionListener(index));
		this.menuItems[index] = mi;
		this.popupMenu.add(mi);
	}



	private String getMessage(final String key)
	{
		if(key == null)
			return "";
		// Keys are prefixed, so "title" is looked up as "bookmarkeditor.title"; a null key yields
		// an empty string.
		return Resource.getMessage(RESOURCE, ("bookmarkeditor." + key), null);
	}

	public void closeWindow()
	{
		// dispose triggers windowClosed, which stores the geometry and saves edits.
		dispose();
	}

	/**
	 * Window-menu and bookmark notifications from the window manager are no-ops in this frame.
	 */
	public void addWindowMenu(HawkWindow window){}
	public void removeWindowMenu(int index){}
	public void changeWindowMenu(int index, HawkWindow hw){}

	public void addToBookmark(final Bookmark parent, final Bookmark bookmark){}
	public void bookmarkChanged(){}

	/**
	 * Paints straight through without the default background clear; drawing goes through the
	 * offscreen buffer.
	 */
	public void update(final Graphics g)
	{
		paint(g);
	}

	public void paint(final Graphics g)
	{
		offscreenBuffer.paint(g);
	}

	/**
	 * Searches from the selection toward the end of the tree, or toward the start when reversed,
	 * one ancestor at a time and without wrapping; the matching row is selected by its path of
	 * child indices.
	 */
	final void searchBookmark(final boolean reverse)
	{
		String search = this.search.getText();
		if(search == null || search.length() == 0)
			return;
		search = search.toLowerCase();

		final Stack stack = new Stack();
		// pos -2 means search the item's children from the edge without testing the item itself. A
		// selected folder searched forward is entered that way, while a bookmark, a separator or
		// any reverse search resumes in the parent from the selected index.
		int pos = -2;
		Item item = (Item)this.tree.getSelectedTreeItem();
		if(item == null)
			item = this.root;
		else if(item.type != 1 || reverse)
		{
			pos = item.getNumber();
			item = item.parent;
		}

		// Each pass searches one ancestor beyond pos; on a miss, pos becomes that ancestor's index
		// and its parent is searched next, until the root fails.
		do{
			if(item.search(search, stack, reverse, pos))
			{
				// The stack already holds the indices below item, deepest at the bottom; pushing
				// item's index and each ancestor's leaves the top-level index on top, so popping
				// yields the path from the root, e.g. [2, 0, 3].
				while(item.parent != null)
				{
					stack.push(new Integer(item.getNumber()));
					item = item.parent;
				}
				final int[] indices = new int[stack.size()];
				int i = 0;
				while(!stack.empty())
					indices[i++] = ((Integer)stack.pop()).intValue();
				this.tree.selectTreeItem(indices);
				break;
			}
			if(item.parent == null)
				break;
			pos = item.getNumber();
			item = item.parent;
		}while(true);
	}

	final void openBookmark()
	{
		// Only bookmark rows open, and only when the window manager has an active viewer.
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
			if(item == null)
				return;
			if(item.type != 2)
				return;

			final HawkViewer viewer = this.wm.getActiveViewer();
			if(viewer == null)
				return;

			viewer.open(item.bookmark.getURL());
		}
	}

	private void createBookmark()
	{
		synchronized(lock)
		{
			// A null result from the detail dialog adds nothing, but the tree is still refreshed.
			final Bookmark bookmark = Detail.show(this, this.bm, null);
			if(bookmark != null)
				addBookmark(bookmark);
		}
		this.tree.refresh();
	}

	private void createFolder()
	{
		synchronized(lock)
		{
			final String name = InputBox.show(this,
												 getMessage("newfolder.message"),
												 getMessage("newfolder.title"),
												 "", false);
			// Returning here inside the lock also skips the refresh.
			if(name == null)
				return;
			addBookmark(new Bookmark(name));
		}
		this.tree.refresh();
	}

	private void createSeparator()
	{
		synchronized(lock)
		{
			// The separator goes in at the selection like any new item.
			addBookmark(new Bookmark());
		}
		this.tree.refresh();
	}

	final void cutBookmark()
	{
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
			if(item == null)
				return;
			// Removed from both the tree list and the parent bookmark; the removed bookmark
			// itself, not a clone, becomes the buffer. Bookmark URLs also go to the system
			// clipboard as text.
			item.removeFromParent();
			this.changed = true;
			this.buffer = item.bookmark;
			if(this.buffer.getType() == 2)
				copyClipboard(this.buffer.getURLText());
		}
		this.tree.refresh();
	}

	final void copyBookmark()
	{
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
 			if(item == null)
 				return;
			// The buffer holds a clone, so later edits to the original do not reach it; nothing is
			// marked changed since the tree is untouched.
			this.buffer = (Bookmark)item.bookmark.clone();
			if(this.buffer.getType() == 2)
				copyClipboard(this.buffer.getURLText());
		}
	}

	final void pasteBookmark()
	{
		synchronized(lock)
		{
			if(this.buffer == null)
				return;
			// Each paste inserts a new clone, so the buffer never enters the tree.
			addBookmark((Bookmark)this.buffer.clone());
		}
		this.tree.refresh();
	}

	final void deleteBookmark()
	{
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
			if(item == null)
				return;
			item.removeFromParent();
			this.changed = true;
		}
		this.tree.refresh();
	}

	private void changePtf()
	{
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
			if(item == null)
				return;
			// Tells the manager about the new personal toolbar folder; no tree refresh follows.
			this.bm.setPersonalToolbarFolder(item.bookmark);
			this.changed = true;
		}
	}

	final void showProperty()
	{
		synchronized(lock)
		{
			final Item item = (Item)this.tree.getSelectedTreeItem();
			if(item == null)
				return;
			switch(item.type)
			{
			case 1: // folder
				// Cancelling either dialog returns before changed is set and before the refresh;
				// separators have no properties.
				final String name = InputBox.show(this,
													 getMessage("editfolder.message"),
													 getMessage("editfolder.title"),
													 item.bookmark.getText(), false);
				if(name == null)
					return;
				item.bookmark.setText(name);
				break;

			case 2: // bookmark
				final Bookmark bookmark = Detail.show(this, this.bm, item.bookmark);
				if(bookmark == null)
					return;
				// The labels are reread from item.bookmark, not from the returned bookmark.
				this.text.setText(item.bookmark.getText());
				this.url.setText(item.bookmark.getURLText());
				break;
			default:
				return;
			}
			this.changed = true;
		}
		this.tree.refresh();
	}

	final void moveUp()
	{
		synchronized(lock)
		{
			final int index = this.tree.getSelectedIndex();
			// The first row, or no selection, cannot move up.
			if(index < 1)
				return;

			final Item item1 = (Item)this.tree.getTreeItem(index);
			final Item item2 = (Item)this.tree.getTreeItem(index - 1);

			final int level1 = this.tree.getTreeItemLevel(index);
			final int level2 = this.tree.getTreeItemLevel(index - 1);
			final int state2 = this.tree.getTreeItemState(index - 1);

			// Buttons are set as if the row lands at index - 1.
			this.up.setEnabled(index > 1);
			this.down.setEnabled(true);

			// item1 is removed before item2's position is read, so sibling indices are current:
			// moving Y up in [X, Y] leaves [X], X is at 0, and inserting there gives [Y, X].
			item1.removeFromParent();
			// A deeper row above is the last visible row inside the preceding open folder, so
			// item1 joins that folder after it: with rows A, a1 (child of A), B, moving B up puts
			// it after a1 in A. If the row above is item1's own parent, addBefore moves item1 out
			// in front of it.
			if(level1 < level2)
				item2.addAfter(item1);
			else if(state2 == Tree.ITEM_FOLDER_NONE)
			{
				// closed folder: move inside it and open it
				item2.addLastChild(item1);
				this.tree.openTreeItem(index - 1);
			}
			else
				item2.addBefore(item1);
			this.changed = true;
		}
		this.tree.refresh();
	}

	final void moveDown()
	{
		synchronized(lock)
		{
			final int index = this.tree.getSelectedIndex();
			if(index < 0 || index >= this.tree.getViewItemCount())
				return;

			final Item item1 = (Item)this.tree.getTreeItem(index);
			final Item item2 = (Item)this.tree.getTreeItem(index + 1);

			final int level1 = this.tree.getTreeItemLevel(index);
			final int level2 = this.tree.getTreeItemLevel(index + 1);
			final int state2 = this.tree.getTreeItemState(index + 1);

			this.up.setEnabled(true);
			this.down.setEnabled(item2 != null);

			// Level 1 is treated as the top level here: a last row at that level stays put, while
			// a deeper last row moves to the end of root.
			if(item2 == null && level1 == 1)
				return;
			// A deeper next row is the first child of this open folder, so the folder moves past
			// its next sibling, or out after its parent when it is the last child.
			final Item parent1 = item1.parent;
			Item next = null;
			if(item2 != null && level2 > level1)
			{
				// next is held as an Item, not an index, so it stays valid after item1 is removed;
				// a last child of root has nowhere to go.
				final Vector siblings = parent1.getTreeItems();
				final int number = item1.getNumber();
				if(number + 1 < siblings.size())
					next = (Item)siblings.elementAt(number + 1);
				else if(parent1 == this.root)
					return;
			}

			// A shallower next row means item1 is the last child of an open folder, so it moves
			// out just before that row: rows A, a1 (child of A), B with a1 moved down become A,
			// a1, B at the top. A folder below takes item1 as its first child; any other row swaps
			// places with item1.
			item1.removeFromParent();
			if(item2 == null)
				this.root.addLastChild(item1);
			else if(level2 > level1)
			{
				if(next != null)
					next.addAfter(item1);
				else
					parent1.addAfter(item1);
			}
			else if(level1 > level2)
				item2.addBefore(item1);
			else if(state2 == Tree.ITEM_FOLDER_NONE)
			{
				// closed folder: move inside it and open it
				item2.addTopChild(item1);
				this.tree.openTreeItem(index + 1);
			}
			else if(state2 == Tree.ITEM_FOLDER_OPEN)
				item2.addTopChild(item1);
			else
				item2.addAfter(item1);
			this.changed = true;
		}
		this.tree.refresh();
	}

	private void addBookmark(final Bookmark bookmark)
	{
		// The new Item starts without a parent and insertTreeItem sets it; with no selection it is
		// appended under root.
		final Item item1 = new Item(null, bookmark);
		final int index = this.tree.getSelectedIndex();
		if(index < 0)
			this.root.addLastChild(item1);
		else
		{
			final Item item2 = (Item)this.tree.getTreeItem(index);
			// An open folder takes the new item as last child; other rows put it just before the
			// row. Any other state adds nothing, though changed is still set.
			switch(this.tree.getTreeItemState(index))
			{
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
		this.changed = true;
	}

	private Vector createItems(final Item parent, final Vector bookmarks)
	{
		// Wraps each child bookmark in an Item under parent, in the same order, so list indices
		// match bookmark positions.
		final Vector v = new Vector();
		for(int i = 0; i < bookmarks.size(); i++)
		{
			final Bookmark b = (Bookmark)bookmarks.elementAt(i);
			v.addElement(new Item(parent, b));
		}
		return v;
	}

	private void copyClipboard(String value)
	{
		Clipboard clipboard = getToolkit().getSystemClipboard();
		StringSelection data = new StringSelection(value);
		// The selection serves as its own clipboard owner.
		clipboard.setContents(data, data);
	}

	final boolean checkInnerComponent(final MouseEvent e)
	{
		// The source must be enabled and the left button must be in the modifiers.
		final Component c = (Component)e.getSource();
		if(!c.isEnabled())
			return false;
		if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return false;

		final int x = e.getX();
		final int y = e.getY();
		final Dimension size = c.getSize();
		// Bounds run from 0 to one less than the width or height.
		return 0 <= x && x < size.width &&
			0 <= y && y < size.height;
	}


	/**
	 * Tree node for one bookmark; its insert and remove methods change the Item list and the
	 * bookmark's children together.
	 */
	final class Item implements TreeItem
	{
		/**
		 * Copied from the bookmark at construction: 1 folder, 2 bookmark, 3 separator.
		 */
		int type;
		private Item parent;
		net.melvorix.kagetaka.viewer.bookmark.Bookmark bookmark;
		private Vector items;

		private Item(final Item parent,
					 final net.melvorix.kagetaka.viewer.bookmark.Bookmark bookmark)
		{
			this.parent = parent;
			this.type = bookmark.getType();
			this.bookmark = bookmark;
		}

		public Image getTreeIcon(final boolean opened)
		{
			// Each non-folder, separators included, uses the file icon.
			if(this.type != 1)
				return fileImage;
			else
				return opened ? openfolderImage : closefolderImage;
		}

		public String getTreeLabel()
		{
			// Separators have no label.
			if(this.type == 3)
				return null;
			else
				return this.bookmark.getText();
		}

		public Vector getTreeItems()
		{
			// Children are built once on first request and cached; non-folders have none, so
			// inserting into them does nothing.
			if(this.type != 1)
				return null;
			if(this.items != null)
				return this.items;
			return this.items = createItems(this, this.bookmark.getBookmarks());
		}

		private void addAfter(final Item item)
		{
			// addAfter and addBefore insert into the parent's list at this item's current index,
			// so the receiver needs a parent.
			this.parent.insertTreeItem(item, getNumber() + 1);
		}

		private void addBefore(final Item item)
		{
			this.parent.insertTreeItem(item, getNumber());
		}

		private void addTopChild(final Item item)
		{
			insertTreeItem(item, 0);
		}

		private void addLastChild(final Item item)
		{
			insertTreeItem(item, -1);
		}

		private void insertTreeItem(final Item item, final int index)
		{
			Vector v = getTreeItems();
			if(v == null)
				return;
			// A negative index appends; the same index, -1 included, is passed to the bookmark so
			// both child lists stay in step.
			if(index < 0)
				v.addElement(item);
			else
				v.insertElementAt(item, index);
			item.parent = this;
			this.bookmark.addBookmark(item.bookmark, index);
		}

		private void removeFromParent()
		{
			// The parent's item list is edited only if it was already built; clearing parent lets
			// the item be reinserted elsewhere.
			this.parent.bookmark.removeBookmark(this.bookmark);
			if(this.parent.items != null)
				this.parent.items.removeElement(this);
			this.parent = null;
		}

		private int getNumber()
		{
			// Gives -1 when the item is not in its parent's list.
			return this.parent.getTreeItems().indexOf(this);
		}

		private boolean search(final String search, final Stack stack,
							   final boolean reverse, final int pos)
		{
			// Reverse order visits the children before pos first, then the item itself; forward
			// order tests the item itself only when pos is -1, a subtree not yet entered, then the
			// children after pos.
			if(reverse && this.type == 1 &&
			   searchSub(search, stack, reverse, pos))
				return true;

			if(reverse || pos == -1)
				switch(type)
				{
				case 2: // bookmark: URL, then title
					if(this.bookmark.getURLText() != null &&
					   this.bookmark.getURLText().toLowerCase().indexOf(search) != -1)
						return true;
				case 1: // folder: title
					if(this.bookmark.getText() != null &&
					   this.bookmark.getText().toLowerCase().indexOf(search) != -1)
						return true;
					break;
				case 3: // separator
					return false;
				}

			if(!reverse && this.type == 1 &&
			   searchSub(search, stack, reverse, pos))
				return true;

			return false;
		}

		private boolean searchSub(final String search, final Stack stack,
								  final boolean reverse, final int pos)
		{
			Vector v = this.getTreeItems();
			if(v == null)
				return false;

			// With five children and pos 2, forward scans 3 and 4 and reverse scans 1 and 0; a
			// negative pos scans all. Children get pos -1, so their own titles are tested.
			int start = pos >= 0 ? pos + 1 : 0;
			int end = v.size();
			int step = 1;
			if(reverse)
			{
				start = pos >= 0 ? pos - 1 : v.size() - 1;
				end = -1;
				step = -1;
			}

			for(int i = start; reverse ? i > end : i < end; i += step)
			{
				if(((Item)v.elementAt(i)).search(search, stack, reverse, -1))
				{
					// The index is pushed after the deeper call has pushed its own, so the top of
					// the stack holds the shallowest index.
					stack.push(new Integer(i));
					return true;
				}
			}
			return false;
		}
	}



	private final class MenuActionListener implements ActionListener
	{
		/**
		 * Each menu item gets its own listener fixed to its id; the actions are the same ones the
		 * keyboard shortcuts call.
		 */
		private int index = 0;

		private MenuActionListener(final int index)
		{
			this.index = index;
		}

		public void actionPerformed(final ActionEvent e)
		{
			switch(index)
			{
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
