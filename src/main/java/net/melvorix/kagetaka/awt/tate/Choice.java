package net.melvorix.kagetaka.awt.tate;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.rendering.Option;

/**
 * ドロップダウン形式の選択部品。
 * <p>
 * The box shows the selected item and a drop button at its foot. A press (or Space) opens the
 * items in a List in a window to the left of the box, where the next column would be. The window
 * takes no focus, so the keys stay with the box: while the list is open they move through it,
 * Enter selects and Escape closes; releasing the mouse over an item selects it, and a second
 * press on the box or the loss of its focus closes the list. With the list closed, the arrow keys
 * step through the items: as in List, Left and Down go to the next item.
 */
public class Choice extends Component {
	private static final String BASE = "choice";
	private static int nameCounter = 0;

	private static final int INSET = 3;
	private static final int BUTTON = 16;
	/* ポップアップに一度に表示する項目の最大数 */
	private static final int ROWS = 8;

	private final Option option;
	private final ImageCreator ic;

	private Vector texts = new Vector();
	private int selectedIndex = -1;
	Popup popup;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 */
	public Choice(Option option, ImageCreator ic) {
		super(option, ic);
		this.option = option;
		this.ic = ic;

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (popup != null) {
					popup.close(false);
				} else if (isEnabled()) {
					showPopup();
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEnabled()) {
					return;
				}
				Popup p = popup;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_DOWN:
					e.consume();
					if (p != null) {
						p.move(1);
					} else {
						move(1);
					}
					break;
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_UP:
					e.consume();
					if (p != null) {
						p.move(-1);
					} else {
						move(-1);
					}
					break;
				case KeyEvent.VK_SPACE:
					e.consume();
					if (p == null) {
						showPopup();
					}
					break;
				case KeyEvent.VK_ENTER:
				case KeyEvent.VK_ESCAPE:
					if (p != null) {
						e.consume();
						p.close(e.getKeyCode() == KeyEvent.VK_ENTER);
					}
					break;
				}
			}
		});

		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				Popup p = popup;
				if (p != null) {
					p.close(false);
				}
			}
		});

		setForeground(SystemColor.textText);
		setBackground(SystemColor.text);
	}

	String getComponentName() {
		return BASE + (nameCounter++);
	}

	/**
	 * 項目を追加する。最初の項目は選択される。
	 * 
	 * @param item 項目
	 */
	public synchronized void addItem(String item) {
		texts.addElement(getText(item, '\0'));
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}
		invalidate();
		repaintForce();
	}

	/**
	 * 項目を選択する。項目がある間は、負の値でも先頭を選択したままにする。
	 * 
	 * @param index 選択する項目の位置
	 */
	public synchronized void select(int index) {
		if (index >= texts.size()) {
			return;
		}
		selectedIndex = index < 0 && texts.size() > 0 ? 0 : index;
		repaintForce();
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	private synchronized void move(int d) {
		int index = selectedIndex + d;
		if (0 <= index && index < texts.size()) {
			select(index);
		}
	}

	protected synchronized Dimension createPreferredSize() {
		Dimension size = getText("*", '\0').getSize(0);
		int w = size.width;
		int h = size.height;
		for (int i = texts.size() - 1; i >= 0; i--) {
			Text text = ((Text) texts.elementAt(i)).getText(getFont());
			texts.setElementAt(text, i);
			size = text.getSize(0);
			w = Math.max(w, size.width);
			h = Math.max(h, size.height);
		}
		return new Dimension(w + INSET * 2, h + INSET * 2 + BUTTON);
	}

	protected void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus) {
		Text text = null;
		synchronized (this) {
			if (selectedIndex != -1) {
				text = ((Text) texts.elementAt(selectedIndex)).getText(getFont());
				texts.setElementAt(text, selectedIndex);
			}
		}

		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		if (text != null) {
			g.setColor(getTextColor(state));
			g.setFont(text.getFont());
			text.draw(g, size.width - INSET, INSET, 0);
		}

		// The drop button fills the foot inside the frame, with a triangle pointing down.
		final int y = size.height - 2 - BUTTON;
		g.setColor(SystemColor.control);
		g.fillRect(2, y, size.width - 4, BUTTON);
		drawFrame(g, 2, y, size.width - 4, BUTTON, true);
		final int cx = size.width / 2;
		final int cy = y + BUTTON / 2;
		g.setColor(state == DISABLE ? SystemColor.controlShadow : SystemColor.controlText);
		g.fillPolygon(new int[] {cx - 3, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 2}, 3);

		drawFrame(g, 0, 0, size.width, size.height, false);

		if (focus) {
			g.setColor(getForeground());
			drawFocus(g, INSET, INSET, size.width - INSET * 2, y - INSET);
		}
	}

	/**
	 * Runs on the event thread only, from the mouse and key listeners.
	 */
	private void showPopup() {
		Frame owner = LayoutUtils.getFrame(this);
		if (owner == null || popup != null || texts.size() == 0) {
			return;
		}
		Popup p = popup = new Popup(this, owner);
		p.open();
	}

	/**
	 * 項目を表示するウィンドウ。
	 */
	static final class Popup extends Window {
		private final Choice choice;
		private final List list;

		/**
		 * The list is not in list mode, so the item under the pointer is selected as it moves.
		 */
		private Popup(final Choice choice, Frame owner) {
			super(owner);
			this.choice = choice;

			list = new List(choice.option, choice.ic, Math.min(ROWS, choice.texts.size()), false, false);
			list.setFont(choice.getFont());
			list.setForeground(choice.getForeground());
			list.setBackground(choice.getBackground());
			for (int i = 0; i < choice.texts.size(); i++) {
				list.addItem(((Text) choice.texts.elementAt(i)).getValue());
			}
			list.select(choice.selectedIndex);
			add(list);

			list.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					if (!list.containsScrollbar(e.getX(), e.getY())) {
						close(true);
					}
				}
			});
			setFocusableWindowState(false);
		}

		private void move(int d) {
			int index = list.getSelectedIndex() + d;
			if (0 <= index && index < list.getItemCount()) {
				list.select(index);
			}
		}

		/**
		 * Opens to the left of the box, or to its right when the screen has no room there.
		 */
		private void open() {
			pack();
			Point p = choice.getLocationOnScreen();
			Dimension size = getSize();
			Dimension screen = getToolkit().getScreenSize();
			int x = p.x - size.width;
			if (x < 0) {
				x = p.x + choice.getSize().width;
			}
			setLocation(x, Math.max(0, Math.min(p.y, screen.height - size.height)));
			show();
		}

		private void close(boolean commit) {
			synchronized (choice) {
				if (choice.popup != this) {
					return;
				}
				choice.popup = null;
			}
			int index = list.getSelectedIndex();
			if (commit && index != -1) {
				choice.select(index);
			}
			dispose();
		}
	}
}
