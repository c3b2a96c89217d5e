/*
 * Shows a rendered document on a Screen component inside an AWT container, with a horizontal and a
 * vertical PanelScrollbar placed around it by a GridBagLayout. Keyboard, mouse, scrollbar and
 * popup-menu input become scrolling, cursor, tool-tip and status changes, or calls on a
 * PanelListener. Layout state is guarded by one lock object: screen and viewport sizes, scroll
 * position, bar visibility and the resize request tag. The screen's resize handler notifies on
 * that lock, so setup and getViewportSize can wait for a real size. setup resets the panel for a
 * document, and setImage and commit change the scrollbars only while their tag matches the latest
 * resize request. The horizontal position grows leftwards: the horizontal bar's value is maximum
 * minus visible amount minus position, and every place that moves it keeps this reversed mapping.
 */
package net.melvorix.kagetaka.awt.panel;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.IdMap;
import net.melvorix.kagetaka.rendering.ItemMap;
import net.melvorix.kagetaka.rendering.Link;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.Value;

public class HawkPanel extends Container {

	/* constants for util *****************************************************/

	private static final long RESIZE_WAIT = 5000;

	/**
	 * Tool-tip timing in milliseconds: the wait before a tip appears and how long it stays. These
	 * seed toolTipDelay and toolTipTerm until setToolTipOption replaces them.
	 */
	private static final long TIP_DELAY = 700;
	private static final long TIP_TERM = 5000;

	/**
	 * Key-repeat filter in milliseconds, used by HawkScreenKeyListener to drop a late repeat of
	 * the same key.
	 */
	private static final long EVENT_DELAY = 30;
	private static final long EVENT_SPAN = 20;

	/* Menu Type */
	private static final int MENU_MENU = 0;
	/**
	 * Item kinds for createMenuItem's type argument: 0 builds a submenu, 1 a plain item, 2 a
	 * checkbox item.
	 */
	private static final int MENU_ITEM = 1;
	private static final int MENU_CHECK = 2;
	/**
	 * Passed as the index, not the type, to ask createMenuItem for a separator; it never gets an
	 * entry in menuItems.
	 */
	private static final int MENU_SEPARATOR = -1;

	/* Message Key */
	/* Main Menu */
	public static final String MENU_MAIN_BACK = "screen.menu.main.back";
	/**
	 * Each *_INDEX is both the slot in menuItems and the switch key that selects the listener's
	 * action, so every index must stay below MENU_SIZE.
	 */
	private static final int MENU_MAIN_BACK_INDEX = 2;
	public static final String MENU_MAIN_FORWARD = "screen.menu.main.forward";
	private static final int MENU_MAIN_FORWARD_INDEX = 3;
	public static final String MENU_MAIN_STOP = "screen.menu.main.stop";
	private static final int MENU_MAIN_STOP_INDEX = 4;
	public static final String MENU_MAIN_RELOAD = "screen.menu.main.reload";
	private static final int MENU_MAIN_RELOAD_INDEX = 5;
	public static final String MENU_MAIN_OPTION =
		"screen.menu.main.option";
	private static final int MENU_MAIN_OPTION_INDEX = 7;
	public static final String MENU_MAIN_OPTION_IMAGE =
		"screen.menu.main.option.image";
	private static final int MENU_MAIN_OPTION_IMAGE_INDEX = 8;
	public static final String MENU_MAIN_OPTION_BAR =
		"screen.menu.main.option.bar";
	private static final int MENU_MAIN_OPTION_BAR_INDEX = 9;
	public static final String MENU_MAIN_OPTION_SPIN =
		"screen.menu.main.option.spin";
	private static final int MENU_MAIN_OPTION_SPIN_INDEX = 10;
	public static final String MENU_MAIN_INFO = "screen.menu.main.info";
	private static final int MENU_MAIN_INFO_INDEX = 11;

	/* Link Menu */
	public static final String MENU_LINK_COPY = "screen.menu.link.copy";
	private static final int MENU_LINK_COPY_INDEX = 24;

	/* Image Menu */
	public static final String MENU_IMAGE_OPEN = "screen.menu.image.open";
	private static final int MENU_IMAGE_OPEN_INDEX = 32;
	public static final String MENU_IMAGE_COPY = "screen.menu.image.copy";
	private static final int MENU_IMAGE_COPY_INDEX = 33;

	/**
	 * Length of menuItems; the largest index used, MENU_IMAGE_COPY_INDEX (33), must stay below it.
	 */
	private static final int MENU_SIZE = 34;

	/* constants for panel params *********************************************/

	public static final int SCROLL_HORIZONTAL = 1;
	/**
	 * Values for the _sense argument of scroll(); any value other than SCROLL_HORIZONTAL scrolls
	 * vertically.
	 */
	public static final int SCROLL_VERTICAL = 2;

	/**
	 * Values for scroll()'s _type: a unit step is one character, and any other value is a block
	 * step of a viewport less one character.
	 */
	public static final int SCROLL_UNIT = 0;
	public static final int SCROLL_BLOCK = 1;

	public static final int SCROLLBAR_YES = 0;
	public static final int SCROLLBAR_AUTO = 1;
	public static final int SCROLLBAR_NO = 2;

	/* fields *****************************************************************/

	private HawkContext context;
	private Option option;
	private GridBagLayout gbl;

	/**
	 * Package-private so that code in this package can reach the component that actually draws the
	 * document.
	 */
	Screen screen;

	private PanelScrollbar horizontal;
	private PanelScrollbar vertical;
	/**
	 * Compared against Value.SCROLLING_YES and Value.SCROLLING_NO; the option checkbox can switch
	 * it between those two at run time.
	 */
	private int scrollbarMode;
	private boolean horizontalVisible;
	private boolean verticalVisible;
	/**
	 * Set by setup; commit and the panel's own resize handler only adjust bars or defaultSize
	 * while it is true.
	 */
	private boolean readyScrollbar;

	private boolean toolTipUse = true;
	private long toolTipDelay = TIP_DELAY; // ms
	private long toolTipTerm = TIP_TERM; // ms

	/**
	 * Guards the sizes, position, bar state and tag, and is also the monitor that setup and
	 * getViewportSize wait on.
	 */
	private Object lock = new Object();
	private Dimension screenSize;
	/**
	 * Null means the screen has not reported a size yet; the first screen resize sets it, and the
	 * panel's resize handler later recomputes it.
	 */
	private Dimension defaultSize;
	private boolean defaultSizeHorizontal; // default size scrollbar mode
	private Dimension viewportSize;
	/**
	 * Scroll offset in content pixels; x counts leftwards, so the horizontal bar shows it
	 * reversed.
	 */
	private Point position;

	private PopupMenu popupMenu;
	private MenuItem[] menuItems;
	/**
	 * Insertion order in these vectors is the order the items appear in the popup.
	 */
	private Vector mainMenuItems = new Vector();
	private Vector linkMenuItems = new Vector();
	private Vector imageMenuItems = new Vector();
	/**
	 * Character cell size from the document, used as the unit scroll step and subtracted from
	 * block steps so one character row or column overlaps.
	 */
	private Dimension charScale;

	private PanelListener listener;

	private int defaultCursorType = Cursor.DEFAULT_CURSOR;
	private int temporaryCursorType = Cursor.DEFAULT_CURSOR;
	/**
	 * Cursor type actually applied; compared so the platform cursor is only set when it changes.
	 */
	private int cursorType = Cursor.DEFAULT_CURSOR;

	private Document document;
	/**
	 * Hit-test results from the last mouse click, read later by the popup menu actions.
	 */
	private Link currentLink;
	private URL currentUrl;
	private IdMap idMap;

	/**
	 * Counts screen height changes and bars being switched on. Results carrying an older tag are
	 * ignored by setImage and commit.
	 */
	private int resizeRequestTag;
	/**
	 * Set while requestFocus runs, so a nested call into it returns at once.
	 */
	private boolean callRequestFocus;

	public HawkPanel(
		HawkContext _cx,
		PanelScrollbar _h,
		PanelScrollbar _v,
		int _scrollbarMode) {
		super();

		context = _cx;
		option = _cx.getOption();
		gbl = new GridBagLayout();

		screen = new Screen(_cx);
		horizontal = _h;
		vertical = _v;
		scrollbarMode = _scrollbarMode;

		screenSize = new Dimension(0, 0);
		viewportSize = new Dimension(0, 0);
		position = new Point(0, 0);
		charScale = new Dimension(0, 0);

		// Each listener writes the bar's value back into position, so dragging a bar scrolls the
		// screen.
		_h.addAdjustmentListener(new ScrollbarListener(ScrollbarListener.HORIZONTAL, _h));
		_v.addAdjustmentListener(new ScrollbarListener(ScrollbarListener.VERTICAL, _v));

		setLayout(gbl);

		// Both bars start hidden to match horizontalVisible and verticalVisible being false, which
		// fixScrollbar compares against.
		horizontal.getComponent().setVisible(false);
		vertical.getComponent().setVisible(false);

		GridBagConstraints gbc = new GridBagConstraints();
		// The screen sits at cell (0,0) with weight 1 and the bars have weight 0, so the screen
		// takes all spare space and the bars keep their preferred thickness.
		addComponent(screen, gbl, gbc, 1.0d, 0, 0, GridBagConstraints.BOTH);
		addComponent(
			horizontal.getComponent(),
			gbl,
			gbc,
			0.0d,
			0,
			1,
			GridBagConstraints.HORIZONTAL);
		addComponent(
			vertical.getComponent(),
			gbl,
			gbc,
			0.0d,
			1,
			0,
			GridBagConstraints.VERTICAL);
		// In SCROLLING_YES the horizontal bar is shown from the start; _request is true, so this
		// does not bump the resize tag.
		fixScrollbar(
			_scrollbarMode == Value.SCROLLING_YES,
			false,
			true);
		super.setBackground(SystemColor.control);

		initMenu();

		// Focus that lands on the panel is passed on to the screen, which owns the key listener.
		super.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent _e) {
				screen.requestFocus();
			}
		});
		super.addComponentListener(new HawkPanelComponentListener(this));

		screen.addKeyListener(new HawkScreenKeyListener(this));
		screen.addMouseListener(new HawkScreenMouseListener(this));
		screen.addMouseMotionListener(new HawkScreenMouseMotionListener(this));
		screen.addComponentListener(new HawkScreenComponentListener(this));
	}

	/**
	 * One weight is used for both axes, so a component either stretches in both directions (1.0)
	 * or in neither (0.0).
	 */
	private void addComponent(
		Component _c,
		GridBagLayout _gbl,
		GridBagConstraints _gbc,
		double _weight,
		int _x,
		int _y,
		int _fill) {

		_gbc.gridx = _x;
		_gbc.gridy = _y;
		_gbc.weightx = _weight;
		_gbc.weighty = _weight;
		_gbc.fill = _fill;

		_gbl.setConstraints(_c, _gbc);
		add(_c);
	}

	/**
	 * The call order fixes the order inside each vector. The three option checkboxes go only into
	 * the option submenu, since their vector argument is null.
	 */
	private void initMenu() {
		Menu menu = null;

		menuItems = new MenuItem[MENU_SIZE];

		popupMenu = new PopupMenu(Resource.getMessage("screen.menu", null));
		// The popup is attached to the screen, so show() later takes screen-relative mouse
		// coordinates.
		screen.add(popupMenu);

		/* main menu */
		createMenuItem(MENU_MAIN_BACK_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_FORWARD_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_SEPARATOR, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_STOP_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_RELOAD_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_SEPARATOR, MENU_ITEM, null, mainMenuItems);

		menu =
			(Menu) createMenuItem(MENU_MAIN_OPTION_INDEX, MENU_MENU, null, mainMenuItems);
		createMenuItem(
			MENU_MAIN_OPTION_IMAGE_INDEX,
			MENU_CHECK,
			menu,
			null);
		createMenuItem(
			MENU_MAIN_OPTION_BAR_INDEX,
			MENU_CHECK,
			menu,
			null);
		createMenuItem(
			MENU_MAIN_OPTION_SPIN_INDEX,
			MENU_CHECK,
			menu,
			null);

		/* link menu */
		createMenuItem(MENU_LINK_COPY_INDEX, MENU_ITEM, null, linkMenuItems);

		/* image menu */
		createMenuItem(MENU_IMAGE_OPEN_INDEX, MENU_ITEM, null, imageMenuItems);
		createMenuItem(MENU_IMAGE_COPY_INDEX, MENU_ITEM, null, imageMenuItems);
	}

	/**
	 * Maps an index to its message key, builds the item of the given kind with a listener bound to
	 * that index, records it in menuItems, and adds it to the parent menu and/or the vector. An
	 * index with no case is reported to the context's reporter and yields null.
	 */
	private MenuItem createMenuItem(
		int index,
		int type,
		Menu parent,
		Vector vector) {
		String menuKey = null;
		MenuItem mi = null;

		switch (index) {
			/* Main Menu */
			case MENU_MAIN_BACK_INDEX :
				menuKey = MENU_MAIN_BACK;
				break;
			case MENU_MAIN_FORWARD_INDEX :
				menuKey = MENU_MAIN_FORWARD;
				break;
			case MENU_MAIN_STOP_INDEX :
				menuKey = MENU_MAIN_STOP;
				break;
			case MENU_MAIN_RELOAD_INDEX :
				menuKey = MENU_MAIN_RELOAD;
				break;
			case MENU_MAIN_OPTION_INDEX :
				menuKey = MENU_MAIN_OPTION;
				break;
			case MENU_MAIN_OPTION_IMAGE_INDEX :
				menuKey = MENU_MAIN_OPTION_IMAGE;
				break;
			case MENU_MAIN_OPTION_BAR_INDEX :
				menuKey = MENU_MAIN_OPTION_BAR;
				break;
			case MENU_MAIN_OPTION_SPIN_INDEX :
				menuKey = MENU_MAIN_OPTION_SPIN;
				break;

			case MENU_MAIN_INFO_INDEX :
				menuKey = MENU_MAIN_INFO;
				break;

			/* Link Menu */
			case MENU_LINK_COPY_INDEX :
				menuKey = MENU_LINK_COPY;
				break;

			/* Image Menu */
			case MENU_IMAGE_OPEN_INDEX :
				menuKey = MENU_IMAGE_OPEN;
				break;
			case MENU_IMAGE_COPY_INDEX :
				menuKey = MENU_IMAGE_COPY;
				break;

			/* Separator */
			case MENU_SEPARATOR :
				break;

			/* others */
			default :
				Reporter repo = context.getReporter();
				if (repo != null) {
					repo.report(
						301,
						10,
						0,
						null,
						0,
						0,
						"Panel",
						Resource.getMessage(
							"internal.error",
							new String[] {
								"HawkPanel.createMenuItem",
								"panel menu",
								"" }));
				}
				return null;
		}

		// Separators get the label "-", which AWT menus display as a separator line, just as
		// Menu.addSeparator does.
		String label =
			(menuKey == null ? "-" : Resource.getMessage(menuKey, null));

		switch (type) {
			case MENU_MENU :
				mi = new Menu(label);
				break;
			case MENU_ITEM :
				mi = new MenuItem(label);
				// Separators are plain items but get no listener, since there is no action to
				// dispatch.
				if (index != MENU_SEPARATOR) {
					mi.addActionListener(new MenuActionListner(index));
				}
				break;
			case MENU_CHECK :
				mi = new CheckboxMenuItem(label);
				((CheckboxMenuItem) mi).addItemListener(
					new MenuActionListner(index));
				break;
		}

		mi.setActionCommand(menuKey != null ? menuKey : "-");
		// The separator's index of -1 is not a valid array slot, so separators are only kept in
		// the vectors.
		if (index != MENU_SEPARATOR) {
			menuItems[index] = mi;
		}
		if (parent != null) {
			parent.add(mi);
		}
		if (vector != null) {
			vector.addElement(mi);
		}
		return mi;
	}

	/**
	 * get scroll position.
	 * @return point of scroll position
	 */
	public Point getScrollPosition() {
		/* no sync */
		return new Point(position.x, position.y);
	}

	/**
	 * set value to scroll position.
	 * @param _x x position to move
	 * @param _y y position to move
	 * @param _force force set position when viewport is expand beyond the border
	 * @return set scroll position was called or not
	 */
	public boolean setScrollPosition(int _x, int _y, boolean _force) {
		// Without _force, a move is refused if it would push the viewport past the content edge.
		// Example: with content 800 wide and viewport 300, x=600 gives 900 > 800 and returns
		// false; with _force the private overload clamps x to 500.
		synchronized (lock) {
			if (!_force
				&& (_x > 0 && _x + viewportSize.width > screenSize.width
					|| _y > 0 && _y + viewportSize.height > screenSize.height)) {
				return false;
			}

			setScrollPosition(_x, _y);
			return true;
		}
	}

	/**
	 * set value to scroll position with id.
	 * @param _id id of position to move
	 * @param _force force set position when viewport is expand beyond the border
	 * @return set scroll position was called or not
	 */
	public boolean setScrollPosition(String _id, boolean _force) {
		// When there is no id map or the id is unknown, nothing moves and the caller's _force flag
		// is returned as the result.
		if (_id == null || idMap == null) {
			return _force;
		}

		Point p = idMap.getIdPoint(_id);
		if (p == null) {
			return _force;
		} else {
			return setScrollPosition(p.x, p.y, _force);
		}
	}

	public Vector getMainMenuItems() {
		return mainMenuItems;
	}

	public Vector getLinkMenuItems() {
		return linkMenuItems;
	}

	public Vector getImageMenuItems() {
		return imageMenuItems;
	}

	public void setPanelListener(PanelListener _l) {
		/* no sync */
		listener = _l;
	}

	/**
	 * A new tracker is built on each call, bound to the screen, so callers do not share one.
	 */
	public MediaTracker getMediaTracker() {
		return new MediaTracker(screen);
	}

	/**
	 * @param _reason event type
	 * @param _tag resize request tag
	 */
	public int setImage(
		int _imageId,
		int _reason,
		int _tag,
		Image _image,
		int _width,
		int _height,
		ItemMap _itemMap) {
		// Runs under the lock so the sizes, position and scrollbars are read and written together
		// with the screen update.
		synchronized (lock) {
			_imageId =
				screen.setImage(
					_imageId,
					_image,
					_width,
					_height,
					_itemMap,
					screenSize);

			// Each bar's range covers the larger of content and viewport, so a small document
			// still spans the full visible amount.
			int hmax = Math.max(screenSize.width, viewportSize.width);
			int vmax = Math.max(screenSize.height, viewportSize.height);
			horizontal.setMaximum(hmax);
			vertical.setMaximum(vmax);
			// The horizontal value is rebuilt from position with the reversed mapping and floored
			// at 0. Example: hmax 1000, visible 400, x 100 gives value 500.
			horizontal.setValue(
				Math.max(
					0,
					hmax - horizontal.getVisibleAmount() - position.x));
			vertical.setValue(Math.min(vmax, position.y));

			// Only results for the latest resize request may touch the scrollbars, and SCROLLING_NO
			// never shows them. Here bars are only ever turned on. Turning them off happens in
			// commit.
			if (resizeRequestTag == _tag && scrollbarMode != Value.SCROLLING_NO) {
				boolean h =
					horizontalVisible || screenSize.width > viewportSize.width;
				boolean v =
					verticalVisible || _height > viewportSize.height;
				if (horizontalVisible != h || verticalVisible != v) {
					fixScrollbar(h, v, false);
				}
			}
		}
		return _imageId;
	}

	public void addFormItem(FormItem _item) {
		/* screen sync only */
		screen.addFormItem(_item);
	}

	/**
	 * Resets size, position and bars for a new document, then may block on the lock until the
	 * screen reports its new size.
	 */
	public void setup(Document _doc, boolean _ready) {
		synchronized (lock) {
			document = _doc;
			readyScrollbar = _ready;
			screen.setupScreen(_doc.getBackground());
			idMap = _doc.idMap;

			screenSize.width = 0;
			screenSize.height = 0;
			position.x = 0;
			position.y = 0;
			horizontal.setMaximum(viewportSize.width);
			vertical.setMaximum(viewportSize.height);

			charScale = _doc.getCharScale();
			horizontal.setUnitIncrement(charScale.width);
			vertical.setUnitIncrement(charScale.height);
			// A block step is one viewport less one character cell. Example: viewport 400 wide,
			// charScale width 16, block increment 384.
			horizontal.setBlockIncrement(viewportSize.width - charScale.width);
			vertical.setBlockIncrement(viewportSize.height - charScale.height);

			// Tag 0 marks the state before any resize request for this document.
			resizeRequestTag = 0;

			boolean h =
				_ready && scrollbarMode == Value.SCROLLING_YES;
			// Bars must change if the horizontal bar's state differs from the wanted one or the
			// vertical bar is showing; setup always starts with the vertical bar off.
			if (horizontalVisible != h || verticalVisible) {
				fixScrollbar(h, false, true);

				// defaultSize depends on whether the horizontal bar is in the layout, so it is
				// cleared when that mode flips and the next screen resize sets it again.
				if (defaultSizeHorizontal != h) {
					defaultSizeHorizontal = h;
					defaultSize = null;
				}

				/* wait for resize request */
				try {
					// wait releases the lock, letting the screen resize handler run, bump the tag
					// and notify; after 5 seconds setup goes on regardless.
					lock.wait(RESIZE_WAIT);
				} catch (InterruptedException _e) {
					/* ignore */
				}
			}

		}
		// Called after the lock is released, resetting the cursor, status and tool tip for the new
		// document.
		resetStatus();
	}

	public void commit(Document _doc, int _tag) {
		/* for event when screen resize */
		synchronized (lock) {
			// Stale calls are dropped: a different document, or a tag older than the latest resize
			// request.
			if (document != _doc || resizeRequestTag != _tag) {
				return;
			}

			// If the content shrank, the position is pulled back to the last full viewport.
			// Example: content 500 tall, viewport 300, y 400 becomes 200. A negative limit is
			// clamped to 0 by the private setScrollPosition.
			if (position.x > 0 || position.y > 0) {
				int x = Math.min(screenSize.width - viewportSize.width, position.x);
				int y = Math.min(screenSize.height - viewportSize.height, position.y);

				if (x != position.x || y != position.y) {
					/* when position is fixed, overwrite viewportPosition */
					setScrollPosition(x, y);
				}
			}

			// Unlike setImage, this can also hide bars, because it is the final size for the tag.
			// In SCROLLING_YES the horizontal bar stays on.
			if (readyScrollbar && scrollbarMode != Value.SCROLLING_NO) {
				boolean h =
					scrollbarMode == Value.SCROLLING_YES
						|| screenSize.width > viewportSize.width;
				boolean v = screenSize.height > viewportSize.height;
				if (horizontalVisible != h || verticalVisible != v) {
					fixScrollbar(h, v, false);
				}
			}
		}
	}

	public void repaintScreen(int _x, int _y, int _width, int _height) {
		synchronized (lock) {
			// Skips regions that start beyond the current content size.
			if (screenSize.width < _x || screenSize.height < _y) {
				return;
			}
			screen.repaintImage(_x, _y, _width, _height);
		}
	}

	public void setCursor(int _cursor) {
		setCursor(Cursor.getPredefinedCursor(_cursor));
	}

	/**
	 * Waits once, up to RESIZE_WAIT, when the requested size is unknown. A zero viewport only
	 * triggers a wait when the panel has a parent, since without one no resize event can arrive.
	 */
	public Dimension getViewportSize(boolean _default) {
		/* wait ready */
		synchronized (lock) {
			if ((_default && defaultSize == null)
				|| (!_default
					&& viewportSize.width == 0
					&& viewportSize.height == 0
					&& getParent() != null)) {
				try {
					lock.wait(RESIZE_WAIT);
				} catch (InterruptedException _e) {
					/* do nothing */
				}
			}
			// If either size is still unknown after waiting, 1x1 is returned instead of a zero
			// size.
			if (defaultSize == null
				|| viewportSize.width == 0 && viewportSize.height == 0) {
				/* default size is unknown */
				return new Dimension(1, 1);
			}

			return _default
				? new Dimension(defaultSize.width, defaultSize.height)
				: new Dimension(viewportSize.width, viewportSize.height);
		}
	}

	public Link getSelectedLink() {
		/* no sync */
		return currentLink;
	}

	protected Component getScreen() {
		/* no sync */
		return screen;
	}

	/**
	 * Example: charScale 16 tall and viewport 400 tall; a vertical unit step of 3 moves y by 48,
	 * and a block step of 1 moves y by 384. The private setScrollPosition then clamps the result.
	 */
	protected void scroll(int _sense, int _type, int _value) {
		synchronized (lock) {
			int x = position.x;
			int y = position.y;

			if (_type == SCROLL_UNIT) {
				if (_sense == SCROLL_HORIZONTAL) {
					x += charScale.width * _value;
				} else {
					y += charScale.height * _value;
				}
			} else {
				if (_sense == SCROLL_HORIZONTAL) {
					x += (viewportSize.width - charScale.width) * _value;
				} else {
					y += (viewportSize.height - charScale.height) * _value;
				}
			}

			setScrollPosition(x, y);
		}
	}

	/**
	 * Calls paint directly, skipping Container's default background clear before painting.
	 */
	public void update(Graphics _g) {
		/* call paint() for sync */
		paint(_g);
	}

	public void paint(Graphics _g) {
		super.paint(_g);

		synchronized (lock) {
			// Painted under the lock so bar visibility cannot change mid-paint.
			paintCorner(_g); // no doublebuffering
		}
	}

	/**
	 * The screen's resources are released once the panel leaves its native peer.
	 */
	public void removeNotify() {
		super.removeNotify();
		screen.cleanup();
	}

	/**
	 * Always records the new default, but applies it only when no temporary cursor is active.
	 * Otherwise setTemporaryCursor applies it once the temporary cursor returns to DEFAULT_CURSOR.
	 */
	public void setCursor(Cursor _cursor) {
		synchronized (lock) {
			defaultCursorType = _cursor.getType();

			if (temporaryCursorType == Cursor.DEFAULT_CURSOR
				&& cursorType != defaultCursorType) {
				cursorType = defaultCursorType;
				super.setCursor(_cursor);
				screen.setCursor(_cursor);
			}
		}
	}

	/**
	 * Written without the lock; setupToolTip reads these values on the next mouse event.
	 */
	public void setToolTipOption(boolean _use, long _delay, long _term) {
		toolTipUse = _use;
		toolTipDelay = _delay;
		toolTipTerm = _term;
	}

	public void requestFocus() {
		// Guards against reentry while the panel and then the screen request focus.
		if (callRequestFocus)
			return;
		callRequestFocus = true;

		super.requestFocus();
		screen.requestFocus();
		callRequestFocus = false;
	}

	public String paramString() {
		return super.paramString();
	}

	/**
	 * Clamps to the range 0 to content minus viewport; max is applied last, so content smaller
	 * than the viewport pins the axis at 0. Example: content 200, viewport 300, min gives -100,
	 * then max gives 0.
	 */
	private void setScrollPosition(int _x, int _y) {
		_x = Math.max(Math.min(_x, screenSize.width - viewportSize.width), 0);
		_y = Math.max(Math.min(_y, screenSize.height - viewportSize.height), 0);

		// An unchanged position returns early, so the status is not reset and the screen is not
		// moved.
		if (position.x == _x && position.y == _y) {
			return;
		}
		resetStatus();

		position.x = _x;
		position.y = _y;
		// Reversed horizontal mapping. Example: maximum 800, visible 300, x 100 gives value 400.
		horizontal.setValue(
			horizontal.getMaximum()
				- horizontal.getVisibleAmount()
				- _x);
		vertical.setValue(_y);
		screen.movePosition(_x, _y);
	}

	private void appendPopupMenuItem(Vector _src) {
		// Empty groups add nothing, not even a separator.
		if (_src.size() == 0)
			return;

		// A separator goes between groups only when something is already in the popup, so the
		// first group has none above it.
		if (popupMenu.getItemCount() > 0) {
			popupMenu.addSeparator();
		}
		for (int i = 0; i < _src.size(); i++) {
			MenuItem mi = (MenuItem) _src.elementAt(i);
			// Real items are removed first so each instance is added once. Items labelled "-" skip
			// the removal and are added as they are.
			if (mi.getLabel() != null && mi.getLabel().compareTo("-") != 0) {
				popupMenu.remove(mi);
			}
			popupMenu.add(mi);
		}
	}

	private void setTemporaryCursor(int _cursor) {
		temporaryCursorType = _cursor;

		// DEFAULT_CURSOR as a temporary cursor means "no override", so the panel's default cursor
		// type is shown instead.
		if (_cursor == Cursor.DEFAULT_CURSOR) {
			_cursor = defaultCursorType;
		}

		if (cursorType != _cursor) {
			cursorType = _cursor;
			Cursor cs = Cursor.getPredefinedCursor(cursorType);
			super.setCursor(cs);
			screen.setCursor(cs);
		}
	}

	/**
	 * _request true marks a change made while a resize is already expected, so it does not bump
	 * the tag. Showing the horizontal bar otherwise bumps it, so results for the older tag are
	 * ignored.
	 */
	private void fixScrollbar(boolean _h, boolean _v, boolean _request) {
		if (horizontalVisible == _h && verticalVisible == _v) {
			return;
		}

		/* fix Horizontal scrollbar state */
		if (horizontalVisible != _h) {

			/* first request is done when scrollbar made visible */
			if (!_request && _h) {
				resizeRequestTag++;
			}
			horizontal.getComponent().setVisible(_h);
			horizontalVisible = _h;
		}

		/* fix vertical scrollbar state */
		if (verticalVisible != _v) {
			vertical.getComponent().setVisible(_v);
			verticalVisible = _v;
		}
		// validate re-lays out the GridBagLayout so the screen gets or gives back the space of the
		// bars.
		validate();
	}

	private void paintCorner(Graphics _g) {
		/* sync by caller */
		if (horizontalVisible && verticalVisible) {
			Dimension size = getSize();
			Point posH = horizontal.getComponent().getLocation();
			Point posV = vertical.getComponent().getLocation();

			_g.setColor(getBackground());
			_g.fillRect(
				posV.x,
				posH.y,
				size.width - posH.x,
				size.height - posV.y);
		}
	}

	/**
	 * Looks up a tool tip (item 3) first, then a form item (item 2); only a form hit changes the
	 * cursor, to a crosshair. An empty or null tip clears the tool tip, and the returned value is
	 * the cursor to use.
	 */
	private int setupToolTip(int _cursor, int _x, int _y) {
		if (toolTipUse) {
			String tip = null;
			/* item 3: tool tip, item 2: form */
			if ((tip = (String) screen.getItem(3, _x, _y))
				== null
				&& (tip = (String) screen.getItem(2, _x, _y))
					!= null) {
				_cursor = Cursor.CROSSHAIR_CURSOR;
			}
			if (tip != null && !(tip.length() <= 0)) {
				screen.showToolTip(tip, _x, _y, toolTipDelay, toolTipTerm);
			} else {
				screen.clearToolTip();
			}
		} else {
			screen.clearToolTip();
		}

		return _cursor;
	}

	private void resetStatus() {
		// Drops any temporary cursor, status text and tool tip together.
		setTemporaryCursor(Cursor.DEFAULT_CURSOR);
		context.setTemporaryStatus(null);
		screen.clearToolTip();
	}

	private void copyClipboard(String _value) {
		Clipboard cl = getToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(_value);
		// The StringSelection is both the contents and its own clipboard owner.
		cl.setContents(ss, ss);
	}

	/* private classes ******************************************************/

	private final class ScrollbarListener implements AdjustmentListener {

		/**
		 * Orientation codes for the constructor; isHorizontal chooses between the reversed x
		 * mapping and the direct y mapping.
		 */
		private static final int HORIZONTAL = 0;
		private static final int VERTICAL = 1;

		private boolean isHorizontal;
		private PanelScrollbar scrollbar;

		private ScrollbarListener(int _orientation, PanelScrollbar _sb) {
			isHorizontal = _orientation == HORIZONTAL;
			scrollbar = _sb;
		}

		public void adjustmentValueChanged(AdjustmentEvent _e) {
			synchronized (HawkPanel.this.lock) {
				if (isHorizontal) {
					// Inverse of the mapping used when setting the bar. Example: maximum 800,
					// visible 300, value 400 gives x 100.
					HawkPanel.this.position.x =
						scrollbar.getMaximum()
							- scrollbar.getVisibleAmount()
							- scrollbar.getValue();
				} else {
					HawkPanel.this.position.y = scrollbar.getValue();
				}
				HawkPanel.this.screen.movePosition(
					HawkPanel.this.position.x,
					HawkPanel.this.position.y);
			}
		}
	}

	/**
	 * Serves both plain items (ActionListener) and checkbox items (ItemListener); the index bound
	 * at creation chooses the action.
	 */
	private final class MenuActionListner
		implements ActionListener, ItemListener {

		private int index = 0;

		private MenuActionListner(int _index) {
			index = _index;
		}

		public void actionPerformed(ActionEvent _e) {
			// Without a panel listener no plain menu action runs, including the clipboard copies.
			if (HawkPanel.this.listener == null)
				return;

			boolean isShift = (_e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			boolean isCtrl = (_e.getModifiers() & ActionEvent.CTRL_MASK) != 0;

			/* no (de)reference */
			switch (index) {
				case MENU_MAIN_BACK_INDEX :
					HawkPanel.this.listener.back();
					break;
				case MENU_MAIN_FORWARD_INDEX :
					HawkPanel.this.listener.forward();
					break;
				case MENU_MAIN_STOP_INDEX :
					HawkPanel.this.listener.stop();
					break;
				case MENU_MAIN_RELOAD_INDEX :
					// Ctrl held while choosing reload passes 0 instead of 1.
					HawkPanel.this.listener.reload(isCtrl ? 0 : 1);
					break;

				// Uses the link hit-tested by the last click; the link menu is only shown when
				// that hit was not null.
				case MENU_LINK_COPY_INDEX :
					HawkPanel.this.copyClipboard(
						HawkPanel.this.currentLink.url.toString());
					break;

				case MENU_IMAGE_OPEN_INDEX :
					HawkPanel.this.listener.openHawk(
						new Request(
							HawkPanel.this.currentUrl,
							null,
							HawkPanel.this.document.content.url,
							null,
							(isShift
								? 1
								: 0),
							2));
					break;
				case MENU_IMAGE_COPY_INDEX :
					HawkPanel.this.copyClipboard(
						HawkPanel.this.currentUrl.toString());
					break;
			}
		}

		public void itemStateChanged(ItemEvent _e) {
			boolean selected =
				_e.getStateChange() == ItemEvent.SELECTED;

			switch (index) {
				case MENU_MAIN_OPTION_IMAGE_INDEX :
					// The checkbox is the opposite of the option: checked means images are not
					// loaded. The popup sets it from !getLoadImage to match.
					HawkPanel.this.option.setLoadImage(!selected);
					break;
				case MENU_MAIN_OPTION_BAR_INDEX :
					// Checked means no scrollbars (SCROLLING_NO) and both are hidden. Unchecked
					// turns on the horizontal bar and keeps the vertical one as it is. Both calls
					// pass _request false, so showing a bar bumps the tag.
					synchronized (HawkPanel.this.lock) {
						HawkPanel.this.scrollbarMode =
							!selected ? Value.SCROLLING_YES : Value.SCROLLING_NO;

						if (!selected) {
							HawkPanel.this.fixScrollbar(
								true,
								HawkPanel.this.verticalVisible,
								false);
						} else {
							HawkPanel.this.fixScrollbar(
								false,
								false,
								false);
						}
					}
					break;
				case MENU_MAIN_OPTION_SPIN_INDEX :
					HawkPanel.this.option.setSpinImage(selected);
					break;
			}
		}
	}

	private static final class HawkScreenComponentListener extends ComponentAdapter {

		private final HawkPanel panel;

		private HawkScreenComponentListener(HawkPanel panel) {
			super();
			this.panel = panel;
		}

		/**
		 * The tag and listener are captured under the lock, and screenResized is called after the
		 * lock is released.
		 */
		public void componentResized(ComponentEvent _e) {
			int tag = -1;
			PanelListener l = null;
			synchronized (panel.lock) {
				Dimension size = panel.screen.getSize();

				// Only a change in screen height, with a listener set, starts a new resize
				// request; a width-only change still updates sizes and bars.
				if (panel.viewportSize.height != size.height
					&& panel.listener != null) {
					panel.resizeRequestTag++;
					// If the increment overflows, the tag restarts at 1 so it never goes negative
					// or back to setup's 0.
					if (panel.resizeRequestTag < 0)
						panel.resizeRequestTag = 1;

					tag = panel.resizeRequestTag;
					l = panel.listener;
				}

				// The first size the screen reports becomes the default size.
				if (panel.defaultSize == null) {
					panel.defaultSize = size;
				}

				panel.viewportSize = size;
				// Wakes setup and getViewportSize, which may be waiting for this size.
				panel.lock.notifyAll();

				// The bar range, visible amount and block step follow the new viewport, and the
				// block step keeps one character of overlap.
				panel.horizontal.setMaximum(
					Math.max(panel.screenSize.width, panel.viewportSize.width));
				panel.vertical.setMaximum(
					Math.max(panel.screenSize.height, panel.viewportSize.height));
				panel.horizontal.setVisibleAmount(panel.viewportSize.width);
				panel.vertical.setVisibleAmount(panel.viewportSize.height);
				panel.horizontal.setBlockIncrement(
					panel.viewportSize.width - panel.charScale.width);
				panel.vertical.setBlockIncrement(
					panel.viewportSize.height - panel.charScale.height);

				panel.screen.componentResized();
			}

			if (l != null) {
				l.screenResized(tag);
			}
		}

		public void componentHidden(ComponentEvent _e) {
			// Hiding the screen releases its resources as removal from the parent does.
			panel.screen.cleanup();
		}
	}

	private static final class HawkScreenKeyListener extends KeyAdapter {

		private final HawkPanel panel;
		/**
		 * Last key event that passed the filter, used to spot a too-fast repeat.
		 */
		private KeyEvent oldEvent;

		private HawkScreenKeyListener(HawkPanel panel) {
			super();
			this.panel = panel;
		}

		public void keyPressed(KeyEvent _e) {
			boolean isAlt = (_e.getModifiers() & KeyEvent.ALT_MASK) != 0;

			/* skip a delayed repeat of the same key arriving too soon after the last one */
			if (_e.getWhen() + EVENT_DELAY < System.currentTimeMillis()
				&& oldEvent != null
				&& oldEvent.getKeyCode() == _e.getKeyCode()
				&& oldEvent.getModifiers() == _e.getModifiers()
				&& oldEvent.getWhen() + EVENT_SPAN > _e.getWhen()) {
				// A key is dropped when it is already older than EVENT_DELAY, repeats the last key
				// and modifiers, and came within EVENT_SPAN of it. Example: last at 1000, this at
				// 1010, now 1050: 1040 < 1050 and 1020 > 1010, so it is dropped.
				return;
			}
			oldEvent = _e;

			// Alt with a left or right arrow goes back or forward through the listener; other Alt
			// keys do nothing.
			if (isAlt) {
				switch (_e.getKeyCode()) {
					case KeyEvent.VK_RIGHT :
						_e.consume();
						if (panel.listener != null) {
							panel.listener.forward();
						}
						break;
					case KeyEvent.VK_LEFT :
						_e.consume();
						if (panel.listener != null) {
							panel.listener.back();
						}
						break;
				}
			} else {

				/* do scroll moving (horizontal position grows leftwards) */
				switch (_e.getKeyCode()) {
					case KeyEvent.VK_DOWN :
					case KeyEvent.VK_UP :
					case KeyEvent.VK_LEFT :
					case KeyEvent.VK_RIGHT :
					case KeyEvent.VK_PAGE_DOWN :
					case KeyEvent.VK_PAGE_UP :
					case KeyEvent.VK_SPACE :
					case KeyEvent.VK_HOME :
					case KeyEvent.VK_END :
						_e.consume();
						// The new position is computed and applied under the lock so key scrolling
						// cannot interleave with a bar drag or resize.
						synchronized (panel.lock) {
							int x = panel.position.x;
							int y = panel.position.y;

							/* original processing for charScale changed */
							switch (_e.getKeyCode()) {
								case KeyEvent.VK_DOWN :
									y += panel.charScale.height;
									break;
								case KeyEvent.VK_UP :
									y -= panel.charScale.height;
									break;
								case KeyEvent.VK_LEFT :
									// Since x grows leftwards, Left adds and Right subtracts.
									x += panel.charScale.width;
									break;
								case KeyEvent.VK_RIGHT :
									x -= panel.charScale.width;
									break;

								case KeyEvent.VK_PAGE_DOWN :
									// Page keys move horizontally by one viewport less one
									// character.
									x += panel.viewportSize.width
										- panel.charScale.width;
									break;
								case KeyEvent.VK_PAGE_UP :
									x -= panel.viewportSize.width
										- panel.charScale.width;
									break;

								case KeyEvent.VK_SPACE :
									// Space pages like Page Down, and Shift+Space like Page Up.
									x +=
										(panel.viewportSize.width
											- panel.charScale.width)
											* (!_e.isShiftDown() ? 1 : -1);
									break;

								case KeyEvent.VK_HOME :
									x = 0;
									y = 0;
									break;
								case KeyEvent.VK_END :
									// End goes to the far horizontal end, content minus viewport,
									// and to the top.
									x = panel.screenSize.width
										- panel.viewportSize.width;
									y = 0;
									break;
							}

							// Out-of-range values from these sums, such as a negative x, are
							// clamped here.
							panel.setScrollPosition(x, y);
						}
						break;

					case KeyEvent.VK_ESCAPE :
						_e.consume();
						if (panel.listener != null) {
							panel.listener.stop();
						}
						break;

					default :
						break;
				}
			}
		}
	}

	private static final class HawkPanelComponentListener extends ComponentAdapter {

		private final HawkPanel panel;

		private HawkPanelComponentListener(HawkPanel panel) {
			super();
			this.panel = panel;
		}

		/**
		 * Recomputes defaultSize from the whole panel size whenever the panel itself is resized,
		 * but only after the screen has set a first default.
		 */
		public void componentResized(ComponentEvent _e) {
			synchronized (panel.lock) {
				if (panel.defaultSize == null) {
					/* no adjust until the screen resize event has set the default size */
					return;
				}

				// The horizontal bar's preferred height is the amount taken off in SCROLLING_YES.
				// Example: panel 400 tall and bar 16 gives 384.
				int bottom = panel.horizontal.getComponent().getPreferredSize().height;

				Dimension size = panel.getSize();
				if (panel.readyScrollbar && panel.scrollbarMode == Value.SCROLLING_YES) { 
					// In SCROLLING_YES with the bar ready, the horizontal bar's height is excluded. min
					// keeps the height from going negative.
					size.height -= Math.min(size.height, bottom);
				}
				panel.defaultSize = size;
			}
		}
	}

	private static final class HawkScreenMouseListener extends MouseAdapter {
		
		private final HawkPanel panel;

		private HawkScreenMouseListener(HawkPanel panel) {
			super();
			this.panel = panel;
		}

		public void mouseClicked(MouseEvent _e) {
			// A click gives focus to the clicked component, so keys go to the screen's key
			// listener.
			_e.getComponent().requestFocus();

			if (panel.document != null) {
				// Only the tool tip is refreshed here; the cursor that setupToolTip returns is not
				// used.
				panel.setupToolTip(0, _e.getX(), _e.getY());
			}

			if (panel.listener == null)
				return;

			/* item 0: link, item 1: image */
			panel.currentLink =
				(Link) panel.screen.getItem(
					0,
					_e.getX(),
					_e.getY());
			// Both hits are kept in fields because the popup menu actions run later and read them
			// from there.
			panel.currentUrl =
				(URL) panel.screen.getItem(
					1,
					_e.getX(),
					_e.getY());

			if (_e.isPopupTrigger()
				|| (_e.getModifiers() & InputEvent.BUTTON3_MASK)
					== InputEvent.BUTTON3_MASK) {
				// The popup is rebuilt for each right click from the groups that apply at the
				// click point.
				panel.popupMenu.removeAll();

				// The main menu appears only over empty space, with back, forward, stop and reload
				// enabled from the listener and the checkboxes synced to the current options.
				if (panel.currentLink == null && panel.currentUrl == null) {
					panel.menuItems[MENU_MAIN_BACK_INDEX].setEnabled(
						panel.listener.canBack());
					panel.menuItems[MENU_MAIN_FORWARD_INDEX].setEnabled(
						panel.listener.canForward());

					panel.menuItems[MENU_MAIN_STOP_INDEX].setEnabled(
						panel.listener.canStop());
					panel.menuItems[MENU_MAIN_RELOAD_INDEX].setEnabled(
						panel.listener.canReload());
					
					((CheckboxMenuItem) panel.menuItems[MENU_MAIN_OPTION_IMAGE_INDEX]).setState(
						!panel.option.getLoadImage());
					((CheckboxMenuItem) panel.menuItems[MENU_MAIN_OPTION_BAR_INDEX]).setState(
						panel.scrollbarMode == Value.SCROLLING_NO);
					((CheckboxMenuItem) panel.menuItems[MENU_MAIN_OPTION_SPIN_INDEX]).setState(
						panel.option.getSpinImage());
					
					panel.appendPopupMenuItem(panel.mainMenuItems);
				}

				if (panel.currentLink != null) {
					panel.appendPopupMenuItem(panel.linkMenuItems);
				}

				if (panel.currentUrl != null) {
					panel.appendPopupMenuItem(panel.imageMenuItems);
				}
				panel.popupMenu.show(
					_e.getComponent(),
					_e.getX(),
					_e.getY());
				_e.consume();
			} else if (panel.currentLink != null) {
				// A left click or an Alt click on a link opens it. The mode passed is 1 with
				// Shift, else 2 with Alt, else 0.
				if ((_e.getModifiers() & InputEvent.BUTTON1_MASK)
					== InputEvent.BUTTON1_MASK
					|| (_e.getModifiers() & InputEvent.ALT_MASK)
						== InputEvent.ALT_MASK) {
					// Status is reset before the open request so the link's cursor and status text
					// do not linger.
					panel.resetStatus();
					panel.listener.openHawk(
						new Request(
							panel.currentLink.url,
							null,
							panel.document.content.url,
							panel.currentLink.target,
							(_e.isShiftDown()
								? 1
								: (_e.getModifiers() & InputEvent.ALT_MASK)
									== InputEvent.ALT_MASK
								? 2
								: 0),
							2));
				}
				// Any click on a link is consumed, even one that opened nothing.
				_e.consume();
			}
		}

		public void mouseExited(MouseEvent _e) {
			panel.resetStatus();
		}
	}

	private static final class HawkScreenMouseMotionListener extends MouseMotionAdapter {

		private final HawkPanel panel;

		private HawkScreenMouseMotionListener(HawkPanel panel) {
			super();
			this.panel = panel;
		}

		/**
		 * Hit testing runs under the lock, and the cursor and status are applied after it is
		 * released.
		 */
		public void mouseMoved(MouseEvent _e) {
			int cursor = Cursor.DEFAULT_CURSOR;
			String status = null;

			synchronized (panel.lock) {
				if (panel.document == null) {
					return;
				}

				// A form hit gives a crosshair, and a link below overrides it with the hand cursor
				// and shows the link URL as the status.
				cursor = panel.setupToolTip(cursor, _e.getX(), _e.getY());

				Link link =
					(Link) panel.screen.getItem(
						0,
						_e.getX(),
						_e.getY());
				if (link != null) {
					cursor = Cursor.HAND_CURSOR;
					status = link.url.toString();
				}
			}

			// Leaving the lock before this means a DEFAULT_CURSOR result falls back to the panel's
			// default cursor, and a null status clears the status.
			_e.consume();
			panel.setTemporaryCursor(cursor);
			panel.context.setTemporaryStatus(status);
		}
	}
	
}
