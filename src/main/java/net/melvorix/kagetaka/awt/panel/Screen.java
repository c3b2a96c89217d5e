/*
 * Shows a rendered page as a row of image tiles laid out from right to left, scrolled by a
 * position measured from the page's right edge. Rendering code adds or replaces tiles with
 * setImage and sets a scroll target with movePosition. paint then adopts that target, places the
 * embedded form components, draws the visible tiles and background, and paints the components and
 * tool tip on top. All shared state is guarded by lock, and getItem maps a screen point back to a
 * tile's item map.
 */
package net.melvorix.kagetaka.awt.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import net.melvorix.kagetaka.awt.Drawer;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.InnerToolTip;
import net.melvorix.kagetaka.rendering.Background;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.ItemMap;

class Screen extends Container {
	private static final int TIP_BOTTOM = 16+6;
	/**
	 * Selectors for getItem's type argument; any other value yields null.
	 */
	static final int ITEM_LINK = 0;
	static final int ITEM_URL = 1;
	static final int ITEM_TIP = 2;
	static final int ITEM_INFO = 3;

	private HawkContext context;
	private Object lock = new Object();

	/**
	 * Size and scroll position used by the last paint; positionNext holds the requested scroll
	 * until paint copies it over.
	 */
	private Dimension screenSize = new Dimension(0, 0);
	private Point positionCurrent = new Point(0, 0);
	private Point positionNext = new Point(0, 0);
	/**
	 * Tiles in page order, the first at the right; only the first tilesCount entries are live, and
	 * the array grows on demand.
	 */
	private Tile[] tiles = new Tile[10];
	private int tilesCount;
	private Background background;
	private ToolTip toolTip;
	private Vector formItems = new Vector();

	Screen(HawkContext context) {
		this.context = context;
		setLayout(null);
	}

	/**
	 * Appends a tile when index is -1, otherwise replaces that tile's image, and returns the
	 * tile's index. totalSize is updated in place: an append adds the width and keeps the larger
	 * height, while a replacement recomputes both over all tiles.
	 */
	int setImage(int index, Image image, int width, int height, ItemMap itemMap, Dimension totalSize) {
		int tilesIndex;
		Tile tile;
		boolean resize;
		synchronized(lock) {
			if (index == -1) {
				tilesIndex = tilesCount++;
				if (tilesIndex == tiles.length) {
					// The array doubles up to 300 tiles and then grows by half, e.g. 10 becomes 20
					// and 400 becomes 600.
					int newSize = (int) (tilesIndex * ( tilesIndex > 300 ? 1.5 : 2.0 ));
					Tile[] newTiles = new Tile[newSize];
					System.arraycopy(tiles, 0, newTiles, 0, tilesIndex);
					tiles = newTiles;
				}
				tile = tiles[tilesIndex] = new Tile((tilesIndex > 0) ? tiles[tilesIndex - 1] : null);
				resize = false;
			}else{
				tilesIndex = index;
				tile = tiles[tilesIndex];
				resize = tile.width != width;
				if (tile.image != null) {
					tile.image.flush();
				}
			}
			tile.reset(image, width, height, itemMap);
			// A changed width shifts every later tile. move runs in order because each tile reads
			// its predecessor's left edge, which has just been updated.
			if (resize) {
				for(int i = tilesIndex + 1; i < tilesCount; ++i) {
					tiles[i].move();
				}
			}

			if (index == -1) {
				totalSize.width += width;
				totalSize.height = Math.max(height, totalSize.height);
			}else{
				height = 0;
				width = 0;
				for(int i = 0; i < tilesCount; ++i) {
					tile = tiles[i];
					width += tile.width;
					height = Math.max(tile.height, height);
				}
				totalSize.width = width;
				totalSize.height = height;
			}
		}
		if (isShowing()) {
			// Repaints a screen-wide strip ending at this tile's right edge on screen, covering
			// the tile and everything to its left that may have moved.
			repaintImage(tiles[tilesIndex].right, 0, screenSize.width, screenSize.height);
		}
		return tilesIndex;
	}

	void addFormItem(FormItem item) {
		Component c = item.getComponent();
		c.setVisible(false);
		// The component starts hidden; allocateFormItem shows it only when it overlaps the visible
		// area.
		add(c);
		synchronized(lock) {
			// A redraw of the page shows the same item again at its new place.
			if (!formItems.contains(item)) formItems.addElement(item);
			allocateFormItem(item, positionCurrent.x, positionCurrent.y, screenSize.width, screenSize.height);
		}
	}

	void repaintImage(int x, int y, int width, int height) {
		if (isShowing()) {
			synchronized(lock) {
				// Converts a page rectangle, measured from the page's right edge, to screen
				// coordinates: screen x = scroll x + screen width - the rectangle's page right
				// edge.
				repaint(positionCurrent.x + screenSize.width - (x + width), y, width, height);
			}
		}
	}

	void setupScreen(Background background) {
		synchronized(lock) {
			positionCurrent.x = 0;
			positionCurrent.y = 0;
			positionNext.x = 0;
			positionNext.y = 0;

			// Only tiles holding an image are flushed and cleared; with tilesCount reset to 0,
			// later appends overwrite the slots.
			for(int i = 0; i < tilesCount; ++i) {
				if (tiles[i].image != null) {
					tiles[i].image.flush();
					tiles[i] = null;
				}
			}
			tilesCount = 0;
			if (formItems.size() > 0) {
				for(int i = formItems.size()-1; i >= 0; --i) {
					((FormItem) formItems.elementAt(i)).dispose();
				}
				formItems.removeAllElements();
				removeAll();
			}
			this.background = background;
			super.setBackground((background != null) ? background.getColor() : null);
		}
	}

	/**
	 * Only records the target; paint applies it on the next redraw.
	 */
	void movePosition(int x, int y) {
		synchronized(lock) {
			positionNext.x = x;
			positionNext.y = y;
		}
		if (isShowing()) {
			repaint();
		}
	}

	Object getItem(int type, int x, int y) {
		Tile tile;
		synchronized(lock) {
			if (tilesCount == 0) {
				return null;
			}

			// Screen point to page coordinates: with scroll x 100 and screen width 800, screen x
			// 700 becomes page x 200, which is then made relative to the tile's right edge.
			x = positionCurrent.x + screenSize.width - x;
			y += positionCurrent.y;

			int index = getTileIndex(x);
			if (index == -1) {
				return null;
			}
			tile = tiles[index];
			x -= tile.right;
		}

		switch(type) {
		case ITEM_LINK:
			return tile.itemMap.getLink(x, y);
		case ITEM_URL:
			return tile.itemMap.getURL(x, y);
		case ITEM_TIP:
			return tile.itemMap.getTip(x, y);
		case ITEM_INFO:
			return tile.itemMap.getInfo(x, y);
		default:
			return null;
		}
	}

	void showToolTip(String tip, int x, int y, long delay, long term) {
		synchronized (lock) {
			if (toolTip == null) {
				// The 44-pixel bottom inset goes with the 22-pixel downward shift of the tip below
				// the given point.
				toolTip = new ToolTip(this, context, delay, term, new Insets(0, 0, 44, 0));
			}else{
				toolTip.setDelay(delay);
				toolTip.setTerm(term);
			}
			toolTip.showTip(tip, x, y + 22,
					screenSize.width, screenSize.height, getFont());
		}
	}

	void clearToolTip() {
		synchronized (lock) {
			if (toolTip != null) {
				toolTip.cancel();
			}
		}
	}

	void componentResized() {
		synchronized(lock) {
			Dimension size = getSize();
			if (screenSize.equals(size)) {
				return;
			}
			// When the view grows taller, the vertical scroll moves up by the growth but not below
			// 0; e.g. height 400 to 500 with y 300 gives 200.
			if (size.height > screenSize.height) {
				positionNext.y = Math.max(positionNext.y - (size.height - screenSize.height) , 0);
			}
		}
		if (isShowing()) {
			repaint();
		}
	}

	void cleanup() {
		synchronized(lock) {
			if (toolTip != null) {
				toolTip.dispose();
				toolTip = null;
			}
			setupScreen(null);
		}
	}

	/**
	 * Goes straight to paint, skipping the default clearing step.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	public void paint(Graphics g) {
		synchronized(lock) {
			Dimension size = getSize();
			int oldX = positionCurrent.x;
			int oldY = positionCurrent.y;
			int posX = positionNext.x;
			int posY = positionNext.y;

			if (formItems.size() > 0) {
				// Form components are repositioned only when the size or scroll has changed since
				// the last paint.
				if (!size.equals(screenSize) || posX != oldX || posY != oldY) {
					allocateFormItems(posX, posY, size.width, size.height);
				}
			}

			screenSize = size;
			positionCurrent.x = posX;
			positionCurrent.y = posY;

			int distX = size.width;
			int index;
			if (tilesCount > 0 && (index = getTileIndex(posX)) >= 0) {
				Tile tile = tiles[index];
				final int h = size.height;
				// distX becomes the screen x of this tile's right edge; e.g. width 800, scroll 100
				// and tile right 0 give 900, so a 500-wide tile spans 400 to 900.
				distX -= tile.right - posX;

				// tiles are laid out from right to left
				do {
					if (tile.image != null) {
						int x2 = distX;
						int y2 = Math.min(tile.height - posY, h);
						int x1 = distX -= tile.width;

						g.drawImage(tile.image,
								x1, 0,
								x2, y2,
								0, posY,
								tile.width, Math.min(tile.height, h + posY),
								this);

						// Below a tile shorter than the view, the background fills the rest of its
						// column.
						if (y2 < h && background != null) {
							drawBackground(g, x1, y2, x2, h, size.width, posX, posY);
						}
					}
					tile = tile.next;
				}while(++index < tilesCount && distX > 0);
			}

			// Any strip left of the last drawn tile is filled with background.
			if (distX > 0 && background != null) {
				drawBackground(g, 0, 0, distX, size.height, size.width, posX, posY);
			}
			paintItem(g);
		}
	}

	public boolean isFocusTraversable() {
		return true;
	}
	protected String paramString() {
		return super.paramString();
	}

	// binary search for the tile at x, skipping zero-width tiles
	private int getTileIndex(int x) {
		// Needs tilesCount > 0. Returns -1 when x is at or beyond the last tile's left edge;
		// otherwise returns the last tile whose right edge is at most x, moved forward past
		// zero-width tiles.
		Tile[] tiles = this.tiles;
		final int tilesCount = this.tilesCount;
		if (tiles[tilesCount - 1].left <= x) {
			return -1;
		}

		int r;
		int start = 0;
		int end = tilesCount;
		while(start + 1 < end) {
			int middle = (end + start) / 2;
			if ((r = tiles[middle].right) == x) {
				start = middle;
				break;
			}else if (r < x) {
				start = middle;
			}else{
				end = middle;
			}
		}
		for(; tiles[start].width == 0; ++start) ;
		return start;
	}

	private void drawBackground(Graphics g, int x1, int y1, int x2, int y2, int width, int posX, int posY) {
		// The offsets passed are the page coordinates of the region's right edge and top, so the
		// background pattern scrolls with the page.
		background.draw(new DirectDrawer(g),
				x1, y1, x2 - x1, y2 - y1,
				width, posX + width - x2, posY + y1);
	}

	private void allocateFormItems(int posX, int posY, int width, int height) {
		for(int i = formItems.size()-1; i >= 0; --i) {
			allocateFormItem((FormItem) formItems.elementAt(i), posX, posY, width, height);
		}
	}

	/**
	 * The item is shown when its box touches the view rectangle, edges included, and is placed at
	 * screen x = scroll x + view width - item page x - item width.
	 */
	private void allocateFormItem(FormItem item, int posX, int posY, int width, int height) {
		Point pos = item.getPosition();
		Dimension size = item.getSize();
		Component c = item.getComponent();
		if (pos.x + size.width >= posX && pos.y + size.height >= posY &&
				pos.x <= posX + width && pos.y <= posY + height) {
			c.setBounds(posX + (width - pos.x) - size.width, pos.y - posY, size.width, size.height);
			c.setVisible(true);
		}else{
			c.setVisible(false);
		}
	}

	/**
	 * Form components are painted here onto the screen's graphics, each clipped to its bounds, and
	 * the tool tip is painted last so it lies on top.
	 */
	private void paintItem(Graphics g) {
		for(int i = formItems.size()-1; i >= 0; --i) {
			Component c;
			if ((c = ((FormItem) formItems.elementAt(i)).getComponent()) != null && c.isVisible()) {
				Rectangle r = c.getBounds();
				Graphics cg = g.create(r.x, r.y, r.width, r.height);
				try{
					c.paintAll(cg);
				}finally{
					cg.dispose();
				}
			}
		}
		if (toolTip != null) {
			toolTip.paint(g);
		}
	}

	private final class Tile {
		private Image image;
		private ItemMap itemMap;
		private int width;
		private int height;
		/**
		 * Distances of the tile's right and left edges from the page's right edge; move derives
		 * them from the previous tile, so right equals prev.left.
		 */
		private int right;
		private int left;
		private Tile next;
		private Tile prev;

		private Tile(Tile prev) {
			this.prev = prev;
			if (prev != null) {
				prev.next = this;
			}
		}
		private void reset(Image image, int width, int height, ItemMap itemMap) {
			this.image = image;
			this.width = width;
			this.height = height;
			this.itemMap = itemMap;
			this.move();
		}
		private void move() {
			right = (prev != null) ? prev.left : 0;
			left = right + width;
		}
	}

	/**
	 * Routes the tip's repaint requests to the screen, since the tip is drawn inside Screen.paint.
	 */
	private static final class ToolTip extends InnerToolTip {
		private final Screen screen;
		private ToolTip(Screen screen, ImageCreator creator, long delay, long term, Insets fix) {
			super(creator, delay, term, fix);
			this.screen = screen;
		}
		public void repaint(int x, int y, int width, int height) {
			screen.repaint(x, y, width, height);
		}
	}

	/**
	 * Adapts Graphics to Drawer for background drawing, with the screen as image observer.
	 */
	private final class DirectDrawer implements Drawer {
		private Graphics g;
		private DirectDrawer(Graphics g) {
			this.g = g;
		}
		public void setColor(Color color) {
			g.setColor(color);
		}
		public void fillRect(int x, int y, int width, int height) {
			g.fillRect(x, y, width, height);
		}
		public void drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
			g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, Screen.this);
		}
	}
}
