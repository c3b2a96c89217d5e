/*
 * Shows rendered content on a scrollable canvas with optional scrollbars, a right-click popup
 * menu, tooltips, a link cursor and keyboard scrolling, and passes navigation requests to a
 * PanelListener. A loader calls setupCanvas to reset state for a new Request, then calls addImage
 * to append strips that widen the canvas. Resize, key, mouse and scrollbar listeners then move the
 * shared scroll position. Horizontal coordinates are counted from the right edge, so the
 * horizontal scrollbar value and every hit test mirror x against the viewport width. canvasSize is
 * the monitor that guards size, position and scrollbar state. viewportSize is a second monitor,
 * taken after canvasSize when both are needed, on which callers wait until a resize reports the
 * canvas size.
 */
package net.melvorix.kagetaka.rendering;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Vector;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.token.FormItem;

public class HawkPanel extends Container {

	// Maximum time in ms to wait for the viewport to be resized.
	private static final long RESIZE_WAIT = 10000;

	/**
	 * Default tooltip delay and display term, copied into toolTipDelay and toolTipTerm and passed
	 * unchanged to canvas.showToolTip.
	 */
	private static final long TIP_DELAY = 700;
	private static final long TIP_TERM = 5000;

	// A repeated key event older than this many ms is not handled.
	private static final long EVENT_DELAY = 30;

	/**
	 * Kinds accepted by createMenuItem: a submenu, a plain item or a checkbox item. MENU_SEPARATOR
	 * is an index rather than a kind; it yields a plain item labelled "-".
	 */
	private static final int MENU_MENU = 0;
	private static final int MENU_ITEM = 1;
	private static final int MENU_CHECK = 2;
	private static final int MENU_SEPARATOR = -1;

	/**
	 * Each key doubles as the resource key for its label and as the item's action command. The
	 * paired index is its slot in menuItems and the case that MenuActionListner switches on.
	 */
	public static final String MENU_MAIN_BACK = "canvas.menu.main.back";
	private static final int MENU_MAIN_BACK_INDEX = 2;
	public static final String MENU_MAIN_FORWARD = "canvas.menu.main.forward";
	private static final int MENU_MAIN_FORWARD_INDEX = 3;
	public static final String MENU_MAIN_STOP = "canvas.menu.main.stop";
	private static final int MENU_MAIN_STOP_INDEX = 4;
	public static final String MENU_MAIN_RELOAD = "canvas.menu.main.reload";
	private static final int MENU_MAIN_RELOAD_INDEX = 5;
	public static final String MENU_MAIN_OPTION = "canvas.menu.main.option";
	private static final int MENU_MAIN_OPTION_INDEX = 7;
	public static final String MENU_MAIN_OPTION_IMAGE = "canvas.menu.main.option.image";
	private static final int MENU_MAIN_OPTION_IMAGE_INDEX = 8;
	public static final String MENU_MAIN_OPTION_BAR = "canvas.menu.main.option.bar";
	private static final int MENU_MAIN_OPTION_BAR_INDEX = 9;
	public static final String MENU_MAIN_OPTION_SPINGIF = "canvas.menu.main.option.spingif";
	private static final int MENU_MAIN_OPTION_SPINGIF_INDEX = 10;
	public static final String MENU_MAIN_OPTION_SPINJPEG = "canvas.menu.main.option.spinjpeg";
	private static final int MENU_MAIN_OPTION_SPINJPEG_INDEX = 11;
	public static final String MENU_MAIN_INFO = "canvas.menu.main.info";
	private static final int MENU_MAIN_INFO_INDEX = 12;
	public static final String MENU_LINK_COPY = "canvas.menu.link.copy";
	private static final int MENU_LINK_COPY_INDEX = 24;
	public static final String MENU_IMAGE_OPEN = "canvas.menu.image.open";
	private static final int MENU_IMAGE_OPEN_INDEX = 32;
	public static final String MENU_IMAGE_COPY = "canvas.menu.image.copy";
	private static final int MENU_IMAGE_COPY_INDEX = 33;
	/**
	 * Length of menuItems, one past the largest index (33). Indices that are not listed leave
	 * their slots null.
	 */
	private static final int MENU_SIZE = 34;

	/**
	 * Arguments for scroll(): any sense other than SCROLL_HORIZONTAL is treated as vertical, and
	 * any type other than SCROLL_UNIT is treated as a block.
	 */
	public static final int SCROLL_HORIZONTAL = 1;		public static final int SCROLL_VERTICAL = 2;
	public static final int SCROLL_UNIT = 0;			public static final int SCROLL_BLOCK = 1;

	private HawkContext hawkContext;
	private Option option;
	private GridBagLayout gbl;

	/**
	 * Package-visible so that code elsewhere in the package can reach the drawing surface
	 * directly; getCanvas exposes it too.
	 */
	Canvas canvas;
	private PanelScrollbar horizontal;		private PanelScrollbar vertical;
	/**
	 * True while the matching bar is in the layout; fixScrollbar is the only place that changes
	 * these flags.
	 */
	private boolean horizontalAdded;		private boolean verticalAdded;

	/**
	 * Set by setToolTipOption and read by setupToolTip on each mouse move or click.
	 */
	private boolean toolTipUse = true;   
	private long toolTipDelay = TIP_DELAY;   
	private long toolTipTerm = TIP_TERM;

	/**
	 * canvasSize is the running total of added image widths and the tallest image height. Its
	 * object also serves as the main lock for position, scrollbars and itemMap.
	 */
	private Dimension canvasSize;		private Dimension viewportSize;   // Size of the visible canvas area.   
	/**
	 * Top-left of the view, with x counted from the right end of the content. Kept in
	 * 0..canvasSize-viewportSize by the private setScrollPosition.
	 */
	private Point position;
	private PopupMenu popupMenu;
	/**
	 * Indexed by the MENU_*_INDEX constants, so the click handler can enable or check specific
	 * items. The three vectors below give the order in which each group is shown.
	 */
	private MenuItem[] menuItems;
	private Vector mainMenuItems = new Vector();   
	private Vector linkMenuItems = new Vector();   
	private Vector imageMenuItems = new Vector();   

	// Scale of a character.
	// Unit increment of scroll.
	private Dimension charScale;

	private PanelListener listener;

	/**
	 * Guards the three cursor types. A temporary type other than DEFAULT_CURSOR, set on hover,
	 * overrides defaultCursorType until it is reset.
	 */
	private Object cursorLock = new Object();
	private int defaultCursorType = Cursor.DEFAULT_CURSOR;
	private int temporaryCursorType = Cursor.DEFAULT_CURSOR;
	private int cursorType = Cursor.DEFAULT_CURSOR;;

	private Request request;
	/**
	 * Hit-test results stored on each click; the copy and open menu actions read them later.
	 */
	private URL currentLink;
	private URL currentImage;
	private ItemMap itemMap;
	/**
	 * Re-entrancy flag for requestFocus.
	 */
	private boolean callRequestFocus;

	/**
	 * h and v are used by reference. Both must be non-null because listeners are attached to them
	 * immediately.
	 */
	public HawkPanel(HawkContext hawkContext, PanelScrollbar h, PanelScrollbar v) {
		this.hawkContext = hawkContext;
		option = hawkContext.getOption();

		gbl = new GridBagLayout();
		canvas = new Canvas(hawkContext);

		horizontal = h;
		vertical = v;
		canvasSize = new Dimension(0, 0);
		viewportSize = new Dimension(0, 0);
		position = new Point(0, 0);
		charScale = new Dimension(0, 0);

		h.addAdjustmentListener(new ScrollbarListener(ScrollbarListener.HORIZONTAL, h));
		v.addAdjustmentListener(new ScrollbarListener(ScrollbarListener.VERTICAL, v));

		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// The canvas gets all extra space (weight 1, fill both) in cell 0,0; the bars added later
		// have weight 0.
		addComponent(canvas, gbl, gbc, 1.0, 0, 0, GridBagConstraints.BOTH);
		// Only the horizontal bar is added at startup; the vertical bar appears once content is
		// taller than the viewport.
		if (option.getShowScrollbar()) {
			fixScrollbar(true, false);
		}

		super.setBackground(SystemColor.control);
		initMenu();
		// Focus given to the panel is handed on to the canvas, which owns the key listener.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				canvas.requestFocus();
			}
		});
		canvas.addKeyListener(new HawkCanvasKeyListener(this));
		canvas.addMouseListener(new HawkCanvasMouseListener(this));
		canvas.addMouseMotionListener(new HawkCanvasMouseMotionListener(this));
		canvas.addComponentListener(new HawkCanvasComponentListener(this));
	}

	private void addComponent(Component c, GridBagLayout gbl, GridBagConstraints gbc, double weight,
							  int x, int y, int fill) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.weightx = weight;
		gbc.weighty = weight;
		gbc.fill = fill;
		gbl.setConstraints(c, gbc);
		add(c);
	}

	/**
	 * Builds every item once; the popup is refilled from these items on each right-click rather
	 * than rebuilt. The four option checkboxes live in a submenu and are reached only through it.
	 */
	private void initMenu() {
		Menu menu = null;
		menuItems = new MenuItem[MENU_SIZE];

		popupMenu = new PopupMenu(Resource.getMessage("canvas.menu", null));
		canvas.add(popupMenu);

		createMenuItem(MENU_MAIN_BACK_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_FORWARD_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_SEPARATOR, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_STOP_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_MAIN_RELOAD_INDEX, MENU_ITEM, null, mainMenuItems);
		createMenuItem(MENU_SEPARATOR, MENU_ITEM, null, mainMenuItems);

		menu = (Menu)createMenuItem(MENU_MAIN_OPTION_INDEX, MENU_MENU, null, mainMenuItems);
		createMenuItem(MENU_MAIN_OPTION_IMAGE_INDEX, MENU_CHECK, menu, null);
		createMenuItem(MENU_MAIN_OPTION_BAR_INDEX, MENU_CHECK, menu, null);
		createMenuItem(MENU_MAIN_OPTION_SPINGIF_INDEX, MENU_CHECK, menu, null);
		createMenuItem(MENU_MAIN_OPTION_SPINJPEG_INDEX, MENU_CHECK, menu, null);

		createMenuItem(MENU_LINK_COPY_INDEX, MENU_ITEM, null, linkMenuItems);
		createMenuItem(MENU_IMAGE_OPEN_INDEX, MENU_ITEM, null, imageMenuItems);
		createMenuItem(MENU_IMAGE_COPY_INDEX, MENU_ITEM, null, imageMenuItems);
	}

	/**
	 * Maps the index to its resource key, builds an item of the given type, and stores it in
	 * menuItems unless it is a separator. It then attaches the item to parent and to items when
	 * those are non-null. An unknown index is reported through the Reporter, if there is one, and
	 * returns null. Plain items get a MenuActionListner only when they are not separators;
	 * checkbox items get it as an ItemListener.
	 */
	private MenuItem createMenuItem(int index, int type, Menu parent, Vector items) {
		String menuKey = null;

		// menu
		switch (index) {
		case MENU_MAIN_BACK_INDEX:
			menuKey = MENU_MAIN_BACK;
			break;
		case MENU_MAIN_FORWARD_INDEX:
			menuKey = MENU_MAIN_FORWARD;
			break;
		case MENU_MAIN_STOP_INDEX:
			menuKey = MENU_MAIN_STOP;
			break;
		case MENU_MAIN_RELOAD_INDEX:
			menuKey = MENU_MAIN_RELOAD;
			break;
		case MENU_MAIN_OPTION_INDEX:
			menuKey = MENU_MAIN_OPTION;
			break;
		case MENU_MAIN_OPTION_IMAGE_INDEX:
			menuKey = MENU_MAIN_OPTION_IMAGE;
			break;
		case MENU_MAIN_OPTION_BAR_INDEX:
			menuKey = MENU_MAIN_OPTION_BAR;
			break;
		case MENU_MAIN_OPTION_SPINGIF_INDEX:
			menuKey = MENU_MAIN_OPTION_SPINGIF;
			break;
		case MENU_MAIN_OPTION_SPINJPEG_INDEX:
			menuKey = MENU_MAIN_OPTION_SPINJPEG;
			break;
		case MENU_MAIN_INFO_INDEX:
			menuKey = MENU_MAIN_INFO;
			break;
		case MENU_LINK_COPY_INDEX:
			menuKey = MENU_LINK_COPY;
			break;
		case MENU_IMAGE_OPEN_INDEX:
			menuKey = MENU_IMAGE_OPEN;
			break;
		case MENU_IMAGE_COPY_INDEX:
			menuKey = MENU_IMAGE_COPY;
			break;
		case MENU_SEPARATOR:
			break;
		default:
			Reporter reporter = hawkContext.getReporter();
			if (reporter != null) {
				reporter.report(10,
								Resource.getMessage("internal.error",
													new String[]{"HawkPanel.createMenuItem", "panel menu", ""}),
								0, 0);
			}
			return null;
		}
		// Separators have a null key, so their label and action command become "-".
		// appendPopupMenuItem relies on that label.
		String label = (menuKey == null) ? "-" : Resource.getMessage(menuKey, null);

		// create MenuItem component
		MenuItem mi = null;
		switch (type) {
		case MENU_MENU:
			// Menu
			mi = new Menu(label);
			break;
		case MENU_ITEM:
			// normal menu
			mi = new MenuItem(label);
			if (index != MENU_SEPARATOR) {
				mi.addActionListener(new MenuActionListner(index));
			}
			break;
		case MENU_CHECK:
			mi = new CheckboxMenuItem(label);
			((CheckboxMenuItem)mi).addItemListener(new MenuActionListner(index));
			break;
		}

		// set action command
		mi.setActionCommand((menuKey != null) ? menuKey : "-");
		if (index != MENU_SEPARATOR) {
			menuItems[index] = mi;
		}

		// add to menu
		if (parent != null) {
			parent.add(mi);
		}

		// add to list
		if (items != null) {
			items.addElement(mi);
		}
		return mi;
	}

	//------------------------------------------------------------------------------------------------
	// Public methods

	public Point getScrollPosition() {
		// Returns a copy, so callers cannot move the view by changing the result.
		return new Point(position.x, position.y);
	}

	// Position API from outside.
	public boolean setScrollPosition(int x, int y, boolean force) {
		synchronized (canvasSize) {
			if (!force && 
				(((x > 0) && (x + viewportSize.width > canvasSize.width)) || 
				((y > 0) && (y + viewportSize.height > canvasSize.height)))) {
				return false;
			}
			setScrollPosition(x, y);
			return true;
		}
	}

	/**
	 * Scrolls to the point that itemMap records for an id. When there is no reference, no map or
	 * no matching id, the view stays put and the result is simply force.
	 */
	public boolean setScrollPosition(String reference, boolean force) {
		if ((reference == null) || (itemMap == null)) {
			return force;
		}
		Point position = itemMap.getIdPoint(reference);
		if (position == null) {
			return force;
		}
		return setScrollPosition(position.x, position.y, force);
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

	/**
	 * Reports only the horizontal bar, which follows the user's scrollbar option; the vertical bar
	 * depends on content height.
	 */
	public boolean isVisibleScrollbar() {
		synchronized (canvasSize) {
			return horizontalAdded;
		}
	}

	/**
	 * Hiding removes both bars. Showing restores the horizontal bar and keeps the vertical one as
	 * it was. The choice is also saved in the option.
	 */
	public void setVisibleScrollbar(boolean b) {
		synchronized (canvasSize) {
			fixScrollbar(b, b ? verticalAdded : false);
			option.setShowScrollbar(b);
		}
	}

	public void setPanelListener(PanelListener listener) {
		this.listener = listener;
	}

	//------------------------------------------------------------------------------------------------
	// Interface from loader

	public MediaTracker getMediaTracker() {
		return new MediaTracker(canvas);
	}

	// Add image to canvas.
	//   image: image to add
	//   width: width of image
	public void addImage(Image image, int width, int height) {
		// Images are laid side by side, so widths add up while the height is the tallest seen. The
		// horizontal value is recomputed because the maximum has just grown, and the mirrored
		// value must be adjusted to keep position.x where it was.
		synchronized (canvasSize) {
			canvasSize.width += width;
			canvasSize.height = Math.max(height, canvasSize.height);
			horizontal.setMaximum(Math.max(canvasSize.width, viewportSize.width));
			vertical.setMaximum(Math.max(canvasSize.height, viewportSize.height));
			horizontal.setValue(horizontal.getMaximum() - horizontal.getVisibleAmount() - position.x);

			canvas.addImage(image, width, height);

			// The vertical bar is only added while the horizontal bar is shown, once content is
			// taller than the viewport.
			if (horizontalAdded && canvasSize.height > viewportSize.height) {
				if (!verticalAdded) {
					fixScrollbar(true, true);
				}
			}
		}
	}

	public void addFormItem(FormItem item) {
		canvas.addFormItem(item);
	}

	// Setup canvas before something added.
	public void setupCanvas(Request request) {
		synchronized (canvasSize) {
			this.request = request;

			Document document = request.getDocument();
			canvas.setupScreen(document.getBackColor(), document.getBackImage());
			itemMap = request.getDocument().itemMap;

			canvasSize.width = 0;
			canvasSize.height = 0;
			position.x = 0;
			position.y = 0;
			horizontal.setMaximum(viewportSize.width);
			vertical.setMaximum(viewportSize.height);
			charScale = document.getCharScale();

			// Scroll at one line per each click
			// Block increment is updated by resize method.
			horizontal.setUnitIncrement(charScale.width);
			vertical.setUnitIncrement(charScale.height);

			// Do not scroll horizontal blank.
			horizontal.setBlockIncrement(viewportSize.width - charScale.width);
			// A block step is one viewport minus one character, so one line of the previous view
			// stays visible. With viewport 400 and charScale 16, a page moves 384.
			vertical.setBlockIncrement(viewportSize.height - charScale.height);
		}

		// The bar is out of step with the option, or a vertical bar is left from the previous
		// document; either way the canvas size will change.
		if ((horizontalAdded != option.getShowScrollbar()) || verticalAdded) {
			synchronized (viewportSize) {
				fixScrollbar(option.getShowScrollbar(), false);

				try {
					viewportSize.wait(RESIZE_WAIT);
				} catch (InterruptedException exception) {}
			}
		}

		resetStatus();
	}

	// Repaint specified region.
	public void repaintCanvas(int x, int y, int width, int height) {
		synchronized (canvasSize) {
			// skip regions starting beyond the current canvas.
			if ((canvasSize.width < x) || (canvasSize.height < y)) {
				return;
			}
			canvas.repaintImage(x, y, width, height);
		}
	}

	//------------------------------------------------------------------------------------------------
	// Method of Component

	public void setCursor(int cursor) {
		setCursor(Cursor.getPredefinedCursor(cursor));
	}

	// Return view size.
	// Waits for the first resize while the size is still unknown.
	// Lock: viewportSize
	public Dimension getViewportSize() {
		synchronized (viewportSize) {
			if ((viewportSize.width == 0) && (viewportSize.height == 0)) {
				if (getParent() != null) {
					try {
						viewportSize.wait(RESIZE_WAIT);
					} catch (InterruptedException exception) {
					}
				}
			}
			return new Dimension(viewportSize.width, viewportSize.height);
		}
	}

	public URL getSelectedLink() {
		return currentLink;
	}

	public Component getCanvas() {
		return canvas;
	}

	// Lock: canvasSize
	public void scroll(int sense, int type, int value) {
		synchronized (canvasSize) {
			int x = position.x;
			int y = position.y;

			if (type == SCROLL_UNIT) {
				if (sense == SCROLL_HORIZONTAL) {
					x += charScale.width * value;
				} else {
					y += charScale.height * value;
				}
			} else {
				if (sense == SCROLL_HORIZONTAL) {
					x += (viewportSize.width - charScale.width) * value;
				} else {
					y += (viewportSize.height - charScale.height) * value;
				}
			}
			setScrollPosition(x, y);
		}
	}

	//------------------------------------------------------------------------------------------------
	// Method of Container

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		super.paint(g);

		// The corner depends on bar layout, which componentResized changes while holding this
		// monitor.
		synchronized (viewportSize) {
			// paint corner
			paintCorner(g);
		}
	}

	public void removeNotify() {
		super.removeNotify();
		canvas.cleanup();
	}

	/**
	 * Records the caller's cursor as the default but applies it only when no temporary (hover)
	 * cursor is active. setTemporaryCursor(DEFAULT_CURSOR) applies it later. The cursorType check
	 * skips a redundant set.
	 */
	public void setCursor(Cursor cursor) {
		synchronized (cursorLock) {
			defaultCursorType = cursor.getType();

			if (temporaryCursorType == Cursor.DEFAULT_CURSOR) {
				if (cursorType != defaultCursorType) {
					cursorType = defaultCursorType;

					super.setCursor(cursor);
					canvas.setCursor(cursor);
				}
			}
		}
	}

	public void setToolTipOption(boolean use, long delay, long term) {
		toolTipUse = use;
		toolTipDelay = delay;
		toolTipTerm = term;
	}

	/**
	 * The flag makes any nested call that arrives while the panel or canvas is taking focus return
	 * at once, so the two requests cannot recurse.
	 */
	public void requestFocus() {
		if (callRequestFocus) {
			return;
		}

		callRequestFocus = true;
		super.requestFocus();

		canvas.requestFocus();
		callRequestFocus = false;
	}

	public String paramString() {
		String str = super.paramString();
		return str;
	}

	//------------------------------------------------------------------------------------------------
	// Private methods

	// Call in canvasSize lock.
	// Move position to specified position.
	private void setScrollPosition(int x, int y) {
		x = Math.max(Math.min(x, canvasSize.width - viewportSize.width), 0);
		y = Math.max(Math.min(y, canvasSize.height - viewportSize.height), 0);

		if ((position.x == x) && (position.y == y)) {
			return;
		}
		resetStatus();

		position.x = x;
		position.y = y;
		horizontal.setValue(horizontal.getMaximum() - horizontal.getVisibleAmount() - x);
		vertical.setValue(y);
		canvas.movePosition(x, y);
	}

	/**
	 * Adds a separator between groups, but not before the first one. Each non-separator item is
	 * removed before being added again, so the same item never appears twice in the popup.
	 */
	private void appendPopupMenuItem(Vector src) {
		if (src.size() == 0) return;

		if (popupMenu.getItemCount() > 0) {
			popupMenu.addSeparator();
		}
		for (int i = 0; i < src.size(); i++) {
			MenuItem mi = (MenuItem)src.elementAt(i);
			if ((mi.getLabel() != null) && (mi.getLabel().compareTo("-") != 0)) {
				popupMenu.remove(mi);
			}
			popupMenu.add(mi);
		}
	}

	// Hit test on x, y.
	private URL getLinkURL(int x, int y) {
		synchronized (canvasSize) {
			if (itemMap == null) {
				return null;
			}
			x = position.x + viewportSize.width - x;
			y = position.y + y;
			return itemMap.getLinkURL(x, y);
		}
	}

	// Hit test on x, y.
	private URL getImageURL(int x, int y) {
		synchronized (canvasSize) {
			if (itemMap == null) {
				return null;
			}
			x = position.x + viewportSize.width - x;
			y = position.y + y;
			return itemMap.getImageURL(x, y);
		}
	}

	/**
	 * DEFAULT_CURSOR clears the override and falls back to defaultCursorType. The panel and the
	 * canvas are both updated so the cursor matches over either.
	 */
	private void setTemporaryCursor(int type) {
		synchronized (cursorLock) {
			temporaryCursorType = type;
			if (type == Cursor.DEFAULT_CURSOR) {
				type = defaultCursorType;
			}

			if (cursorType != type) {
				cursorType = type;

				Cursor cursor = Cursor.getPredefinedCursor(cursorType);
				super.setCursor(cursor);
				canvas.setCursor(cursor);
			}
		}
	}

	/**
	 * Adds or removes each bar only when its flag differs. The horizontal bar goes in the row
	 * below the canvas and the vertical bar in the column to its right. validate() re-lays out the
	 * panel, which resizes the canvas and so fires componentResized. The corner is repainted at
	 * once through a Graphics that is disposed afterwards.
	 */
	private void fixScrollbar(boolean h, boolean v) {
		if ((horizontalAdded == h) && (verticalAdded == v)) {
			return;
		}
		GridBagConstraints gbc = new GridBagConstraints();

		if (horizontalAdded != h) {
			if (h) {
				addComponent(horizontal.getComponent(), gbl, gbc, 0.0, 0, 1, GridBagConstraints.HORIZONTAL);
			} else {
				remove(horizontal.getComponent());
			}
			horizontalAdded = h;
		}
		if (verticalAdded != v) {
			if (v) {
				addComponent(vertical.getComponent(), gbl, gbc, 0.0, 1, 0, GridBagConstraints.VERTICAL);
			} else {
				remove(vertical.getComponent());
			}
			verticalAdded = v;
		}
		validate();

		Graphics g = getGraphics();
		if (g != null) {
			try {
				paintCorner(g);
			} finally {
				g.dispose();
			}
		}
	}

	/**
	 * When both bars are shown, the cell where they meet is left empty by the layout. It is filled
	 * with the background from the vertical bar's left and the horizontal bar's top to the panel's
	 * edges.
	 */
	private void paintCorner(Graphics g) {
		if (verticalAdded) {
			Dimension size = getSize();
			Point posH = horizontal.getComponent().getLocation();
			Point posV = vertical.getComponent().getLocation();

			g.setColor(getBackground());
			g.fillRect(posV.x, posH.y, size.width - posH.x, size.height - posV.y);
		}
	}
   
	/**
	 * The caller must ensure itemMap is non-null. Info text takes priority over a tip, and only a
	 * tip switches the cursor to a crosshair. A null or empty result clears the tooltip. The
	 * returned cursor is the one passed in unless a tip was found.
	 */
	private int setupToolTip(int cursor, int x, int y) {
		if (toolTipUse) {
			int rx = position.x + viewportSize.width - x;
			int ry = position.y + y;
			String tip = null;
        
			if ((tip = itemMap.getInfo(rx, ry)) == null) {
				if ((tip = itemMap.getTip(rx, ry)) != null) {
					cursor = Cursor.CROSSHAIR_CURSOR;
				}
			}
			if ((tip != null) && (tip.length() > 0)) {
				canvas.showToolTip(tip, x, y, toolTipDelay, toolTipTerm);
				return cursor;
			}
		}
		canvas.clearToolTip();
		return cursor;
	}

	// Clean temporary status, cursor, and tool tip.
	private void resetStatus() {
		setTemporaryCursor(Cursor.DEFAULT_CURSOR);
		hawkContext.setTemporaryStatus(null);
		canvas.clearToolTip();
	}

	private void copyClipboard(String value) {
		Clipboard clipboard = getToolkit().getSystemClipboard();
		StringSelection data = new StringSelection(value);
		// The StringSelection is passed as both contents and clipboard owner.
		clipboard.setContents(data, data);
	}

	//------------------------------------------------------------------------------------------------
	// Listener for main canvas.

	private static class HawkCanvasKeyListener extends KeyAdapter {
		private KeyEvent oldEvent;
		private final HawkPanel panel;

		private HawkCanvasKeyListener(HawkPanel panel) {
			this.panel = panel;
		}

		/**
		 * Alt+Left and Alt+Right go back and forward, Escape stops, and the other listed keys
		 * scroll. Because x is counted from the right, Left adds to x and Right subtracts. Space
		 * pages like Page Down, or like Page Up with Shift. End jumps to the far end of the
		 * content and Home to its start, both at the top.
		 */
		public void keyPressed(KeyEvent e) {
			boolean isAlt = ((e.getModifiers() & KeyEvent.ALT_MASK) != 0);

			// Drops a repeat of the previous key and modifiers when the event is more than
			// EVENT_DELAY old by the time it is handled. This keeps queued auto-repeats from
			// piling up scrolls.
			if ((e.getWhen() + EVENT_DELAY < System.currentTimeMillis()) &&
				(oldEvent != null) && (oldEvent.getKeyCode() == e.getKeyCode()) &&
				(oldEvent.getModifiers() == e.getModifiers())) {
				return;
			}
			oldEvent = e;

			if (isAlt) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					e.consume();
					if (panel.listener != null) {
						panel.listener.back();
					}
					break;
				case KeyEvent.VK_RIGHT:
					e.consume();
					if (panel.listener != null) {
						panel.listener.forward();
					}
					break;
				}
			} else {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ESCAPE:
					e.consume();
					if (panel.listener != null) {
						panel.listener.stop();
					}
					break;
				case KeyEvent.VK_SPACE:
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_END:
				case KeyEvent.VK_HOME:
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_DOWN:
					e.consume();
					synchronized (panel.canvasSize) {
						int x = panel.position.x;
						int y = panel.position.y;
						switch (e.getKeyCode()) {
						case KeyEvent.VK_SPACE:
							x += (panel.viewportSize.width - panel.charScale.width) * (!e.isShiftDown() ? 1 : -1);
							break;
						case KeyEvent.VK_PAGE_UP:
							x -= (panel.viewportSize.width - panel.charScale.width);
							break;
						case KeyEvent.VK_PAGE_DOWN:
							x += (panel.viewportSize.width - panel.charScale.width);
							break;
						case KeyEvent.VK_END:
							x = panel.canvasSize.width - panel.viewportSize.width;
							y = 0;
							break;
						case KeyEvent.VK_HOME:
							x = 0;
							y = 0;
							break;
						case KeyEvent.VK_LEFT:
							x += panel.charScale.width;
							break;
						case KeyEvent.VK_UP:
							y -= panel.charScale.height;
							break;
						case KeyEvent.VK_RIGHT:
							x -= panel.charScale.width;
							break;
						case KeyEvent.VK_DOWN:
							y += panel.charScale.height;
							break;
						}
						// The private setter clamps, so End on content narrower than the viewport
						// lands at 0.
						panel.setScrollPosition(x, y);
					}
					break;
				}
			}
		}
	}

	private static class HawkCanvasComponentListener extends ComponentAdapter {
		private final HawkPanel panel;

		private HawkCanvasComponentListener(HawkPanel panel) {
			this.panel = panel;
		}

		/**
		 * Stores the new canvas size under both locks, then wakes any thread waiting in
		 * setupCanvas or getViewportSize. The scrollbar ranges and steps are then rebuilt, and the
		 * vertical bar is shown or hidden to match the content height.
		 */
		public void componentResized(ComponentEvent e) {
			boolean reload = false;

			synchronized (panel.canvasSize) {
				synchronized (panel.viewportSize) {
					Dimension size = panel.canvas.getSize();
					// Only a height change with content already loaded asks for a reload; a width
					// change only rescrolls.
					reload = (panel.canvasSize.width > 0) && (panel.viewportSize.height != size.height);
					panel.viewportSize.width = size.width;
					panel.viewportSize.height = size.height;
					panel.viewportSize.notifyAll();
				}

				panel.horizontal.setMaximum(Math.max(panel.canvasSize.width, panel.viewportSize.width));
				panel.vertical.setMaximum(Math.max(panel.canvasSize.height, panel.viewportSize.height));
				panel.horizontal.setVisibleAmount(panel.viewportSize.width);
				panel.vertical.setVisibleAmount(panel.viewportSize.height);

				// Do not scroll horizontal blank.
				panel.horizontal.setBlockIncrement(panel.viewportSize.width - panel.charScale.width);
				panel.vertical.setBlockIncrement(panel.viewportSize.height - panel.charScale.height);

				if (panel.horizontalAdded) {
					panel.fixScrollbar(panel.horizontalAdded, panel.canvasSize.height > panel.viewportSize.height);
				}
			}
			// Reload when the viewport height has changed
			if (reload && (panel.listener != null) && panel.listener.canReload()) {
				panel.listener.reload(false);
			}
		}
	}

	// Mouse listener for Canvas component
	private static class HawkCanvasMouseListener extends MouseAdapter {
		private final HawkPanel panel;

		private HawkCanvasMouseListener(HawkPanel panel) {
			this.panel = panel;
		}

		/**
		 * Right-click or a popup trigger refills the popup. The main items appear only when the
		 * point is on neither a link nor an image, and link and image items are added as they
		 * apply. Middle-click or Alt-click on a link opens it with the current document's URL, the
		 * Shift state and the Alt state. A plain left-click on a link is consumed without opening
		 * anything here.
		 */
		public void mouseClicked(MouseEvent e) {
			Component eventComponent = e.getComponent();
			eventComponent.requestFocus();

			if (panel.itemMap != null) {
				panel.setupToolTip(Cursor.DEFAULT_CURSOR, e.getX(), e.getY());
			}

			// no event listener
			if (panel.listener == null) {
				return;
			}

			panel.currentLink = panel.getLinkURL(e.getX(), e.getY());
			panel.currentImage = panel.getImageURL(e.getX(), e.getY());
			if (e.isPopupTrigger() || ((e.getModifiers() & KeyEvent.BUTTON3_MASK) == KeyEvent.BUTTON3_MASK)) {
				panel.popupMenu.removeAll();
				if ((panel.currentLink == null) && (panel.currentImage == null)) {
					panel.menuItems[MENU_MAIN_BACK_INDEX].setEnabled(panel.listener.canBack());
					panel.menuItems[MENU_MAIN_FORWARD_INDEX].setEnabled(panel.listener.canForward());
					panel.menuItems[MENU_MAIN_STOP_INDEX].setEnabled(panel.listener.canStop());
					panel.menuItems[MENU_MAIN_RELOAD_INDEX].setEnabled(panel.listener.canReload());
					((CheckboxMenuItem)panel.menuItems[MENU_MAIN_OPTION_IMAGE_INDEX]).setState(!panel.option.getLoadImage());
					((CheckboxMenuItem)panel.menuItems[MENU_MAIN_OPTION_BAR_INDEX]).setState(!panel.option.getShowScrollbar());
					((CheckboxMenuItem)panel.menuItems[MENU_MAIN_OPTION_SPINGIF_INDEX]).setState(panel.option.getSpinGifImage());
					((CheckboxMenuItem)panel.menuItems[MENU_MAIN_OPTION_SPINJPEG_INDEX]).setState(panel.option.getSpinJpegImage());
					panel.appendPopupMenuItem(panel.mainMenuItems);
				}
				if (panel.currentLink != null) {
					panel.appendPopupMenuItem(panel.linkMenuItems);
				}
				if (panel.currentImage != null) {
					panel.appendPopupMenuItem(panel.imageMenuItems);
				}
				panel.popupMenu.show(e.getComponent(), e.getX(), e.getY());
				e.consume();
				return;
			}
			if (panel.currentLink != null) {
				if (((e.getModifiers() & KeyEvent.BUTTON2_MASK) == KeyEvent.BUTTON2_MASK) ||
					((e.getModifiers() & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK)) {
					panel.resetStatus();
					panel.listener.openHawk(new Request(
						panel.currentLink,
						null,
						panel.request.getDocument().url,
						null,
						e.isShiftDown(),
						(e.getModifiers() & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK,
						2));
				}
				e.consume();
			}
		}

		public void mouseExited(MouseEvent e) {
			panel.resetStatus();
		}
	}

	private static class HawkCanvasMouseMotionListener extends MouseMotionAdapter {
		private final HawkPanel panel;

		private HawkCanvasMouseMotionListener(HawkPanel panel) {
			this.panel = panel;
		}

		// Move mouse without button
		public void mouseMoved(MouseEvent e) {
			int cursor = Cursor.DEFAULT_CURSOR;
			String status = null;
                
			synchronized (panel.canvasSize) {
				if (panel.itemMap == null) {
					return;
				}
				cursor = panel.setupToolTip(cursor, e.getX(), e.getY());
                
				URL href = panel.getLinkURL(e.getX(), e.getY());
				if (href != null) {
					cursor = Cursor.HAND_CURSOR;
					status = href.toString();
				}
			}

			e.consume();
			panel.setTemporaryCursor(cursor);
			panel.hawkContext.setTemporaryStatus(status);
		}
	}

	/**
	 * One instance per item, fixed to its index. Plain items go through actionPerformed and
	 * checkbox items through itemStateChanged.
	 */
	private class MenuActionListner implements ActionListener, ItemListener {
		private int index = 0;

		private MenuActionListner(int index) {
			this.index = index;
		}

		// Catch event from menu
		public void actionPerformed(ActionEvent e) {
			// Action items do nothing without a listener; the checkbox options below still work
			// without one.
			if (listener != null) {
				boolean isShift = ((e.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
				boolean isCtrl = ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0);

				switch (index) {
				case MENU_MAIN_BACK_INDEX:
					listener.back();
					break;
				case MENU_MAIN_FORWARD_INDEX:
					listener.forward();
					break;
				case MENU_MAIN_STOP_INDEX:
					listener.stop();
					break;
				case MENU_MAIN_RELOAD_INDEX:
					// Ctrl held when the item is chosen is passed through to reload.
					listener.reload(isCtrl);
					break;
				case MENU_LINK_COPY_INDEX:
					// currentLink and currentImage come from the click that opened the popup,
					// which shows these items only when the matching URL was found.
					copyClipboard(currentLink.toString());
					break;
				case MENU_IMAGE_OPEN_INDEX:
					listener.openHawk(new Request(
						currentImage,
						null,
						request.getDocument().url,
						null,
						isShift,
						false,
						2));
					break;
				case MENU_IMAGE_COPY_INDEX:
					copyClipboard(currentImage.toString());
					break;
				}
			}
		}

		// Catch event from check box menu items.
		public void itemStateChanged(ItemEvent e) {
			boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

			switch (index) {
			case MENU_MAIN_OPTION_IMAGE_INDEX:
				option.setLoadImage(!selected);
				break;
			case MENU_MAIN_OPTION_BAR_INDEX:
				setVisibleScrollbar(!selected);
				break;
			case MENU_MAIN_OPTION_SPINGIF_INDEX:
				option.setSpinGifImage(selected);
				break;
			case MENU_MAIN_OPTION_SPINJPEG_INDEX:
				option.setSpinJpegImage(selected);
				break;
			}
		}
	}

	// Call this listener when scroller bar moved.
	private class ScrollbarListener implements AdjustmentListener {
		private static final int HORIZONTAL = 0;
		private static final int VERTICAL = 1;

		private boolean isHorizontal;
		private PanelScrollbar scrollbar;

		private ScrollbarListener(int orientation, PanelScrollbar scrollbar) {
			this.isHorizontal = orientation == HORIZONTAL;
			this.scrollbar = scrollbar;
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			synchronized (canvasSize) {
				if (isHorizontal) {
					// Reverses the mirroring done by setScrollPosition: with maximum 1000, visible
					// 400 and value 600, x is 0, so the bar at its right end shows the start.
					position.x = scrollbar.getMaximum() - scrollbar.getVisibleAmount() - scrollbar.getValue();
				} else {
					position.y = scrollbar.getValue();
				}
				canvas.movePosition(position.x, position.y);
			}
		}
	}
}
