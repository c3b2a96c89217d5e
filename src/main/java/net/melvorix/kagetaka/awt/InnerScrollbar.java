package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * コンポーネントの中に描くスクロールバー。
 * <p>
 * It is not a component of its own: the host places it with setBounds, draws it into its own
 * image with paint, and the bar listens to the host's mouse events. Subclasses pass repaint on to
 * the host and apply the new value in changedValue, which is called only for changes the user
 * makes. A bar that runs right to left (a horizontal bar over vertical text) is set and read
 * through setReverseValues and getReverseValue, which mirror the value.
 */
public abstract class InnerScrollbar {

	private static final int MIN_THUMB = 8;
	private static final long FIRST_DELAY = 300;
	private static final long REPEAT_DELAY = 50;

	/* マウスで押された部分 */
	private static final int NONE = 0;
	private static final int DEC = 1;
	private static final int INC = 2;
	private static final int BLOCK_DEC = 3;
	private static final int BLOCK_INC = 4;
	private static final int THUMB = 5;

	private final boolean horizontal;
	private final Component host;
	private final Listener listener;

	private int x;
	private int y;
	private int width;
	private int height;
	private int value;
	private int amount;
	private int minimum;
	private int maximum;
	private int unitIncrement = 1;
	private int blockIncrement = 10;
	private boolean enabled = true;
	private boolean visible = true;

	private volatile int part = NONE;
	private int pointer;
	private int dragOffset;
	private Repeat repeat;

	/**
	 * @param orientation Scrollbar.HORIZONTAL または Scrollbar.VERTICAL
	 * @param host スクロールバーを描くコンポーネント
	 */
	public InnerScrollbar(int orientation, Component host) {
		horizontal = orientation == Scrollbar.HORIZONTAL;
		this.host = host;
		listener = new Listener();
		host.addMouseListener(listener);
		host.addMouseMotionListener(listener);
	}

	/**
	 * 再描画を要求する。
	 */
	public abstract void repaint();

	/**
	 * 利用者の操作で値が変わった時に呼ばれる。
	 */
	public abstract void changedValue();

	/**
	 * ホストのリスナを外す。
	 */
	public void dispose() {
		stopRepeat();
		host.removeMouseListener(listener);
		host.removeMouseMotionListener(listener);
	}

	/**
	 * スクロールバー自身がホストに登録したリスナであるかを判定する。
	 * 
	 * @param l リスナ
	 * @return スクロールバーのリスナであれば true
	 */
	public boolean isOwnListener(Object l) {
		return l == listener;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
		if (!b) {
			stopRepeat();
			part = NONE;
		}
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public synchronized void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * 値を設定する。値は minimum から maximum - amount の範囲に収める。
	 * 
	 * @param value 値
	 * @param amount 見えている量
	 * @param minimum 最小値
	 * @param maximum 最大値
	 */
	public synchronized void setValues(int value, int amount, int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = Math.max(minimum, maximum);
		this.amount = Math.max(0, amount);
		this.value = clamp(value);
	}

	/**
	 * 逆向きの値を設定する。値 0 でつまみが最大の側の端に来る。
	 */
	public void setReverseValues(int value, int amount, int minimum, int maximum) {
		setValues(maximum - amount - value + minimum, amount, minimum, maximum);
	}

	public synchronized int getValue() {
		return value;
	}

	/**
	 * setReverseValues で設定した向きの値を取得する。
	 */
	public synchronized int getReverseValue() {
		return Math.max(minimum, maximum - amount - value + minimum);
	}

	public void setUnitIncrement(int increment) {
		unitIncrement = increment;
	}

	public void setBlockIncrement(int increment) {
		blockIncrement = increment;
	}

	/**
	 * スクロールできるか (見えている量が全体より少ないか) を判定する。
	 */
	public synchronized boolean canScroll() {
		return maximum - minimum > amount;
	}

	/**
	 * 座標がスクロールバー (ボタンを含む) の上にあるかを判定する。
	 * 
	 * @param x 座標 (横方向)
	 * @param y 座標 (縦方向)
	 * @param drag ドラッグの場合は true。バーの上で始まったドラッグは、バーの外でも含まれるとする。
	 * @return 含まれる場合は true
	 */
	public boolean contains(int x, int y, boolean drag) {
		return visible && ((drag && part != NONE) || inside(x, y));
	}

	/**
	 * スクロールバーを描く。
	 * 
	 * @param g グラフィックスコンテキスト
	 * @param background 溝を塗る場合は true
	 */
	public void paint(Graphics g, boolean background) {
		if (!visible) {
			return;
		}
		int x, y, width, height, button;
		int[] thumb;
		synchronized (this) {
			x = this.x;
			y = this.y;
			width = this.width;
			height = this.height;
			button = getButton();
			thumb = getThumb();
		}
		if (background) {
			g.setColor(SystemColor.scrollbar);
			g.fillRect(x, y, width, height);
		}
		boolean active = enabled && thumb[1] > 0;
		if (horizontal) {
			drawButton(g, x, y, button, height, part == DEC, 0, active);
			drawButton(g, x + width - button, y, button, height, part == INC, 1, active);
			if (active) {
				drawBox(g, x + thumb[0], y, thumb[1], height, true);
			}
		} else {
			drawButton(g, x, y, width, button, part == DEC, 2, active);
			drawButton(g, x, y + height - button, width, button, part == INC, 3, active);
			if (active) {
				drawBox(g, x, y + thumb[0], width, thumb[1], true);
			}
		}
	}

	private boolean inside(int px, int py) {
		return x <= px && px < x + width && y <= py && py < y + height;
	}

	private int clamp(int v) {
		return Math.max(minimum, Math.min(v, maximum - amount));
	}

	/**
	 * The arrow buttons are square, but share the bar equally when it is too short for that.
	 */
	private int getButton() {
		return horizontal ? Math.min(height, width / 2) : Math.min(width, height / 2);
	}

	/**
	 * The thumb's offset from the start of the bar and its length. The length is 0 when nothing
	 * can scroll. For a track of 100 showing 20 of 200, the thumb is 10 long.
	 */
	private int[] getThumb() {
		int button = getButton();
		int track = (horizontal ? width : height) - button * 2;
		int range = maximum - minimum;
		if (range <= amount || track <= MIN_THUMB) {
			return new int[] {button, 0};
		}
		int length = Math.max(MIN_THUMB, track * amount / range);
		return new int[] {button + (track - length) * (value - minimum) / (range - amount), length};
	}

	private synchronized int getPart(int px, int py) {
		int p = horizontal ? px - x : py - y;
		int button = getButton();
		if (p < button) {
			return DEC;
		}
		if (p >= (horizontal ? width : height) - button) {
			return INC;
		}
		int[] thumb = getThumb();
		if (thumb[1] == 0) {
			return NONE;
		}
		return p < thumb[0] ? BLOCK_DEC : p >= thumb[0] + thumb[1] ? BLOCK_INC : THUMB;
	}

	/**
	 * One step for the pressed part. A block step stops once the thumb has reached the pointer.
	 */
	final void step(int part) {
		synchronized (this) {
			int[] thumb = getThumb();
			int v;
			switch (part) {
			case DEC:
				v = value - unitIncrement;
				break;
			case INC:
				v = value + unitIncrement;
				break;
			case BLOCK_DEC:
				if (pointer >= thumb[0]) {
					return;
				}
				v = value - blockIncrement;
				break;
			case BLOCK_INC:
				if (pointer < thumb[0] + thumb[1]) {
					return;
				}
				v = value + blockIncrement;
				break;
			default:
				return;
			}
			v = clamp(v);
			if (v == value) {
				return;
			}
			value = v;
		}
		changedValue();
		repaint();
	}

	/**
	 * The thumb follows the pointer, keeping the spot where it was grabbed under it.
	 */
	private void drag() {
		synchronized (this) {
			int track = (horizontal ? width : height) - getButton() * 2 - getThumb()[1];
			if (track <= 0) {
				return;
			}
			int v = clamp(minimum + (pointer - dragOffset - getButton()) * (maximum - minimum - amount) / track);
			if (v == value) {
				return;
			}
			value = v;
		}
		changedValue();
		repaint();
	}

	private synchronized void stopRepeat() {
		if (repeat != null) {
			repeat.interrupt();
			repeat = null;
		}
	}

	/**
	 * direction: 0 left, 1 right, 2 up, 3 down.
	 */
	private static void drawButton(Graphics g, int x, int y, int width, int height, boolean pressed,
			int direction, boolean active) {
		drawBox(g, x, y, width, height, !pressed);
		g.setColor(active ? SystemColor.controlText : SystemColor.controlShadow);
		int cx = x + width / 2;
		int cy = y + height / 2;
		int s = Math.max(2, Math.min(width, height) / 4);
		switch (direction) {
		case 0:
			g.fillPolygon(new int[] {cx - s / 2, cx + s / 2 + 1, cx + s / 2 + 1}, new int[] {cy, cy - s, cy + s + 1}, 3);
			break;
		case 1:
			g.fillPolygon(new int[] {cx + s / 2 + 1, cx - s / 2, cx - s / 2}, new int[] {cy, cy - s, cy + s + 1}, 3);
			break;
		case 2:
			g.fillPolygon(new int[] {cx, cx - s, cx + s + 1}, new int[] {cy - s / 2, cy + s / 2 + 1, cy + s / 2 + 1}, 3);
			break;
		default:
			g.fillPolygon(new int[] {cx, cx - s, cx + s + 1}, new int[] {cy + s / 2 + 1, cy - s / 2, cy - s / 2}, 3);
			break;
		}
	}

	private static void drawBox(Graphics g, int x, int y, int width, int height, boolean raised) {
		g.setColor(SystemColor.control);
		g.fillRect(x, y, width, height);
		g.setColor(raised ? SystemColor.controlLtHighlight : SystemColor.controlShadow);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(raised ? SystemColor.controlDkShadow : SystemColor.controlLtHighlight);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		if (raised) {
			g.setColor(SystemColor.controlShadow);
			g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
			g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
		}
	}

	private final class Listener implements MouseListener, MouseMotionListener {

		/*
		 * An arrow or the track steps at once and then repeats while held; the thumb is dragged.
		 */
		public void mousePressed(MouseEvent e) {
			if (!visible || !enabled || !inside(e.getX(), e.getY())) {
				return;
			}
			int p = getPart(e.getX(), e.getY());
			if (p == NONE) {
				return;
			}
			synchronized (InnerScrollbar.this) {
				pointer = horizontal ? e.getX() - x : e.getY() - y;
				part = p;
				if (p == THUMB) {
					dragOffset = pointer - getThumb()[0];
				}
			}
			if (p != THUMB) {
				step(p);
				stopRepeat();
				synchronized (InnerScrollbar.this) {
					(repeat = new Repeat(InnerScrollbar.this, p)).start();
				}
			}
			repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (part == NONE) {
				return;
			}
			part = NONE;
			stopRepeat();
			repaint();
		}

		public void mouseDragged(MouseEvent e) {
			if (part == NONE) {
				return;
			}
			synchronized (InnerScrollbar.this) {
				pointer = horizontal ? e.getX() - x : e.getY() - y;
			}
			if (part == THUMB) {
				drag();
			}
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

	/**
	 * Repeats a step while the mouse button is held, after a first pause.
	 */
	private static final class Repeat extends Thread {

		private final InnerScrollbar bar;
		private final int part;

		private Repeat(InnerScrollbar bar, int part) {
			this.bar = bar;
			this.part = part;
		}

		public void run() {
			try {
				sleep(FIRST_DELAY);
				while (!isInterrupted()) {
					bar.step(part);
					sleep(REPEAT_DELAY);
				}
			} catch (InterruptedException e) {
				// 押下が終わった。
			}
		}
	}
}
