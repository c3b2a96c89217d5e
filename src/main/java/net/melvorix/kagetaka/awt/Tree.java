/*
 * A lightweight AWT component that shows a tree of TreeItem objects as a scrolling list of rows,
 * with expand boxes, connector lines, optional icons and labels, and at most one selected row.
 * setRootTreeItem wraps the model in Item nodes, and loadItems flattens every expanded branch
 * depth-first into viewItems, whose positions are the row indexes used by the public methods.
 * Keys, mouse, wheel and scrollbar change selectedIndex, viewStart or visibleReq under the
 * instance monitor, then call repaintForce. The offscreen image calls refresh to lay out and draw
 * the rows. addNotify creates that image and the scrollbar, and getPreferredSize sets rowHeight,
 * so painting, paging and hit tests depend on both having run. moveCurrent reports selection
 * changes as item events posted to the system event queue.
 */
package net.melvorix.kagetaka.awt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import net.melvorix.kagetaka.addin.java2.WheelListener;
import net.melvorix.kagetaka.addin.java2.WheelWrapper;
import net.melvorix.kagetaka.awt.event.ItemEvent;
import net.melvorix.kagetaka.awt.image.GrayFilter;
import net.melvorix.kagetaka.awt.image.OffscreenImage;
import net.melvorix.kagetaka.awt.image.SyncObserver;

/**
 * getSelectedObjects gives ItemSelectable its selection, which holds at most the one TreeItem at
 * selectedIndex.
 */
public class Tree extends Component implements ItemSelectable {

	private static final String BASE = "tree";
	/**
	 * Suffix for generated default names, incremented each time a Tree with no name set first asks
	 * for its name.
	 */
	private static int nameCounter = 0;

	/**
	 * Layout constants in pixels: INSET is the margin inside the border, SPACE the gap around
	 * boxes, BOX the side of the expand box images, and SB_W the width of the scrollbar.
	 */
	private static final int INSET = 2;
	private static final int SPACE = 2;
	private static final int BOX = 13;
	private static final int SB_W = 16;

	/**
	 * createImage maps each entry to a color: 1 gives the first color, 2 the second, and anything
	 * else the background. The table must hold BOX times BOX entries because the image is built
	 * BOX pixels wide and high.
	 */
	private static final int[] BOX_OPEN = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,1,1,1,1,1,1,1,1,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,2,2,2,2,2,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,1,1,1,1,1,1,1,1,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
	};

	private static final int[] BOX_CLOSE = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,1,1,1,1,1,1,1,1,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,0,0,0,2,0,0,0,1,0,0,
		0,0,1,0,0,0,2,0,0,0,1,0,0,
		0,0,1,0,2,2,2,2,2,0,1,0,0,
		0,0,1,0,0,0,2,0,0,0,1,0,0,
		0,0,1,0,0,0,2,0,0,0,1,0,0,
		0,0,1,0,0,0,0,0,0,0,1,0,0,
		0,0,1,1,1,1,1,1,1,1,1,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,
	};

	/**
	 * View state for NORMAL.
	 */
	public static final int NORMAL = 0;

	/**
	 * View state for DISABLE.
	 */
	public static final int DISABLE = 4;

	/**
	 * Item status for OPEN FOLDER.
	 */
	public static final int ITEM_FOLDER_OPEN = 1;

	/**
	 * Item status for CLOSE FOLDER.
	 */
	public static final int ITEM_FOLDER_CLOSE = 2;

	/**
	 * Item status for NO FOLDER(No Child).
	 */
	public static final int ITEM_FOLDER_NONE = 3;

	/**
	 * Item status for NORMAL.
	 */
	public static final int ITEM_NORMAL = DISABLE;

	/**
	 * Item status for INVALID.
	 */
	public static final int ITEM_INVALID = -1;

	/**
	 * Modes for openItem: TOGGLE always flips the open state, while OPEN and CLOSE do nothing if
	 * the item is already in that state.
	 */
	private static final int TOGGLE = 1;
	private static final int OPEN = 2;
	private static final int CLOSE = 3;

	/**
	 * Guards state and focus, which are read at the start of painting, separately from the
	 * instance monitor that guards the row data.
	 */
	private Object lock = new Object();
	private OffscreenImage offscreenImage;
	private Dimension preferredSize;
	private String name;
	private boolean nameExplicitlySet = false;
	private Dimension boxSize;
	private Image openImage;
	private Image closeImage;
	private Image openSelectedImage;
	private Image closeSelectedImage;
	/**
	 * rows and columns only size the preferred size, in text rows and widths of the character '0'.
	 */
	private int rows;
	private int columns;
	private Border border;
	private Item rootItem;
	/**
	 * NORMAL or DISABLE. When it is DISABLE, labels are painted in a greyed color.
	 */
	private int state;
	private boolean focus;

	/**
	 * Flat list of the Items now shown, in depth-first order. openItem replaces it with a new
	 * Vector and loadItems clears and refills it, so it should be read only while holding the
	 * instance monitor.
	 */
	Vector viewItems = new Vector();
	Scrollbar scrollbar;
	/**
	 * Row of the selection in viewItems, or -1 when nothing is selected.
	 */
	int selectedIndex = - 1;
	/**
	 * Row the selection had before refresh could not find its TreeItem again. Arrow and page keys
	 * resume from it while nothing is selected.
	 */
	int selectedOldIndex = - 1;
	/**
	 * First and last fully visible rows. Painting recomputes them, and the scrollbar also writes
	 * viewStart.
	 */
	int viewStart = 0;
	int viewEnd = 0;
	/**
	 * Row the next paint must scroll into view, or -1. Painting clears it once it has been used.
	 */
	int visibleReq = - 1;
	/**
	 * Row height in pixels, set as a side effect of getPreferredSize and -1 until then. Painting,
	 * paging and hit testing all divide by it.
	 */
	int rowHeight = - 1;
	/**
	 * Kept so that addMouseListener can recognize the tree's own handler and leave it unwrapped.
	 */
	private MouseListener treeMouseListener;

	/**
	 * ListenerWrapper objects that have been registered in place of outside listeners. The remove
	 * methods use them to find the wrapper from the original listener.
	 */
	private transient Vector listenerWrappers = new Vector();

	private transient ItemListener itemListener;

	public Tree(int rows, int columns) {
		setRows (rows);
		setColumns (columns);

		// Focus only controls the dashed rectangle around the selected row. Losing focus also puts
		// the view state back to NORMAL, which setViewState turns into DISABLE when the tree is
		// disabled.
		addFocusListener (new FocusListener () {
			 public void focusGained (FocusEvent e) {
				 if (! focus) {
					focus = true;
					if (isShowing ())
					 repaint ();
				 }
			 }

			 public void focusLost (FocusEvent e) {
				 if (focus) {
					focus = false;
					repaintForce ();
				 }

				setViewState (NORMAL);
			 }
		 });

		 // Each key works on the row data while holding the Tree monitor and repaints after
		 // releasing it. A break inside a synchronized block leaves the whole switch case, so a
		 // key that changes nothing also skips the repaint.
		 addKeyListener (new KeyAdapter () {
			 public void keyPressed (KeyEvent e) {
				 if (! isEnabled ())
					return;

				switch (e.getKeyCode ()) {
					case KeyEvent.VK_PAGE_UP:
						e.consume ();

						synchronized (Tree.this) {
							// With nothing selected but an earlier selection remembered, paging
							// starts from the row above the old one. The selection then moves up
							// by as many rows as the view scrolls, stopping at row 0, or to row 0
							// when the view is already at the top.
							int index = (selectedIndex == - 1 && selectedOldIndex != - 1) ? Math.min (Math.max (selectedOldIndex - 1, 0), viewItems.size () - 1) : selectedIndex;
							if (index == 0)
							 break;

							// Number of whole rows that fit inside the two INSET margins. For
							// example, a height of 100 and rowHeight 16 give 96 / 16 = 6.
							int viewNum = (getSize ().height - 4) / rowHeight;
							int request;

							// Example: viewStart 10 and viewNum 6 give request 4, so a selection
							// at 12 moves to 6. With viewStart 3, request becomes 0 and the
							// selection moves to 9.
							request = Math.max (viewStart - viewNum, 0);
							index = (request < viewStart) ? Math.max (index - (viewStart - request), 0) : 0;

							// With check false, moveCurrent always succeeds. It sets visibleReq to
							// the new row, and the next line replaces that with request so the
							// page scrolls to its target.
							if (! Tree.this.moveCurrent (index, false, true))
							 break;
							visibleReq = request;
						}
						repaintForce ();
					break;

					case KeyEvent.VK_PAGE_DOWN:
						e.consume ();

						synchronized (Tree.this) {
							// Unlike Up, Page Down resumes at the remembered row itself rather
							// than the row above it.
							int index = (selectedIndex == - 1 && selectedOldIndex != - 1) ? Math.min (selectedOldIndex, viewItems.size () - 1) : selectedIndex;
							if (index + 1 >= viewItems.size ())
							 break;

							int viewNum = (getSize ().height - 4) / rowHeight;
							int request;

							// Example: viewEnd 5, viewNum 6 and 20 rows give request 11, so the
							// selection moves down 6 rows and paint scrolls until row 11 is last.
							request = Math.min (viewEnd + viewNum, viewItems.size () - 1);
							// The selection moves down by as many rows as the view scrolls, stopping
							// at the last row, or to the last row when the view cannot scroll.
							index = (request > viewEnd) ? Math.min (index + (request - viewEnd), viewItems.size () - 1) : (viewItems.size () - 1);

							if (! Tree.this.moveCurrent (index, false, true))
							 break;
							visibleReq = request;
						}
					repaintForce ();
					break;

					case KeyEvent.VK_UP:
						e.consume ();

						synchronized (Tree.this) {
							// With no selection and nothing remembered, selectedIndex - 1 is -2,
							// so Up does nothing.
							int index = (selectedIndex == - 1 && selectedOldIndex != - 1) ? Math.min (Math.max (selectedOldIndex - 1, 0), viewItems.size () - 1) : selectedIndex - 1;
							if (index < 0)
							 break;

							if (! Tree.this.moveCurrent (index, false, true))
							 break;
						}
					repaintForce ();
					break;

					case KeyEvent.VK_DOWN:
						e.consume ();

						synchronized (Tree.this) {
							// With nothing selected and nothing remembered, selectedIndex + 1 is
							// 0, so Down selects the first row.
							int index = (selectedIndex == - 1 && selectedOldIndex != - 1) ? Math.min (selectedOldIndex, viewItems.size () - 1) : selectedIndex + 1;
							if (index >= viewItems.size ())
								break;

							if (! Tree.this.moveCurrent (index, false, true))
							 break;
						}
					repaintForce ();
					break;

					case KeyEvent.VK_LEFT:
						e.consume ();

						synchronized (Tree.this) {
							if (selectedIndex >= 0) {
								Item item = (Item) viewItems.elementAt (selectedIndex);
								if (item.isOpen) {
									openItem (selectedIndex, CLOSE);
								} else {
									if (item.parent == null)
										break;

									// move to the parent item
									for (int i = selectedIndex - 1; i >= 0; i--) {
										if (((Item) viewItems.elementAt (i)).level < item.level) {
											if (! Tree.this.moveCurrent (i, false, true))
												return;
											break;
										}
									}
								}
							}
						}
						repaintForce ();
					break;

					case KeyEvent.VK_RIGHT:
						e.consume ();

						synchronized (Tree.this) {
							if (selectedIndex >= 0) {
								Item item = (Item) viewItems.elementAt (selectedIndex);
								if (item.isOpen)
									break;
								// Right only opens a closed item that has children. It never moves
								// the selection into the children.
								if (! item.hasChild ())
									break;

								openItem (selectedIndex, OPEN);
							}
						}
						repaintForce ();
					break;
				}
			 }
		 });

		 // A press asks for focus, then selects the row or toggles its box. Presses inside the
		 // visible scrollbar are left to the scrollbar. A double-click on a row, outside its box,
		 // toggles that row open or closed.
		 addMouseListener (treeMouseListener = new MouseAdapter () {
			 public void mousePressed (MouseEvent e) {
				 if (! isEnabled ())
					return;

				e.consume ();

				if (isEnabled ())
				 requestFocus ();

				if (scrollbar.contains (e.getX (), e.getY (), false))
				 return;

				Tree.this.moveCurrentFromPoint (e.getX (), e.getY ());
			 }

			 public void mouseClicked (MouseEvent e) {
				 if (! isEnabled ())
				 	return;

				e.consume ();

				if (e.getClickCount () == 2) {
					int x = e.getX ();
					int y = e.getY ();

					synchronized (Tree.this) {
						int index = Tree.this.getIndexFromPosition (x ,y);
						if (index < 0)
							return;
						if (Tree.this.isBoxFromPosition (index, x, y))
							return;
						if (! Tree.this.openItem (index, TOGGLE))
							return;
					}
					repaintForce ();
					return;
				}
			 }
		 });

		 // When getInstance returns null, the tree gets no wheel handling.
		 WheelWrapper wheelWrapper = WheelWrapper.getInstance ();
		 if (wheelWrapper != null) {
			 wheelWrapper.addWheelListener (this, new WheelListener () {
				 public void spin (int type, int value, int modifiers) {
					 synchronized (Tree.this) {
						int request;
						// type 0 scrolls by rows, otherwise by pages
						if (type == 0) {
							if (value > 0) {
								// Example: viewEnd 5, value 3 and 20 rows give request 8. Because
								// 8 is past viewEnd, paint sets viewStart to 8 - viewNum + 1. A
								// request clamped to the current edge changes nothing and returns
								// early.
								request = Math.min (viewEnd + value, viewItems.size () - 1);
								if (request <= viewEnd)
								 return;
							} else {
								request = Math.max (viewStart + value, 0);
								if (request >= viewStart)
								 return;
							}
						} else {
							int viewNum = (getSize ().height - 4) / rowHeight;
							if (value > 0) {
								request = Math.min (viewEnd + (value * viewNum), viewItems.size () - 1);
								if (request <= viewEnd)
								 return;
							} else {
								request = Math.max (viewStart + (value * viewNum), 0);
								if (request >= viewStart)
								 return;
							}
						}
						visibleReq = request;
					 }
					 repaintForce ();
				 }
			 });
		 }

		 // setBackground also runs initDefaultImage, so boxSize and the box images exist once
		 // construction is done.
		 setForeground (SystemColor.controlText);
		 setBackground (SystemColor.control);
	}

	/**
	 * Returns the name without locking when it is already set. Otherwise it generates "tree" plus
	 * the counter once, unless setName was called, in which case a null name stays null.
	 */
	public String getName () {
	 String string = name;
	 if (string != null)
	  return string;

	 synchronized (this) {
		if (name == null && ! nameExplicitlySet)
		 name = new StringBuffer (BASE).append (nameCounter ++).toString ();
	 }
	return name;
	}

	public void setName (String name) {
	 synchronized (this) {
		super.setName (name);
		this.name = name;
		nameExplicitlySet = true;
	 }
	}

	/**
	 * The box images have the background color baked in, so they are rebuilt whenever it changes.
	 */
	public void setBackground (Color c) {
	 super.setBackground (c);
	 initDefaultImage ();
	 repaintForce ();
	}

	/**
	 * Compares font references. The invalidate drops the cached preferred size so rowHeight is
	 * recomputed with the new metrics.
	 */
	public void setFont (Font font) {
		Font oldFont = getFont ();
		if (oldFont != font) {
			super.setFont (font);
			invalidate ();
			repaintForce ();
		}
	}

	/**
	 * The result stays cached while the component is valid. Example: charWidth 7, 20 columns and
	 * font height 12 give a width of 2+140+2+13+8 = 165, and a rowHeight of 16. With 5 rows the
	 * height is 80+4 = 84.
	 */
	public Dimension getPreferredSize () {
	 Dimension preferredSize = this.preferredSize;
	 if (preferredSize != null && isValid ())
	  return preferredSize;

	 synchronized (getTreeLock ()) {
		FontMetrics fm = getFontMetrics (getFont ());
		this.preferredSize = new Dimension (
			INSET + fm.charWidth ('0') * columns + INSET + (boxSize != null ? boxSize.width : 0) + SPACE * 4,
			(rowHeight = fm.getHeight () + INSET + INSET) * rows + INSET + INSET
		);
	
		return this.preferredSize;
	 }
	}

	public void invalidate () {
		preferredSize = null;
		super.invalidate ();
	}

	public boolean isFocusTraversable () {
		return true;
	}

	/**
	 * Calls paint without clearing first, because refresh fills the whole area itself.
	 */
	public void update (Graphics g) {
		paint (g);
	}

	public void paint (Graphics g) {
		offscreenImage.paint (g);
	}

	/**
	 * The scrollbar and offscreen image exist only between addNotify and removeNotify. The
	 * offscreen image calls refresh whenever it needs to redraw.
	 */
	public void addNotify () {
		synchronized (getTreeLock ()) {
			super.addNotify ();
			scrollbar = new Scrollbar (this);

			offscreenImage = new OffscreenImage (this) {
				public void update (Image offscreen, Graphics g, Dimension size) {
					Tree.this.refresh (offscreen, g, size);
				}
			};
		}
	}

	public void removeNotify () {
		synchronized (getTreeLock ()) {
			super.removeNotify ();
			if (scrollbar != null) {
				scrollbar.dispose ();
				scrollbar = null;
			}

			// Once the field is null, repaintForce does nothing, so changes made while the tree is
			// not displayed are drawn only after the next addNotify.
			if (offscreenImage != null) {
				offscreenImage.dispose ();
				offscreenImage = null;
			}
		}
	}

	protected String paramString () {
		String str = super.paramString ();

		return str;
	}

	/**
	 * Once the scrollbar exists, outside listeners are wrapped so they do not see events over the
	 * scrollbar. The scrollbar's own listeners and the tree's handler are added directly.
	 */
	public synchronized void addMouseListener (MouseListener l) {
	 if (scrollbar != null && ! scrollbar.isOwnListener (l) && treeMouseListener != l) {
		l = new ListenerWrapper(l);
		listenerWrappers.addElement (l);
	 }

	 super.addMouseListener (l);
	}

	public synchronized void removeMouseListener (MouseListener l) {
	 // Removes every wrapper holding l, then l itself, which covers listeners added before the
	 // scrollbar existed and so left unwrapped.
	 for (int i = listenerWrappers.size () - 1; i >= 0; i --) {
		ListenerWrapper lw = (ListenerWrapper)listenerWrappers.elementAt (i);
		if (lw.mouseListener == l) {
			listenerWrappers.removeElementAt (i);
			super.removeMouseListener (lw);
		}
	 }
	 super.removeMouseListener (l);
	}

	public synchronized void addMouseMotionListener (MouseMotionListener l) {
	 if (scrollbar != null && ! scrollbar.isOwnListener (l)) {
		l = new ListenerWrapper(l);
		listenerWrappers.addElement (l);
	 }
	 super.addMouseMotionListener (l);
	}

	public synchronized void removeMouseMotionListener (MouseMotionListener l) {
	 for (int i = listenerWrappers.size () - 1; i >= 0; i --) {
		ListenerWrapper lw = (ListenerWrapper)listenerWrappers.elementAt (i);
		if (lw.mouseMotionListener == l) {
			listenerWrappers.removeElementAt (i);
			super.removeMouseMotionListener (lw);
		}
	 }
	 super.removeMouseMotionListener (l);
	}

	public int getRows () {
		return rows;
	}

	/**
	 * Negative values throw. A real change invalidates the layout so the preferred size is
	 * recomputed.
	 */
	public void setRows (int rows) {
		int oldRows = this.rows;
		if (rows < 0)
		 throw new IllegalArgumentException ("rows less than zero.");

		if (oldRows != rows) {
			this.rows = rows;
			invalidate ();
		}
	}

	public int getColumns () {
		return columns;
	}

	public void setColumns (int columns) {
		int oldColumns = this.columns;
		if (columns < 0)
		 throw new IllegalArgumentException ("columns less than zero.");

		if (oldColumns != columns) {
			this.columns = columns;
			invalidate ();
		}
	}

	public Border getBorder () {
		return border;
	}

	public void setBorder (Border border) {
		Border oldBorder = this.border;
		if (oldBorder != border) {
			this.border = border;
			repaintForce ();
		}
	}

	/**
	 * The root becomes a level -1 Item that is never shown, so its children become the level 0
	 * rows.
	 */
	public synchronized void setRootTreeItem (TreeItem root) {
		rootItem = new Item (null, root, true);
		loadItems ();
		repaintForce ();
	}

	public synchronized TreeItem getTreeItem (int index) {
		if (index >= 0 && index < viewItems.size ())
		 return ((Item)viewItems.elementAt (index)).data;

		return null;
	}

	/**
	 * Adds one to the internal level, so top-level rows report 1 and an index out of range reports
	 * -1.
	 */
	public synchronized int getTreeItemLevel (int index) {
		if (index >= 0 && index < viewItems.size ())
		 return ((Item)viewItems.elementAt (index)).level + 1;

		return -1;
	}

	public int getTreeItemState (int index) {
		Item item = null;
		synchronized (this) {
			if (index < 0 || index >= viewItems.size ())
			 return -1;

			item = (Item)viewItems.elementAt (index);
		}
		// hasChild loads the child list on first use. ITEM_FOLDER_NONE means getTreeItems gave an
		// empty list, and ITEM_NORMAL means no list was ever given.
		return item.hasChild () ? 
			 (item.isOpen ? ITEM_FOLDER_OPEN : ITEM_FOLDER_CLOSE ) :
			 (item.child != null ? ITEM_FOLDER_NONE : ITEM_NORMAL);
	}

	/**
	 * Only the flat view and the selection are cleared. The root is kept, so refresh rebuilds the rows.
	 */
	public synchronized void removeAll () {
		moveCurrent (- 1, false, false);
		viewItems.removeAllElements ();
		repaintForce ();
	}

	public void refresh () {
		synchronized (this) {
			TreeItem selectedTreeItem = getSelectedTreeItem ();

			// reset makes every hasChild call read getTreeItems again. Items whose TreeItem is
			// still present, compared by identity, keep their open state and subtree.
			rootItem.reset ();
			loadItems ();

			int size = viewItems.size ();
			for (int i = 0; i < size; i ++) {
				// When the old TreeItem is found, the selection is set directly, so no item event
				// is posted. The next paint scrolls it into view.
				if (((Item)viewItems.elementAt (i)).data == selectedTreeItem) {
					visibleReq = i;
					selectedIndex = i;
					selectedTreeItem = null;
					break;
				}
			}

			if (selectedTreeItem != null) {
				// When the TreeItem has gone, its old row is remembered for the keys and the
				// selection is cleared with a DESELECTED event.
				selectedOldIndex = selectedIndex;
				moveCurrent (- 1, false, false);
			}
		}

		repaintForce ();
	}

	public synchronized TreeItem getSelectedTreeItem () {
		if (selectedIndex >= 0 && selectedIndex < viewItems.size ())
		 return ((Item)viewItems.elementAt (selectedIndex)).data;

		return null;
	}

	public void selecteIndex (int index) {
		synchronized (this) {
			// With check true, an index past the end or equal to the current selection does
			// nothing, and -1 clears the selection.
			moveCurrent (index, true, true);
		}
	}

	/**
	 * indices is a path of child positions starting at the root. Every item on the path except the
	 * last is opened, and the flat row is computed by counting the visible rows of each earlier
	 * sibling. Example: with root children A (open, showing 2 descendants) and B, {1,0} gives
	 * -1+3+1 = 3 for B, then 4 for B's first child.
	 */
	public void selectTreeItem (int[] indices) {
		synchronized (this) {
			int index = - 1;
			Item item = rootItem;

			for (int i = 0; item.hasChild (); i ++) {
				Vector child = item.child;
				// A position past the end stops the walk, and the last row reached is selected
				// instead.
				if (child.size () <= indices[i])
				 break;

				for (int j = 0; j < indices[i]; j ++)
				 index += countOpenItem ((Item)child.elementAt (j));

				index ++;

				if (i + 1 >= indices.length || ! item.hasChild ())
				 break;

				item = (Item)child.elementAt (indices[i]);
				item.isOpen = true;
			}

			loadItems ();

			moveCurrent (index, false, true);
		}
		repaintForce ();
	}

	/**
	 * Rows an item takes up in the flat view: 1, plus the rows of its children when it is open and
	 * has any.
	 */
	private int countOpenItem (Item item) {
		if (! item.hasChild () || ! item.isOpen)
		 return 1;

		int num = 1;
		Vector child = item.child;
		for (int i = child.size () - 1; i >= 0; i --)
		 num += countOpenItem ((Item)child.elementAt (i));

		return num;
	}

	public synchronized boolean isIndexSelected (int index) {
		return selectedIndex == index;
	}

	public synchronized int getSelectedIndex () {
		return selectedIndex;
	}

	public synchronized Object[] getSelectedObjects () {
		if (selectedIndex >= 0 && selectedIndex < viewItems.size ()) {
			return new TreeItem[] {
				((Item)viewItems.elementAt (selectedIndex)).data,
			};
		}
		return null;
	}

	public int getViewItemCount () {
		return viewItems.size ();
	}

	/**
	 * Returns false when the index is out of range, the item has no child list, or it is already
	 * open.
	 */
	public boolean openTreeItem (int index) {
		synchronized (this) {
			if (index < 0 || index >= viewItems.size ())
			 return false;

			if (! openItem (index, OPEN))
			 return false;
		}
		repaintForce ();
		return true;
	}

	public boolean closeTreeItem (int index) {
		synchronized (this) {
			if (index < 0 || index >= viewItems.size ())
			 return false;

			if (! openItem (index, CLOSE))
			 return false;
		}
		repaintForce ();
		return true;
	}

	/**
	 * State and focus are taken under lock, and the row data and scroll position under the
	 * instance monitor. Drawing then uses a cloned row list, so rows can change while it is drawn.
	 */
	private void refresh (Image offscreen, Graphics g, Dimension size) {
		int state;
		boolean focus;
		synchronized (lock) {
			state = this.state;
			focus = this.focus;
		}

		Color fg = getForeground ();
		Color bg = getBackground ();

		int selectedIndex = -1;
		int lineNum = 0;
		int viewNum = 0;
		int drawNum = 0;
		Vector items;

		synchronized (this) {
			selectedIndex = this.selectedIndex;
			items = (Vector) viewItems.clone ();
			lineNum = viewItems.size ();
			viewNum = (size.height - INSET - INSET) / rowHeight;

			// If all rows fit, it scrolls to the top. A request above the view makes that row the
			// first one, a request below the previous viewEnd makes it the last, and otherwise the
			// view is clamped so no empty space shows below the last row. Example: 6 rows fit, 20
			// rows exist and visibleReq is 12 while viewEnd is 5, so viewStart becomes 7 and
			// viewEnd 12.
			if (lineNum <= viewNum) {
				viewStart = 0;
			} else if (visibleReq != -1 && visibleReq < viewStart) {
				viewStart = visibleReq;
			} else if (visibleReq != -1 && visibleReq > viewEnd) {
				viewStart = Math.max (0, visibleReq - viewNum + 1);
			} else if (viewStart + viewNum > lineNum) {
				viewStart  = Math.max (0, lineNum - viewNum);
			}

			drawNum = viewEnd = Math.min (viewStart + viewNum - 1, lineNum - 1);

			// When the height leaves a partial row, one more row is drawn below viewEnd, clipped
			// by the bottom edge.
			if (drawNum + 1 < lineNum && (size.height - INSET - INSET) % rowHeight > 0)
			 drawNum ++;

			visibleReq = -1;
		}

		Font font = getFont ();
		FontMetrics fm = getFontMetrics (font);
		// The scrollbar is shown only when some rows are out of view. Its width is then taken from
		// the rows.
		scrollbar.setVisible (viewStart > 0 || viewEnd < lineNum - 1);

		g.setColor (bg);
		g.fillRect (0, 0, size.width, size.height);

		Color color = fg;
		// The disabled text color is made with GrayFilter, relative to the background.
		if (state == DISABLE)
		 color = new Color (new GrayFilter (bg).filterRGB (0, 0, color.getRGB ()));

		g.setFont (font);

		int x, y, w, h;
		x = INSET;
		y = INSET;
		w = size.width - INSET - INSET;
		h = rowHeight;

		if (scrollbar.isVisible ())
		 w -= SB_W;

		int descent = fm.getDescent ();

		// Offset from a row's indent to the center line of its box. With BOX 13 it is 6 + 2 = 8,
		// where the vertical connector is drawn.
		int half = boxSize.width / 2 + SPACE;

		int i;
		int imageWidth = 0;
		int imageHeight = 0;

		for (i = viewStart; i <= drawNum; i ++) {
			Item item = (Item)items.elementAt (i);

			// Each level shifts the row right by one box plus two spaces, which is 17 pixels.
			int indent = item.level * (SPACE + boxSize.width + SPACE);
			boolean selected = isIndexSelected (i);

			if (isIndexSelected (i)) {
				g.setColor (SystemColor.textHighlight);
				g.fillRect (x, y, w, h);
			}

			g.setColor (selected ? SystemColor.textHighlightText : SystemColor.textInactiveText);
			GraphicsUtils.drawDashed (g, x + indent + half + 1, y + rowHeight / 2, half, 1, 1, 1, 1);
			// The last child's vertical line stops at mid-height, so the branch ends at its row.
			GraphicsUtils.drawDashed (g, x + indent + half, y, 1, item.isLast ? h / 2 : h, 1, 1, 2);

			if (item.hasChild ()) {
				drawImage (g, 
					selected ? (
						item.isOpen ?
						 openSelectedImage : closeSelectedImage
						) : (
						item.isOpen ?
						 openImage : closeImage
						), x + indent + SPACE, y + (rowHeight - boxSize.height) / 2, boxSize.width, boxSize.height);
			}

			if (item.level > 0)
			 drawItemTree (g, item.parent, x, y, h, half);

			Image image;
			// The icon is drawn at its own size. When there is no icon, the widths are reset to 0
			// so the label does not shift by the previous row's icon.
			if ((image = item.data.getTreeIcon (item.isOpen)) != null && ImageUtils.load (image, this)) {
				imageWidth = image.getWidth (this);
				imageHeight = image.getHeight (this);
				drawImage (g, image, x + indent + boxSize.width + SPACE + SPACE + SPACE, y, imageWidth, imageHeight);
			} else {
				imageHeight = 0;
				imageWidth = 0;
			}

			g.setColor (isIndexSelected (i) ? SystemColor.textHighlightText : color);

			String label;
			if ((label = item.data.getTreeLabel ()) != null) {
				g.drawString (label, x + indent + boxSize.width + SPACE + SPACE + SPACE + SPACE + imageWidth, y + h - INSET - descent);
			} else {
				// A null label is drawn as a horizontal line to the right edge, leaving room for
				// the scrollbar.
				g.drawLine (x + indent + boxSize.width + SPACE + SPACE + SPACE + SPACE + imageWidth, y + rowHeight / 2, size.width - INSET - SB_W - INSET - 1, y + rowHeight / 2);
			}

			if (focus && i == selectedIndex) {
				GraphicsUtils.drawDashed (g, x, y, w, 1, 1, 1, 1);
				GraphicsUtils.drawDashed (g, x, y, 1, h, 1, 1, 2);
				GraphicsUtils.drawDashed (g, x, y + h - 1, w, 1, 1, 1, 1);
				GraphicsUtils.drawDashed (g, x + w - 1, y, 1, h, 1, 1, 2);
			}

			y += rowHeight;
		}

		// With no Border set, a sunken two-tone bevel is drawn with the system shadow and
		// highlight colors.
		Border border = getBorder ();
		if (border != null) {
			border.draw (g, 0, 0, size.width - 1, size.height - 1, fg);
		} else {
			g.setColor (SystemColor.controlShadow);
			g.drawLine (0, 0, size.width - 1, 0);
			g.drawLine (0, 0, 0, size.height - 1);
			g.setColor (SystemColor.controlDkShadow);
			g.drawLine (1, 1, size.width - 2, 1);
			g.drawLine (1, 1, 1, size.height - 2);
			g.setColor (SystemColor.controlHighlight);
			g.drawLine (size.width - 2, 2, size.width - 2, size.height - 2);
			g.drawLine (2, size.height - 2, size.width - 2, size.height - 2);		
			g.setColor (SystemColor.controlLtHighlight);
			g.drawLine (size.width - 1, 1, size.width - 1, size.height - 1);
			g.drawLine (1, size.height - 1, size.width - 1, size.height - 1);
		}

		if (scrollbar.isVisible ()) {
			// The scrollbar covers the right side inside the insets. Its block increment is one
			// row less than a page, and at least 1, so paging keeps one row of overlap.
			scrollbar.setBounds (size.width - INSET - SB_W, INSET, SB_W, size.height - INSET - INSET);
			scrollbar.setValues (viewStart, viewNum, 0, lineNum);
			scrollbar.setBlockIncrement (Math.max (1, viewNum - 1));
			scrollbar.paint (g, true);
		}
	}

	/**
	 * Climbs through the ancestors. It stops at level 0 because the hidden root, at level -1, has
	 * no line.
	 */
	private void drawItemTree (Graphics g, Item item, int x, int y, int h, int half) {
		 if (! item.isLast) {
			int indent = item.level * (SPACE + boxSize.width + SPACE);
			GraphicsUtils.drawDashed (g, x + indent + half, y, 1, h, 1, 1, 2);
		}

		if (item.level > 0)
		 drawItemTree (g, item.parent, x, y, h, half);
	}

	/**
	 * A disabled component is always set to DISABLE, whatever state is asked for.
	 */
	private void setViewState (int state) {
		synchronized (lock) {
			if (! isEnabled ())
			 state = DISABLE;

			if (Tree.this.state != state) {
				Tree.this.state = state;
				repaintForce ();
			}
		}
	}

	/**
	 * Clicking a box toggles the item without changing the selection. Clicking a row that is
	 * already selected returns false and skips the repaint.
	 */
	final void moveCurrentFromPoint (int x, int y) {
		synchronized (this) {
			int index = getIndexFromPosition (x ,y);
			if (index < 0)
			 return;

			if (isBoxFromPosition (index, x, y)) {
				if (! openItem (index, TOGGLE))
				 return;
			} else {
				if (! moveCurrent (index, true, true))
				 return;
			}
		}
		repaintForce ();
	}

	/**
	 * Callers hold the instance monitor. A DESELECTED event is posted for the old row first, then
	 * a SELECTED event for the new one. A negative index clears the selection without a SELECTED
	 * event. With check false it always returns true.
	 */
	final boolean moveCurrent (int index, boolean check, boolean move) {
		int size = viewItems.size ();
		if (check && (index >= size || index == selectedIndex))
	   		return false;

		if (selectedIndex >= 0 && selectedIndex < size)
		 postItemEvent (selectedIndex, ItemEvent.DESELECTED);

		if (move)
		 visibleReq = index;
		selectedIndex = index;

		if (index >= 0)
		 postItemEvent (index, ItemEvent.SELECTED);

		return true;
	}

	/**
	 * Points on or inside the INSET margin give -1. Example: with rowHeight 16, y = 40 gives
	 * (40-2)/16 = 2, which is row viewStart + 2.
	 */
	final int getIndexFromPosition (int x, int y) {
		Dimension size = getSize ();
		if (x <= INSET || size.width - INSET <= x || y <= INSET || size.height - INSET <= y)
		 return - 1;

		int index = viewStart + (y - INSET) / rowHeight;
		if (index >= viewItems.size ())
		 return - 1;

		return index;
	}

	final boolean isBoxFromPosition (int index, int x, int y) {
		int size = viewItems.size ();
		if (index >= size)
		 return false;

		Item item = (Item)viewItems.elementAt (index);
		if (! item.hasChild ())
		 return false;

		// Example: at level 1, left = 2 + 17 + 2 = 21, so the box spans x 21 to 34 and excludes
		// the INSET strips at the top and bottom of the row.
		int left = INSET + (item.level * (SPACE + boxSize.width + SPACE)) + SPACE;

		int itemY = (y - INSET) % rowHeight;
		return left <= x && x <= left + boxSize.width && INSET <= itemY  && itemY <= rowHeight - INSET;
	}

	/**
	 * Calling hasChild on the root loads its children. A root with none leaves the view empty.
	 */
	private void loadItems () {
		viewItems.removeAllElements ();
		if (! rootItem.hasChild ())
		 return;

		Vector child = rootItem.child;
		int size = child.size ();
		for (int i = 0; i < size; i ++)
		 scanOpenItem ((Item)child.elementAt (i), viewItems);
	}

	/**
	 * Splices the item's descendants into or out of a new list instead of rebuilding it, and moves
	 * the selection to follow its row. Returns false when the item has no child list or is already
	 * in the state OPEN or CLOSE asks for.
	 */
	final boolean openItem (int index, int mode) {
		Item item = (Item)viewItems.elementAt (index);
		if (item.child == null)
		 return false;

		if ((mode == OPEN && item.isOpen) || (mode == CLOSE && ! item.isOpen))
		 return false;

		int newSelectedIndex = selectedIndex;
		int size = viewItems.size ();
		int newSize = size;
		// The assignment flips isOpen before the list is built. The capacity is only a size hint.
		if (item.isOpen = ! item.isOpen) {
			newSize += item.child.size () * 2;
		}

		Vector v = new Vector (newSize);

		int i;
		// Copying stops before index because, when opening, scanOpenItem adds the item itself
		// again.
		for (i = 0; i < index; i ++)
		 v.addElement (viewItems.elementAt (i));

		if (! item.isOpen) {
			v.addElement (item);
			int level = item.level;
			int del = 0;
			for (;;) {
				del ++;
				if (del + index >= size || ((Item)viewItems.elementAt (del + index)).level <= level)
				 break;
			}
			// del is now the number of descendant rows that follow the item.
			-- del;

			// Example: closing row 3, whose descendants fill rows 4 to 7, moves a selection at 9
			// to 5. A selection at 6, which was inside the closed block, moves to 3.
			if (selectedIndex > index) {
				if (index + del < selectedIndex) {
					newSelectedIndex -= del;
				} else {
					newSelectedIndex = index;
				}
			}

			// Moving index past the removed rows makes the copy loop below resume after them.
			index += del;

		} else {
			int start = v.size ();
			scanOpenItem (item, v);
			if (selectedIndex > index) {
				// Example: opening row 2 adds the item and 3 descendant rows, so v grows by 4 and
				// a selection at 5 moves to 8.
				newSelectedIndex +=  v.size () - start - 1;
			}
		}

		for (i = index + 1; i < size; i ++)
		 v.addElement (viewItems.elementAt (i));

		viewItems = v;

		if (newSelectedIndex != selectedIndex)
		 moveCurrent (newSelectedIndex, false, false);

		return true;
	}

	/**
	 * Adds the item and then, if it is open, all its loaded descendants in preorder.
	 */
	private void scanOpenItem (Item item, Vector v) {
		v.addElement (item);
		if (item.isOpen && item.hasChild ()) {
			int size = item.child.size ();
			for (int i = 0; i < size; i ++)
			 scanOpenItem ((Item)item.child.elementAt (i), v);
		}
	}

	final void repaintForce () {
		// Reads the field once into a local, so a removeNotify between the check and the call
		// cannot leave it null.
		OffscreenImage oi = offscreenImage;
		if (oi != null)
		 oi.repaint ();
	}

	/**
	 * Selected variants use the highlight colors so the box matches the highlighted row behind it.
	 */
	private void initDefaultImage () {
		Color fg = SystemColor.textInactiveText;
		Color bpfg = SystemColor.textText;
		Color bg = getBackground ();

		boxSize = new Dimension (BOX, BOX);
		openImage = createImage (BOX_OPEN, boxSize.width, boxSize.height, fg, bpfg, bg);
		closeImage = createImage (BOX_CLOSE, boxSize.width, boxSize.height, fg, bpfg, bg);

		fg = SystemColor.textHighlightText;
		bpfg = SystemColor.textHighlightText;
		bg = SystemColor.textHighlight;

		openSelectedImage = createImage (BOX_OPEN, boxSize.width, boxSize.height, fg, bpfg, bg);
		closeSelectedImage = createImage (BOX_CLOSE, boxSize.width, boxSize.height, fg, bpfg, bg);
	}

	private Image createImage (int[] base, int width, int height, Color color1, Color color2, Color color3) {
		// Forces each color fully opaque before it goes into the pixel buffer.
		int fg1 = color1.getRGB () | 0xFF000000;
		int fg2 = color2.getRGB () | 0xFF000000;
		int bg = color3.getRGB () | 0xFF000000;

		int[] buffer = new int[base.length];
		for (int i = 0; i < buffer.length; i ++) {
			if (base [i] == 1) {
				buffer[i] = fg1;
			} else if (base[i] == 2) {
				buffer[i] = fg2;
			} else {
				buffer[i] = bg;
			}
		}

		MemoryImageSource mis = new MemoryImageSource (width, height, buffer, 0, width);
		mis.setAnimated (false);
		return getToolkit ().createImage (mis);
	}

	private void drawImage (Graphics g, Image image, int x, int y, int width, int height) {
		SyncObserver.drawImage (g, image, x, y, width, height, 10000L);
	}

	public synchronized void addItemListener (ItemListener l) {
		enableEvents (AWTEvent.ITEM_EVENT_MASK);
		itemListener = java.awt.AWTEventMulticaster.add (itemListener, l);
	}

	public synchronized void removeItemListener (ItemListener l) {
		itemListener = java.awt.AWTEventMulticaster.remove (itemListener, l);
	}

	protected void processEvent (AWTEvent e) {
		// Only this package's ItemEvent type goes to processItemEvent. Every other event goes to
		// the normal Component handling.
		if (e instanceof ItemEvent) {
			processItemEvent ((ItemEvent)e);
			return;
		}
		super.processEvent (e);
	}

	protected void processItemEvent (ItemEvent e) {
		if (itemListener != null) {
			itemListener.itemStateChanged (e);
		}
	}

	private void postItemEvent (int index, int stateChange) {
		// The event carries the row's TreeItem, read from viewItems at the moment it is posted, so
		// index must be valid then.
		ItemEvent e = new ItemEvent(this, 
			ItemEvent.ITEM_STATE_USER_CHANGED,
			((Item)viewItems.elementAt (index)).data, stateChange);

		try {
			getToolkit ().getSystemEventQueue ().postEvent (e);
		} catch (SecurityException sex) {
			// When the system event queue cannot be reached, the event goes straight to the
			// listener on the calling thread.
			processItemEvent (e);
		}
	}

	/**
	 * Wraps a TreeItem with its level (-1 for the root), its parent, a child list loaded on first
	 * use, an open flag, and whether it is the last of its siblings, which decides how far its
	 * connector line reaches.
	 */
	private final class Item {
		int level;
		Item parent;

		private TreeItem data;
		private Vector child;
		/**
		 * True once getTreeItems has been read. reset clears it so the children are read again.
		 */
		private boolean checkChild;
		boolean isOpen;

		private boolean isLast;

		private Item (Item parent, TreeItem treeItem, boolean isLast) {
			if (parent == null) {
				level = - 1;
			} else {
				level = parent.level + 1;
			}
			this.parent = parent;
			data = treeItem; 
			this.isLast = isLast;
		}

		/**
		 * When getTreeItems returns null, child keeps its previous value. Returns true only for a
		 * list that is not empty.
		 */
		final boolean hasChild () {
			if (! checkChild) {
				Vector v = data.getTreeItems ();
				if (v != null) {
					int size = v.size ();
					Vector old = child;
					child = new Vector (size);

					if (old == null) {
						for (int i = 0; i < size; i ++)
						 child.addElement (new Item (this, (TreeItem)v.elementAt (i), i + 1 == size));
					} else {
						int oldSize = old.size ();
						for (int i = 0; i < size; i ++) {
							TreeItem treeItem = (TreeItem)v.elementAt (i);
							Item newItem = new Item (this, treeItem, i + 1 == size);
							child.addElement (newItem);

							// keep the children and open state of items that were already known
							for (int j = 0; j < oldSize; j ++) {
								Item oldItem;
								// The scan does not stop at a match, so if a TreeItem appears
								// twice in the old list, the later one wins.
								if ((oldItem = (Item)old.elementAt (j)).data == treeItem) {
									newItem.child = oldItem.child;
									newItem.isOpen = oldItem.isOpen;
								}
							}
						}
					}
				}
				checkChild = true;
			}
			return child != null && child.size () > 0;
		}

		/**
		 * Clears the flag through the whole loaded subtree but keeps the child lists, so hasChild
		 * can match old Items by their TreeItem.
		 */
		private void reset () {
			checkChild = false;
			if (child == null)
			 return;

			for (int i = child.size () - 1; i >= 0; i --)
			 ((Item)child.elementAt (i)).reset ();
		}
	}

	private final static class Scrollbar extends InnerScrollbar {
		private final Tree tree;

		private Scrollbar (Tree tree) {
			super (1, tree);
			this.tree = tree;
		}

		/**
		 * Scrollbar repaints go through the tree's offscreen image.
		 */
		public void repaint () {
			tree.repaintForce ();
		}

		public void changedValue () {
			synchronized (tree) {
				// The scrollbar value becomes viewStart directly, and the next paint clamps it if
				// it is out of range.
				int v = getValue ();
				if (v == tree.viewStart)
				 return;
				tree.viewStart = v;
			}
			tree.repaintForce ();
		}
	}

	/**
	 * Each wrapper holds just one listener, of one of the two kinds, and forwards an event only
	 * when the pointer is outside the scrollbar.
	 */
	private final class ListenerWrapper implements MouseListener, MouseMotionListener {
		private MouseListener mouseListener;
		private MouseMotionListener mouseMotionListener;

		private ListenerWrapper (MouseListener l) {
			mouseListener = l;
		}

		private ListenerWrapper (MouseMotionListener l) {
			mouseMotionListener = l;
		}

		public void mouseClicked (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseListener.mouseClicked (e);
		}

		public void mousePressed (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseListener.mousePressed (e);
		}

		public void mouseReleased (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseListener.mouseReleased (e);
		}

		public void mouseEntered (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseListener.mouseEntered (e);
		}

		public void mouseExited (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseListener.mouseExited (e);
		}

		public void mouseDragged (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), true))
			 mouseMotionListener.mouseDragged (e);
		}

		public void mouseMoved (MouseEvent e) {
			if (! scrollbar.contains (e.getX (), e.getY (), false))
			 mouseMotionListener.mouseMoved (e);
		}
	}
}
