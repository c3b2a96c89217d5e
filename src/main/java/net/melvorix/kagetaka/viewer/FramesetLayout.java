/*
 * Positions child components as a nested grid of frames described by a FrameItem tree, and lets
 * the user drag the borders between frames to resize them. Leaf items are matched to components in
 * add order through a running index that preferredFrameset and layoutFrameset both pass through
 * the tree, column by column and row by row within each column. Each layoutContainer pass rebuilds
 * frameLines, the thin strips along shared borders. The mouse listeners hit-test those strips to
 * set the cursor and start a Drag. On release, moveTo rewrites the two neighbours' sizes as
 * percentages and revalidates the panel, which runs layoutContainer again; dispose detaches the
 * listeners.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.util.Vector;

import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.token.Value;

//-----------------------------------------------------------------------------
/// フレームセットのレイアウトマネージャ.
//-----------------------------------------------------------------------------
class FramesetLayout implements LayoutManager2, Serializable {

	private static final Cursor DEFAULT_CURSOR
		= Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Shown over a border between rows, which moves up and down.
	 */
	private static final Cursor VERTICAL_CURSOR
		= Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	/**
	 * Shown over a border between columns, which moves left and right.
	 */
	private static final Cursor HORIZONTAL_CURSOR
		= Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Line.sense values: RESIZE_VERTICAL marks a border between two columns and RESIZE_HORIZONTAL
	 * a border between two rows; no Line here is built with RESIZE_NONE.
	 */
	private static final int RESIZE_NONE       = 0;
	private static final int RESIZE_VERTICAL   = 1;
	private static final int RESIZE_HORIZONTAL = 2;

	/**
	 * Smallest frame extent in pixels: calculateSize raises fixed and starred sizes to it, and
	 * moveTo clamps a drag so neither neighbour drops below it.
	 */
	private static final int MIN_SIZE = 8;

	//-----------------------------------------------------------------------
	/// フレームコンテナ.
	//-----------------------------------------------------------------------
	private ViewerPanel viewerPanel;
	/**
	 * Its getItems() grid is the top-level frameset; a cell whose own getItems() is non-null
	 * becomes a nested frameset.
	 */
	private FrameItem rootItem;
	/**
	 * Components in the order they were added; the n-th leaf reached in the tree walk is given the
	 * n-th component.
	 */
	private Vector components = new Vector();
	/**
	 * Border strips from the last layoutContainer pass, replaced as a whole each pass and scanned
	 * by setupMouseCursor.
	 */
	private Vector frameLines = new Vector();

	/**
	 * Non-null only between a press on a draggable border and the next release or middle/right
	 * press.
	 */
	Drag resizeStart;
	/**
	 * Both listeners are kept so dispose can remove the same instances from the panel.
	 */
	private MouseListener mouseListener;
	MouseMotionListener mouseMotionListener;

	//-----------------------------------------------------------------------
	/// コンストラクタ.
	//-----------------------------------------------------------------------
	public FramesetLayout(ViewerPanel viewerPanel, FrameItem rootItem) {
		this.viewerPanel = viewerPanel;
		this.rootItem = rootItem;
		viewerPanel.addMouseListener(mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A middle or right button press cancels any drag in progress and restores the
				// default cursor.
				if ((e.getModifiers() & (InputEvent.BUTTON3_MASK
						| InputEvent.BUTTON2_MASK)) != 0) {
					resetMouseCursor();
					resizeStart = null;
					return;
				}
				Line line;
				// setupMouseCursor both updates the cursor and returns the resizable border under
				// the point; a press off any border starts no drag.
				if ((line = setupMouseCursor(e.getX(), e.getY())) != null) {
					resizeStart = new Drag(line, e.getX(), e.getY());
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				Drag start;
				if (null != (start = resizeStart)) {
					// Cleared before moveTo so the drag ends whatever moveTo returns.
					resizeStart = null;
					// Only a primary-button release applies the move; if moveTo had to clamp it or
					// another button was released, the cursor goes back to default.
					if (((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
							&& moveTo(start, e.getX(), e.getY())) {
						return;
					}
					resetMouseCursor();
				}
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				// Entering the panel updates the cursor exactly as a move would.
				mouseMotionListener.mouseMoved(e);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				// During a drag the resize cursor is kept even after the pointer leaves the panel.
				if (resizeStart == null) {
					resetMouseCursor();
				}
			}
		});
		viewerPanel.addMouseMotionListener(mouseMotionListener = new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				// フレーム位置移動の途中経過は表示しない
			}
			public void mouseMoved(MouseEvent e) {
				// While any button is down the cursor is left unchanged.
				if ((e.getModifiers() & (InputEvent.BUTTON1_MASK
						| InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0) {
					return;
				}
				setupMouseCursor(e.getX(), e.getY());
			}
		});
	}

	//-----------------------------------------------------------------------
	/// コンポーネントの追加.
	//-----------------------------------------------------------------------
	public void addLayoutComponent(Component comp, Object constraints) {
		// The constraints are ignored; the order of addition alone decides which leaf a component
		// fills.
		synchronized (comp.getTreeLock()) {
			components.addElement(comp);
		}
	}
	public void addLayoutComponent(String name, Component comp) {
		synchronized (comp.getTreeLock()) {
			addLayoutComponent(comp, null);
		}
	}

	//-----------------------------------------------------------------------
	/// コンポーネントの削除.
	//-----------------------------------------------------------------------
	public void removeLayoutComponent(Component comp) {
		synchronized (comp.getTreeLock()) {
			components.removeElement(comp);
		}
	}

	//-----------------------------------------------------------------------
	/// 推奨サイズの取得.
	//-----------------------------------------------------------------------
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension size = new Dimension(0, 0);
			// With no components only the insets count; otherwise the root grid is measured from
			// preferred sizes (minimumLayoutSize uses the same walk with minimum sizes).
			if (components.size() > 0) {
				preferredFrameset(0, rootItem.getItems(), size, true);
			}
			return new Dimension(
				insets.left + insets.right + size.width,
				insets.top + insets.bottom + size.height
			);
		}
	}

	//-----------------------------------------------------------------------
	/// 最小サイズの取得.
	//-----------------------------------------------------------------------
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension size = new Dimension(0, 0);
			if (components.size() > 0) {
				preferredFrameset(0, rootItem.getItems(), size, false);
			}
			return new Dimension(
				insets.left + insets.right + size.width,
				insets.top + insets.bottom + size.height
			);
		}
	}

	//-----------------------------------------------------------------------
	/// 最大サイズの取得.
	//-----------------------------------------------------------------------
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	//-----------------------------------------------------------------------
	/// レイアウト X アラインメントを取得.
	//-----------------------------------------------------------------------
	public float getLayoutAlignmentX(Container parent) {
		return 0.5f;
	}

	//-----------------------------------------------------------------------
	/// レイアウト Y アラインメントを取得.
	//-----------------------------------------------------------------------
	public float getLayoutAlignmentY(Container parent) {
		return 0.5f;
	}

	//-----------------------------------------------------------------------
	/// レイアウトが無効.
	//-----------------------------------------------------------------------
	public void invalidateLayout(Container target) {
	}

	//-----------------------------------------------------------------------
	/// レイアウト.
	//-----------------------------------------------------------------------
	public void layoutContainer(Container parent) {
		Vector lines;
		synchronized (parent.getTreeLock()) {
			// Without components the previous frameLines stay in place.
			if (components.size() == 0) {
				return;
			}
			Insets insets = parent.getInsets();
			Dimension size = parent.getSize();
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
			// Strips are collected in a fresh vector and swapped in only after the whole tree is
			// laid out, so frameLines never holds a partial set.
			lines = new Vector();
			layoutFrameset(0, rootItem.getItems(), insets.left, insets.top, size.width, size.height, lines);
			frameLines = lines;
		}
	}

	//-----------------------------------------------------------------------
	/// 文字列化.
	//-----------------------------------------------------------------------
	public String toString() {
		return super.toString();
	}

	//-----------------------------------------------------------------------
	/// リソースを解放しコンテナへの参照を削除する.
	//-----------------------------------------------------------------------
	void dispose() {
		viewerPanel.removeMouseListener(mouseListener);
		viewerPanel.removeMouseMotionListener(mouseMotionListener);
	}

	//-----------------------------------------------------------------------
	/// フレームセットの推奨サイズを計算する.
	//-----------------------------------------------------------------------
	private int preferredFrameset(int index, FrameItem[][] items, Dimension psize, boolean preferred) {

		// Each column is as wide as its widest cell and as tall as its cells stacked; columns then
		// sit side by side. Example: cells 100x50 and 80x30 make a 100x80 column, and next to a
		// 60x120 column the frameset needs 160x120.
		for (int c = 0; c < items.length; c++) {
			Dimension rsize = new Dimension(0, 0);

			// X 分割領域
			for (int r = 0; r < items[c].length; r++) {
				// フレームセットまたはフレーム
				Dimension size;
				FrameItem[][] children; 
				// A nested grid is measured recursively and uses up one component per leaf; the
				// returned index continues from there.
				if ((children = items[c][r].getItems()) != null) {
					size = new Dimension(0, 0);
					index = preferredFrameset(index, children, size, preferred);
				} else {
					// A leaf beyond the component list counts as 0x0 but still advances the index.
					if (index < components.size()) {
						if (preferred) {
							size = ((Component)components.elementAt(index)).getPreferredSize();
						} else {
							size = ((Component)components.elementAt(index)).getMinimumSize();
						}
					} else {
						size = new Dimension(0, 0);
					}
					index++;
				}
				rsize.width = Math.max(size.width, rsize.width);
				rsize.height += size.height;
			}

			// 右方向
			psize.width += rsize.width;
			psize.height = Math.max(rsize.height, psize.height);
		}

		// Index of the first component not yet matched, for the caller's next cell.
		return index;
	}

	//-----------------------------------------------------------------------
	/// フレームセットのレイアウト.
	//-----------------------------------------------------------------------
	private int layoutFrameset(int index, FrameItem[][] items, int x, int y, int width, int height, Vector lines) {

		// サイズチェック
		int[] widths = calculateSize(items, true, width);
		// Column widths come from items[i][0] and row heights from items[0][i], so only the first
		// row and column carry the grid's sizes.
		int[] heights = calculateSize(items, false, height);

		// 境界線を準備
		int lx = x + width;
		// vs[k] flags a draggable border at column edge k and hs[k] one at row edge k; edge 0 is
		// the right side, because lx starts at the right and columns are placed leftward, and the
		// top.
		boolean[] vs = new boolean[widths.length + 1];
		boolean[] hs = new boolean[heights.length + 1];

		// A column with any bordered cell marks both of its edges; one such cell suffices, hence
		// the break.
		for (int c = widths.length - 1; c >= 0; c--) {
			for (int r = heights.length - 1; r >= 0; r--) {
				if (items[c][r].getBorder()) {
					vs[c + 1] = true; vs[c] = true;
					break;
				}
			}
		}
		for (int r = heights.length - 1; r >= 0; r--) {
			for (int c = widths.length - 1; c >= 0; c--) {
				if (items[c][r].getBorder()) {
					hs[r + 1] = true; hs[r] = true;
					break;
				}
			}
		}

		// 端の場合は境界無し
		vs[vs.length - 1] = false;
		// The outer edges of a frameset never get a draggable border, whatever the cells say.
		vs[0] = false;
		hs[hs.length - 1] = false;
		hs[0] = false;

		//-------------------------------------------------------------------
		// レイアウトを実施
		for (int c = 0; c < items.length; c++) {

			// X 分割領域
			lx -= widths[c];
			// ly restarts at the top for each column; rows run downward.
			int ly = y;
			for (int r = 0; r < items[c].length; r++) {

				// フレームセットまたはフレーム
				FrameItem[][] children; 
				// A nested frameset fills the whole cell and adds its strips to the same vector.
				if ((children = items[c][r].getItems()) != null) {
					index = layoutFrameset(index, children, lx, ly, widths[c], heights[r], lines);
				} else {
					if (index < components.size()) {
						// 境界線
						boolean border = items[c][r].getBorder();
						// Each side is inset 2 pixels when the cell has a border and 1 more where
						// a flagged edge lies; right pairs with vs[c] because column 0 is
						// rightmost. Example: a bordered cell flagged on both sides in a 200-wide
						// column has fixLeft = fixRight = 3 and a 194-wide component.
						int fixRight = (border? 2: 0) + (vs[c]? 1: 0);
						int fixLeft = (border? 2: 0) + (vs[c + 1]? 1: 0);
						int fixTop = (border? 2: 0) + (hs[r]? 1: 0);
						int fixBottom = (border? 2: 0) + (hs[r + 1]? 1: 0);

						// 境界線を登録
						if (fixRight > 0 && vs[c]) {
							lines.addElement(new Line(RESIZE_VERTICAL,
								lx + widths[c] - fixRight, ly, fixRight, heights[r], items[c - 1][0], items[c][0], widths[c - 1], widths[c]));
						}
						if (fixLeft > 0 && vs[c + 1]) {
							lines.addElement(new Line(RESIZE_VERTICAL,
								lx, ly, fixLeft, heights[r], items[c][0], items[c + 1][0], widths[c], widths[c + 1]));
						}
						if (fixTop > 0 && hs[r]) {
							lines.addElement(new Line(RESIZE_HORIZONTAL,
								lx, ly, widths[c], fixTop, items[0][r - 1], items[0][r], heights[r - 1], heights[r]));
						}
						if (fixBottom > 0 && hs[r + 1]) {
							lines.addElement(new Line(RESIZE_HORIZONTAL,
								lx, ly + heights[r] - fixBottom, widths[c], fixBottom, items[0][r], items[0][r + 1], heights[r], heights[r + 1]));
						}

						// フレームの配置
						((Component)components.elementAt(index)).setBounds(
							lx + fixLeft, ly + fixTop,
							widths[c] - fixLeft - fixRight, heights[r] - fixTop - fixBottom);
					}
					// The index advances even when no component is left, so the returned count
					// matches the leaves visited.
					index++;
				}
				ly += heights[r];
			}
		}

		return index;
	}

	//-----------------------------------------------------------------------
	/// フレームのサイズを計算する.
	//-----------------------------------------------------------------------
	private int[] calculateSize(FrameItem[][] items, boolean row, int size) {
		// row selects columns (items.length entries, sized from items[i][0].getHeight()) or rows
		// (items[0].length entries, from items[0][i].getWidth()); star entries hold 0 until the
		// second pass.
		int[] fixed = new int[row? items.length: items[0].length];
		int asteSum = 0;
		int fixedSum = 0;
		for (int i = 0; i < fixed.length; i++) {
			Value v = row? items[i][0].getHeight(): items[0][i].getWidth();
			switch (v.getUnit()) {
			case 9:   // パーセント指定
				// The percentage is resolved by Value.getValue against size, then raised to
				// MIN_SIZE.
				fixedSum += fixed[i] = Math.max(v.getValue(1, size, null, 0), MIN_SIZE);
				break;
			case 99:  // 「*」指定
				// Only the star weights are summed here, a weight below 1 counting as 1.
				asteSum += Math.max(v.intValue(), 1);
				break;
			default:
				// Any other unit is taken as its integer value, at least MIN_SIZE.
				fixedSum += fixed[i] = Math.max(v.intValue(), MIN_SIZE);
				break;
			}
		}

		// 各サイズで割り振る
		int odd = size - fixedSum;
		// Stars share the leftover only when some exists; each takes its part of what remains and
		// its weight is deducted, so the last star absorbs rounding. Example: size 300, one fixed
		// 100, stars 1* and 2*: 200*1/3 = 66, then 134*2/2 = 134, totalling 300.
		if (asteSum > 0 && odd > 0) {
			// 「*」考慮
			for (int i = 0; i < fixed.length; i++) {
				Value v = row? items[i][0].getHeight(): items[0][i].getWidth();
				if (v.getUnit() == 99) {
					int n = Math.max(v.intValue(), 1);
					fixed[i] = Math.max(odd * n / asteSum, MIN_SIZE);
					asteSum -= n;
					odd -= fixed[i];
				}
			}
		} else if (odd != 0) {
			// 指定サイズになるように調整
			for (int i = 0; i < fixed.length; i++) {
				// Otherwise every entry is scaled by its share of the surplus or deficit, the
				// later ones absorbing rounding, and star entries stay 0. Example: size 300 and
				// two 100s: the first gains 100*100/200 = 50, the second the remaining 50, giving
				// 150 each.
				int n = odd * fixed[i] / fixedSum;
				odd -= n;
				fixedSum -= fixed[i];
				fixed[i] += n;
				if (odd == 0) {
					break;
				}
			}
		}

		return fixed;
	}

	//-----------------------------------------------------------------------
	/// マウスカーソル設定.
	//-----------------------------------------------------------------------
	final Line setupMouseCursor(int x, int y) {
		Line line;
		// Newest strips are scanned first, so where strips overlap the last registered wins; with
		// no hit the cursor resets and null is returned.
		for (int i = frameLines.size() - 1; i >= 0; i--) {
			// A boundary next to a noresize frame does not move.
			if ((line = (Line)frameLines.elementAt(i)).contains(x, y)
					&& line.item1.getResize() && line.item2.getResize()) {
				viewerPanel.setCursor(line.sense == RESIZE_VERTICAL?
					HORIZONTAL_CURSOR: VERTICAL_CURSOR);
				return line;
			}
		}
		resetMouseCursor();
		return null;
	}

	//-----------------------------------------------------------------------
	/// マウスカーソル復帰.
	//-----------------------------------------------------------------------
	final void resetMouseCursor() {
		setMouseCursor(DEFAULT_CURSOR);
	}

	//-----------------------------------------------------------------------
	/// マウスカーソルを設定.
	//-----------------------------------------------------------------------
	private void setMouseCursor(Cursor cursor) {
		// Skips setCursor when the panel already shows this cursor.
		if (cursor != viewerPanel.getCursor()) {
			viewerPanel.setCursor(cursor);
		}
	}

	//-----------------------------------------------------------------------
	/// 境界線の移動.
	//-----------------------------------------------------------------------
	final boolean moveTo(Drag start, int x, int y) {
		// Turns false when the drag had to be clamped, which makes mouseReleased reset the cursor.
		boolean valid = true;
		Line line = start.line;

		// 左右/上下の設定
		Insets insets = viewerPanel.getInsets();
		// Percentages are taken of the panel's inner width for column borders and inner height for
		// row borders.
		Dimension size = viewerPanel.getSize();
		if (line.sense == RESIZE_VERTICAL) {
			size.width -= insets.left + insets.right;
			// x becomes the drag distance; no movement changes nothing and reports success.
			if ((x -= start.x) == 0) {
				return true;
			} else if (x > 0) {
				// Moving right shrinks item1 and grows item2. Example: size1 100, size2 50, inner
				// width 400, drag +95: 100 - 95 = 5 is too small, so x = 92, item1 gets 8*100/400
				// = 2 percent and item2 142*100/400 = 35.5 percent.
				if (line.size1 - x <= MIN_SIZE) {
					x = line.size1 - MIN_SIZE;
					valid = false;
				}
			} else {
				if (line.size2 + x <= MIN_SIZE) {
					x = -(line.size2 - MIN_SIZE);
					valid = false;
				}
			}
			// Column sizes are written with setHeight because calculateSize reads a column's size
			// from getHeight(); unit 9 is the one it treats as a percentage.
			line.item1.setHeight(new Value((double)((line.size1 - x) * 100) / size.width, 9));
			line.item2.setHeight(new Value((double)((line.size2 + x) * 100) / size.width, 9));
		} else {
			size.height -= insets.top + insets.bottom;
			// Horizontal moves are clamped the same way, so each frame keeps at least MIN_SIZE.
			y -= start.y;
			if (y > 0) {
				// Moving down shrinks item2, the lower row, and grows item1.
				if (line.size2 - y <= MIN_SIZE) {
					y = line.size2 - MIN_SIZE;
					valid = false;
				}
			} else if (y < 0) {
				if (line.size1 + y <= MIN_SIZE) {
					y = -(line.size1 - MIN_SIZE);
					valid = false;
				}
			}
			// Row sizes go through setWidth, the value calculateSize reads for rows.
			line.item1.setWidth(new Value((double)((line.size1 + y) * 100) / size.height, 9));
			line.item2.setWidth(new Value((double)((line.size2 - y) * 100) / size.height, 9));
		}
		// Revalidation runs layoutContainer with the new percentages and rebuilds frameLines.
		viewerPanel.invalidate();
		viewerPanel.validate();
		viewerPanel.repaint();
		return valid;
	}

	//-----------------------------------------------------------------------
	/// 境界線のドラッグ開始位置.
	//-----------------------------------------------------------------------
	final class Drag {
		/**
		 * moveTo measures the drag from this press position.
		 */
		private Line line;
		private int x;
		private int y;
		Drag(Line line, int x, int y) {
			this.line = line;
			this.x = x;
			this.y = y;
		}
	}

	//-----------------------------------------------------------------------
	/// フレーム境界線.
	//-----------------------------------------------------------------------
	final class Line {
		private int sense;
		private int x;
		private int y;
		private int width;
		private int height;
		/**
		 * item1 is the right column or upper row, item2 the left column or lower row; size1 and
		 * size2 are their pixel sizes at layout time.
		 */
		private FrameItem item1;
		private FrameItem item2;
		private int size1;
		private int size2;

		private Line(int sense, int x, int y, int width, int height, FrameItem item1, FrameItem item2, int size1, int size2) {
			this.sense = sense;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.item1 = item1;
			this.item2 = item2;
			this.size1 = size1;
			this.size2 = size2;
		}
		private boolean contains(int x, int y) {
			// Both edges are inclusive, so a strip 3 wide answers for 4 pixel columns.
			return this.x <= x && x <= this.x + width
				&& this.y <= y && y <= this.y + height;
		}
	}
}
