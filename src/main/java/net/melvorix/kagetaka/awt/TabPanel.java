package net.melvorix.kagetaka.awt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import net.melvorix.kagetaka.awt.event.TabEvent;
import net.melvorix.kagetaka.awt.event.TabListener;

/**
 * タブで切り替えるパネル。
 * <p>
 * The tabs sit in a strip along the top, left to right, and only the active tab's component is
 * shown below it. When the tabs do not fit, two scroll buttons at the right end of the strip
 * move the first tab shown. Tab events are posted to the system event queue, so listeners run on
 * the event thread after the call that caused them has returned.
 */
public class TabPanel extends QuietPanel {

	private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

	/* タブの内側の空き、アイコンの大きさ、タイトルの最大幅、既定のスクロールボタンの大きさ */
	private static final int PADDING = 3;
	private static final int ICON = 16;
	private static final int MAX_TITLE = 150;
	private static final int ARROW = 16;

	Vector tabs = new Vector();
	Tab active;
	private int scroll;
	private boolean showActive;
	// Set when the shown component changes: the next paint clears the area below the strip,
	// which a component without a page (a new tab) does not paint.
	private boolean clear;

	private ImageButton leftButton;
	private ImageButton rightButton;
	private ActionListener scrollListener;

	Color focusFrameColor = SystemColor.windowBorder;
	private Font activeTitleFont;
	Color activeTitleForeground = SystemColor.controlText;
	Color activeTitleBackground = SystemColor.control;
	private Font unActiveTitleFont;
	Color unActiveTitleForeground = SystemColor.controlText;
	Color unActiveTitleBackground = SystemColor.control;

	private Vector tabMouseListeners = new Vector();
	private transient TabListener tabListener;

	public TabPanel() {
		super(null);
		scrollListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scroll(e.getSource() == leftButton ? -1 : 1);
			}
		};
		resetTabScrollButton();
	}

	/**
	 * タブを追加する。
	 * 
	 * @param title タイトル
	 * @param icon アイコン (null の場合は表示しない)
	 * @param component タブで表示するコンポーネント
	 * @param active 追加したタブを有効にする場合は true
	 * @param index 追加する位置
	 * @return 追加したタブ
	 */
	public Tab addPanel(String title, Image icon, Component component, boolean active, int index) {
		Tab tab = new Tab(this, title, icon, component);
		synchronized (getTreeLock()) {
			tabs.insertElementAt(tab, index);
			for (int i = 0; i < tabMouseListeners.size(); i++) {
				tab.addMouseListener((MouseListener) tabMouseListeners.elementAt(i));
			}
			component.setVisible(false);
			add(tab);
			add(component);
		}
		postTabEvent(tab, TabEvent.TAB_ADDED);
		if (active) {
			activate(tab);
		} else {
			relayout();
		}
		return tab;
	}

	public synchronized void addTabListener(TabListener l) {
		enableEvents(0L);
		tabListener = AWTEventMulticaster.add(tabListener, l);
	}

	/**
	 * すべてのタブ (今後追加するものを含む) にマウスリスナを登録する。
	 * 
	 * @param l リスナ
	 */
	public void addTabMouseListener(MouseListener l) {
		synchronized (getTreeLock()) {
			tabMouseListeners.addElement(l);
			for (int i = 0; i < tabs.size(); i++) {
				((Tab) tabs.elementAt(i)).addMouseListener(l);
			}
		}
	}

	public void setFocusFrameColor(Color c) {
		focusFrameColor = c;
		repaint();
	}

	public void setActiveTitleFont(Font f) {
		activeTitleFont = f;
		relayout();
	}

	public void setActiveTitleForeground(Color c) {
		activeTitleForeground = c;
		repaint();
	}

	public void setActiveTitleBackground(Color c) {
		activeTitleBackground = c;
		repaint();
	}

	public void setUnActiveTitleFont(Font f) {
		unActiveTitleFont = f;
		relayout();
	}

	public void setUnActiveTitleForeground(Color c) {
		unActiveTitleForeground = c;
		repaint();
	}

	public void setUnActiveTitleBackground(Color c) {
		unActiveTitleBackground = c;
		repaint();
	}

	/**
	 * タブをスクロールするボタンを設定する。
	 * 
	 * @param left 左へ戻すボタン
	 * @param right 右へ進めるボタン
	 */
	public void setTabScrollButton(ImageButton left, ImageButton right) {
		synchronized (getTreeLock()) {
			if (leftButton != null) {
				remove(leftButton);
				remove(rightButton);
			}
			leftButton = left;
			rightButton = right;
			left.addActionListener(scrollListener);
			right.addActionListener(scrollListener);
			add(left);
			add(right);
		}
		relayout();
	}

	/**
	 * タブをスクロールするボタンを既定のものに戻す。
	 */
	public void resetTabScrollButton() {
		setTabScrollButton(createArrowButton(true), createArrowButton(false));
	}

	public Dimension getPreferredSize() {
		Tab tab = active;
		Dimension size = tab != null ? tab.component.getPreferredSize() : new Dimension(0, 0);
		return new Dimension(size.width, size.height + getStripHeight());
	}

	public Dimension getMinimumSize() {
		return new Dimension(0, getStripHeight());
	}

	/**
	 * Lays the shown tabs out from the left. A tab that does not fit in full is hidden together
	 * with every tab after it; the first tab shown is always placed.
	 */
	public void doLayout() {
		synchronized (getTreeLock()) {
			Dimension size = getSize();
			int h = getStripHeight();
			int n = tabs.size();
			int width = size.width;
			boolean overflow = getTabsWidth(0, n - 1) > width;
			leftButton.setVisible(overflow);
			rightButton.setVisible(overflow);
			if (overflow) {
				Dimension l = leftButton.getPreferredSize();
				Dimension r = rightButton.getPreferredSize();
				width -= l.width + r.width;
				leftButton.setBounds(width, (h - l.height) / 2, l.width, l.height);
				rightButton.setBounds(width + l.width, (h - r.height) / 2, r.width, r.height);
			} else {
				scroll = 0;
			}

			int index = tabs.indexOf(active);
			if (showActive && index != -1) {
				showActive = false;
				if (index < scroll) {
					scroll = index;
				}
				while (scroll < index && getTabsWidth(scroll, index) > width) {
					scroll++;
				}
			}

			int x = 0;
			boolean full = false;
			for (int i = 0; i < n; i++) {
				Tab tab = (Tab) tabs.elementAt(i);
				int w = tab.getPreferredSize().width;
				boolean shown = i >= scroll && !full && (i == scroll || x + w <= width);
				full = i >= scroll && !shown;
				tab.setVisible(shown);
				if (shown) {
					tab.setBounds(x, 0, w, h);
					x += w;
				}
				tab.component.setBounds(0, h, size.width, size.height - h);
			}
		}
	}

	/**
	 * Paints the strip behind the tabs; the line along its foot is covered by the active tab.
	 */
	public void paint(Graphics g) {
		Dimension size = getSize();
		int h = getStripHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, clear ? size.height : h);
		Rectangle clip = g.getClipBounds();
		if (clip == null || clip.contains(0, h, size.width, size.height - h)) {
			clear = false;
		}
		g.setColor(SystemColor.controlLtHighlight);
		g.drawLine(0, h - 1, size.width - 1, h - 1);
		super.paint(g);
	}

	protected void processEvent(AWTEvent e) {
		if (e instanceof TabEvent) {
			processTabEvent((TabEvent) e);
			return;
		}
		super.processEvent(e);
	}

	protected void processTabEvent(TabEvent e) {
		TabListener l = tabListener;
		if (l == null) {
			return;
		}
		switch (e.getID()) {
		case TabEvent.ACTIVE_CHANGED:
			l.activeChanged(e);
			break;
		case TabEvent.TAB_ADDED:
			l.tabAdded(e);
			break;
		case TabEvent.TAB_REMOVED:
			l.tabRemoved(e);
			break;
		case TabEvent.TAB_CHANGED:
			l.tabChanged(e);
			break;
		}
	}

	void postTabEvent(Tab tab, int id) {
		getToolkit().getSystemEventQueue().postEvent(new TabEvent(this, tab, id));
	}

	void activate(Tab tab) {
		synchronized (getTreeLock()) {
			if (active == tab || !tabs.contains(tab)) {
				return;
			}
			if (active != null) {
				active.component.setVisible(false);
			}
			active = tab;
			tab.component.setVisible(true);
			showActive = clear = true;
		}
		relayout();
		postTabEvent(tab, TabEvent.ACTIVE_CHANGED);
	}

	/**
	 * Removing the active tab leaves no tab active; the owner chooses the next one.
	 */
	void removeTab(Tab tab) {
		synchronized (getTreeLock()) {
			if (!tabs.removeElement(tab)) {
				return;
			}
			remove(tab);
			remove(tab.component);
			if (active == tab) {
				active = null;
			}
			scroll = Math.max(0, Math.min(scroll, tabs.size() - 1));
		}
		relayout();
		postTabEvent(tab, TabEvent.TAB_REMOVED);
	}

	void scroll(int d) {
		synchronized (getTreeLock()) {
			scroll = Math.max(0, Math.min(tabs.size() - 1, scroll + d));
		}
		relayout();
	}

	void relayout() {
		invalidate();
		validate();
		repaint();
	}

	Font getTitleFont(boolean active) {
		Font f = active ? activeTitleFont : unActiveTitleFont;
		if (f == null) {
			f = getFont();
		}
		return f != null ? f : DEFAULT_FONT;
	}

	/**
	 * The strip is as high as the taller title font or the icon, with padding and a 2-pixel step
	 * that lowers the inactive tabs.
	 */
	int getStripHeight() {
		int a = getFontMetrics(getTitleFont(true)).getHeight();
		int u = getFontMetrics(getTitleFont(false)).getHeight();
		return Math.max(ICON, Math.max(a, u)) + PADDING * 2 + 2;
	}

	private int getTabsWidth(int from, int to) {
		int w = 0;
		for (int i = from; i <= to; i++) {
			w += ((Tab) tabs.elementAt(i)).getPreferredSize().width;
		}
		return w;
	}

	private ImageButton createArrowButton(boolean left) {
		Image normal = createArrowImage(left, false, SystemColor.controlText);
		return new ImageButton(false, normal, normal, createArrowImage(left, true, SystemColor.controlText),
				createArrowImage(left, false, SystemColor.controlShadow), null, null, null, null);
	}

	/**
	 * A raised (or, when pressed, sunken) square button face with a triangle pointing left or
	 * right: 4 columns wide, from 1 to 7 pixels high.
	 */
	private Image createArrowImage(boolean left, boolean pressed, Color arrow) {
		int face = SystemColor.control.getRGB() | 0xFF000000;
		int light = SystemColor.controlLtHighlight.getRGB() | 0xFF000000;
		int dark = SystemColor.controlDkShadow.getRGB() | 0xFF000000;
		int fg = arrow.getRGB() | 0xFF000000;
		int[] pixels = new int[ARROW * ARROW];
		for (int y = 0; y < ARROW; y++) {
			for (int x = 0; x < ARROW; x++) {
				int c = face;
				if (x == 0 || y == 0) {
					c = pressed ? dark : light;
				} else if (x == ARROW - 1 || y == ARROW - 1) {
					c = pressed ? light : dark;
				}
				int d = left ? x - 6 : 9 - x;
				if (0 <= d && d < 4 && Math.abs(y - 7) <= d) {
					c = fg;
				}
				pixels[y * ARROW + x] = c;
			}
		}
		return getToolkit().createImage(new MemoryImageSource(ARROW, ARROW, pixels, 0, ARROW));
	}

	/**
	 * タブ。
	 * <p>
	 * A press of the first button makes the tab active. The active tab takes part in focus
	 * traversal; with the focus, Left and Right make the neighbouring tab active.
	 */
	public static final class Tab extends Component {

		private final TabPanel panel;
		final Component component;
		private String label;
		private Image icon;
		private boolean focus;

		private Tab(TabPanel panel, String label, Image icon, Component component) {
			this.panel = panel;
			this.label = label;
			this.icon = icon;
			this.component = component;

			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
						requestActive();
					}
				}
			});
			addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					focus = true;
					repaint();
				}

				public void focusLost(FocusEvent e) {
					focus = false;
					repaint();
				}
			});
			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					int d = e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : e.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : 0;
					if (d == 0) {
						return;
					}
					e.consume();
					Vector tabs = Tab.this.panel.tabs;
					int i = tabs.indexOf(Tab.this) + d;
					if (0 <= i && i < tabs.size()) {
						Tab tab = (Tab) tabs.elementAt(i);
						tab.requestActive();
						tab.requestFocus();
					}
				}
			});
		}

		/**
		 * タイトルを変更する。
		 * 
		 * @param label タイトル
		 */
		public void setLabel(String label) {
			this.label = label;
			changed();
		}

		/**
		 * アイコンを変更する。
		 * 
		 * @param icon アイコン
		 */
		public void setLabel(Image icon) {
			this.icon = icon;
			changed();
		}

		/**
		 * このタブを有効にする。
		 */
		public void requestActive() {
			panel.activate(this);
		}

		/**
		 * このタブをパネルから取り除く。
		 */
		public void dispose() {
			panel.removeTab(this);
		}

		public boolean isFocusTraversable() {
			return panel.active == this;
		}

		public Dimension getPreferredSize() {
			FontMetrics fm = getFontMetrics(panel.getTitleFont(panel.active == this));
			int w = PADDING * 2 + 2 + fm.stringWidth(getTitle(fm));
			if (icon != null) {
				w += ICON + PADDING;
			}
			return new Dimension(w, panel.getStripHeight());
		}

		/**
		 * An inactive tab is drawn 2 pixels lower than the active one, and only the active one
		 * opens onto the component below.
		 */
		public void paint(Graphics g) {
			Dimension size = getSize();
			boolean isActive = panel.active == this;
			int top = isActive ? 0 : 2;

			g.setColor(isActive ? panel.activeTitleBackground : panel.unActiveTitleBackground);
			g.fillRect(0, top, size.width, size.height - top);
			g.setColor(SystemColor.controlLtHighlight);
			g.drawLine(0, top, 0, size.height - 1);
			g.drawLine(0, top, size.width - 2, top);
			if (!isActive) {
				g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			}
			g.setColor(SystemColor.controlDkShadow);
			g.drawLine(size.width - 1, top + 1, size.width - 1, size.height - (isActive ? 1 : 2));

			int x = PADDING + 1;
			int middle = (size.height + top) / 2;
			Image icon = this.icon;
			if (icon != null) {
				if (ImageUtils.load(icon, this)) {
					g.drawImage(icon, x, middle - ICON / 2, ICON, ICON, this);
				}
				x += ICON + PADDING;
			}
			Font font = panel.getTitleFont(isActive);
			FontMetrics fm = getFontMetrics(font);
			g.setFont(font);
			g.setColor(isActive ? panel.activeTitleForeground : panel.unActiveTitleForeground);
			g.drawString(getTitle(fm), x, middle - fm.getHeight() / 2 + fm.getAscent());

			if (focus) {
				g.setColor(panel.focusFrameColor);
				g.drawRect(2, top + 2, size.width - 5, size.height - top - 5);
			}
		}

		/**
		 * A title wider than MAX_TITLE is cut and ends in "...".
		 */
		private String getTitle(FontMetrics fm) {
			String s = label != null ? label : "";
			if (fm.stringWidth(s) <= MAX_TITLE) {
				return s;
			}
			int n = s.length();
			int dots = fm.stringWidth("...");
			while (n > 0 && fm.stringWidth(s.substring(0, n)) + dots > MAX_TITLE) {
				n--;
			}
			return s.substring(0, n) + "...";
		}

		private void changed() {
			panel.relayout();
			repaint();
			panel.postTabEvent(this, TabEvent.TAB_CHANGED);
		}
	}
}
