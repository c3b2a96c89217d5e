/*
 * Shows a small text popup near the mouse after the cursor rests on a registered component, and
 * hides it after a set time or on exit, key press or focus loss. attachComponent stores the tip
 * text for each component and its children in a shared table and adds shared listeners. The
 * listeners only forward to the single ToolTipThread through reset or cancel. That thread waits
 * out the delay and looks the text up again. It then creates the ToolTipWindow if none exists,
 * shows it, waits out the term and hides it. The window reads the colors and font from the ToolTip
 * whenever it repaints.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import net.melvorix.kagetaka.awt.image.OffscreenImage;
import net.melvorix.kagetaka.util.Environment;

/**
 * Tool Tip 機能を提供する。
 * <p>
 * <code>attachComponent()</code>
 * を用いて、１つまたは複数のコンポーネントに Tool Tip 機能を追加できる。
 * <p>
 * <code>attachComponent()</code> と <code>detachComponent()</code>
 * を操作する際に排他ロックが行われる。
 */
public class ToolTip {

	/**
	 * Pixel offsets. MARGIN pads the text inside the edge, SPACE is the gap between cursor and
	 * tip, and SCREEN_SPACE is the distance kept from the right and bottom screen edges.
	 */
	private static final int MARGIN = 3;
	private static final int SPACE = 15;
	private static final int SCREEN_SPACE = 100;

	/**
	 * Volatile because the timer thread reads these under its own monitor, not this object's, and
	 * must still see writes from setDelay and setTerm. A term of 0 keeps the tip up until the next
	 * event, since wait(0) has no timeout.
	 */
	private volatile long delay;
	private volatile long term;

	private Font font;
	private Color colorFore;
	private Color colorBack;
	private Color colorEdge;

	/**
	 * Maps each attached component to its tip text. The timer thread reads it after the delay
	 * through Hashtable's own locking, so a component detached during the delay shows no tip.
	 */
	private Hashtable attached = new Hashtable();

	/**
	 * Created by the timer thread on the first display and reused afterwards. It is null until
	 * then, which the color setters check.
	 */
	private ToolTipWindow window;
	ToolTipThread timer;

	/* コンポーネントに登録するリスナ */
	private FocusListener focusListener;
	private KeyListener keyListener;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;

	/**
	 * コンストラクタ
	 * 
	 * @param delay カーソルが入ってから、 Tool Tip が表示されるまでの待ち時間
	 * @param term 表示時間。表示されてから時間が経過すると、自動的に Tool Tip が消える。 <code>0</code>
	 *            を指定した場合は自動的に消えない。
	 */
	public ToolTip(long delay, long term) {

		/* 遅延時間の設定 */
		this.delay = delay;
		this.term = term;

		// The thread starts at once and blocks in wait() until the first listener calls reset.
		timer = new ToolTipThread(this, "Kankana-ToolTip");
		timer.start();

		/* マウスイベントに応答して Tool Tip の表示制御を行う */
		mouseListener = new MouseAdapter() {
			/*
			 * カーソルが対象領域に入った時、Tool Tip
			 * の表示準備をする。
			 */
			public void mouseEntered(MouseEvent e) {
				timer.reset(e);
			}

			/*
			 * カーソルが対象領域から抜けた時、Tool Tip を消す。
			 */
			public void mouseExited(MouseEvent e) {
				timer.cancel();
			}

			/*
			 * マウスボタンが押された時、Tool Tip を消す。
			 */
			public void mousePressed(MouseEvent e) {
				// Uses reset, not cancel. During display the notify wakes the thread, which hides
				// the tip; during the delay it restarts the wait at the press position.
				timer.reset(e);
			}

			public void mouseReleased(MouseEvent e) {
				timer.reset(e);
			}
		};

		/* 対象領域でのマウス移動に対応する */
		mouseMotionListener = new MouseMotionAdapter() {
			/*
			 * カーソルが対象領域を移動した時、Tool Tip をいったん消してから、Tool Tip の表示準備をする。
			 * (Tool Tip の内容が変更される可能性があるため。)
			 */
			public void mouseMoved(MouseEvent e) {
				timer.reset(e);
			}
		};

		focusListener = new FocusAdapter() {
			/*
			 * フォーカスが失われた時、Tool Tipを消す。
			 */
			public void focusLost(FocusEvent e) {
				timer.cancel();
			}
		};

		/* キーを押したときにToolTipを消す */
		keyListener = new KeyAdapter() {
			/*
			 * キーが押された時、ToolTipを消す。
			 */
			public void keyPressed(KeyEvent e) {
				timer.cancel();
			}
		};

		/* デフォルト値の読み込み */
		setForeground(SystemColor.infoText);
		setBackground(SystemColor.info);
		setEdgeColor(SystemColor.windowBorder);
	}

	/**
	 * フォントを取得する。
	 * 
	 * @return フォント
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * フォントを変更する。
	 * 
	 * @param font 変更後のフォント
	 */
	public synchronized void setFont(Font font) {
		this.font = font;
	}

	/**
	 * 文字色を取得する。
	 * 
	 * @return 文字の色
	 */
	public Color getForeground() {
		return colorFore;
	}

	/**
	 * 文字色を変更する。
	 * 
	 * @param c 変更後の文字の色
	 */
	public synchronized void setForeground(Color c) {
		colorFore = c;
		// Reads the field once. If a window already exists, its offscreen image is repainted to
		// pick up the new color.
		ToolTipWindow w = window;
		if (w != null) {
			w.repaintForce();
		}
	}

	/**
	 * 背景色を取得する。
	 * 
	 * @return 背景色
	 */
	public Color getBackground() {
		return colorBack;
	}

	/**
	 * 背景色を変更する。
	 * 
	 * @param c 変更後の背景色
	 */
	public synchronized void setBackground(Color c) {
		colorBack = c;
		ToolTipWindow w = window;
		if (w != null) {
			w.repaintForce();
		}
	}

	/**
	 * 縁の色を取得する。
	 * 
	 * @return 縁の色
	 */
	public Color getEdgeColor() {
		return colorEdge;
	}

	/**
	 * 縁の色を変更する。
	 * 
	 * @param c 変更後の縁の色
	 */
	public synchronized void setEdgeColor(Color c) {
		colorEdge = c;
		ToolTipWindow w = window;
		if (w != null) {
			w.repaintForce();
		}
	}

	/**
	 * Tool Tip の表示を停止する。
	 */
	public void cancel() {
		timer.cancel();
	}

	/**
	 * 表示までの遅延時間を取得する。
	 * 
	 * @return 表示までの遅延時間
	 */
	public long getDelay() {
		return delay;
	}

	/**
	 * 表示までの遅延時間を変更する。遅延時間中に表示したい場所以外へカーソルを移動すると、 Tool Tip は表示されない。
	 * 
	 * @param delay 変更後の表示までの遅延時間
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	/**
	 * 表示時間を取得する。
	 * 
	 * @return 表示時間
	 */
	public long getTerm() {
		return term;
	}

	/**
	 * 表示時間を変更する。表示までの遅延時間が経過し Tool Tip が表示されると、 ここで指定した時間の後に Tool Tip
	 * が非表示になる。
	 * 
	 * @param term 変更後の表示時間
	 */
	public void setTerm(long term) {
		this.term = term;
	}

	/**
	 * 対象コンポーネントに Tool Tip を登録する。
	 * 
	 * @param c 登録先のコンポーネント
	 * @param tip 表示内容
	 */
	public synchronized void attachComponent(Component c, String tip) {

		// Components already attached are skipped, so listeners are never added twice and the
		// recursion does not revisit children.
		if (attached.containsKey(c)) {
			return;
		}
		attached.put(c, tip);
		c.addKeyListener(keyListener);
		c.addMouseListener(mouseListener);
		c.addMouseMotionListener(mouseMotionListener);
		// The focus listener is added only when Environment.javaVersion is at least 104.
		// detachComponent applies the same test, so additions and removals match.
		if (Environment.javaVersion >= 104) {
			c.addFocusListener(focusListener);
		}

		// Children present now get the same text and listeners, so the tip also shows over child
		// components. Components added to the container later are not covered.
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				attachComponent(cs[i], tip);
			}
		}
	}

	/**
	 * 対象コンポーネントから Tool Tip を削除する。
	 * 
	 * @param c Tool Tip の表示を解除する対象コンポーネント
	 */
	public synchronized void detachComponent(Component c) {

		if (!attached.containsKey(c)) {
			return;
		}
		attached.remove(c);
		c.removeKeyListener(keyListener);
		c.removeMouseListener(mouseListener);
		c.removeMouseMotionListener(mouseMotionListener);
		if (Environment.javaVersion >= 104) {
			c.removeFocusListener(focusListener);
		}

		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				detachComponent(cs[i]);
			}
		}
	}

	public void dispose() {

		// Interrupting first makes the timer thread leave its wait through InterruptedException
		// and end, so no tip appears while components are being detached.
		timer.interrupt();
		synchronized (this) {
			// Each pass detaches the first remaining key. detachComponent removes that key and its
			// attached children, so the table shrinks on every pass until it is empty.
			while (!attached.isEmpty()) {
				detachComponent((Component) attached.keys().nextElement());
			}
		}
		ToolTipWindow w = window;
		if (w != null) {
			w.dispose();
		}
	}

	/**
	 * Window that draws the tip text through an offscreen image. show sizes and positions it;
	 * refresh paints it.
	 */
	final static class ToolTipWindow extends Window implements ImageCreator {

		private OffscreenImage offscreenImage;

		private String text;
		private FontData fontData;
		private int width;
		private int height;

		private final ToolTip tip;

		private ToolTipWindow(final ToolTip tip) {

			super(HiddenFrame.getInstance());

			this.tip = tip;

			// The offscreen image calls back into refresh whenever it redraws, so all drawing goes
			// through refresh.
			offscreenImage = new OffscreenImage(this) {
				public void update(Image offscreen, Graphics g, Dimension size) {
					ToolTipWindow.this.refresh(offscreen, g, size);
				}
			};
			pack();
		}

		/**
		 * Overridden to only paint, which skips the default background clear before painting.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			offscreenImage.paint(g);
		}

		final void refresh(Image offscreen, Graphics g, Dimension size) {

			// Runs under the tree lock so the text, size and fontData set by show cannot change
			// mid-draw.
			synchronized (getTreeLock()) {

				g.setColor(tip.colorBack);
				// The fill stays one pixel inside so the edge rectangle drawn next frames it.
				// width and height are the values computed in show.
				g.fillRect(1, 1, width - 2, height - 2);

				g.setColor(tip.colorEdge);
				g.drawRect(0, 0, width - 1, height - 1);

				g.setColor(tip.colorFore);
				g.setFont(fontData.getFont());

				FontMetrics fm = fontData.getFontMetrics();
				int baseFull = fontData.getFullBase();
				int baseHalf = fontData.getHalfBase();

				// Drawing starts at MARGIN + 1 = 4 on both axes: one pixel of edge plus the
				// margin.
				int x = MARGIN + 1, y = MARGIN + 1;
				char[] chars = this.text.toCharArray();
				for (int i = 0, length = chars.length; i < length; i++) {
					final char c = chars[i];
					// Each character is drawn alone with its own baseline offset. Characters above
					// 0x00FF and outside 0xFF61–0xFF9F use the full base; all others use the half
					// base. x then advances by that character's width.
					g.drawChars(chars, i, 1, x, y
							+ ((c > 0x00FF && (!(0xFF61 <= c && c <= 0xFF9F))) ? baseFull
									: baseHalf));
					x += fm.charWidth(c);
				}
			}
		}

		public void dispose() {

			if (offscreenImage != null) {
				offscreenImage.dispose();
				offscreenImage = null;
			}
			super.dispose();
		}

		private void show(String text, int x, int y) {

			synchronized (getTreeLock()) {

				Font f = tip.font;
				if (f == null) {
					f = getFont();
				}

				// Layout is redone only when the text changes or a different Font object is chosen
				// (compared by reference). Repeated shows of the same tip reuse the existing size
				// and image.
				if (this.text == null || this.text.compareTo(text) != 0
						|| fontData.getFont() != f) {

					this.text = text;
					fontData = FontData.getInstance((ImageCreator) this, f);

					FontMetrics fm = fontData.getFontMetrics();

					// Example: text 60 px wide gives 60 + 3 + 3 + 2 = 68, where the 2 covers the
					// one-pixel edge on each side. The height is the taller of the full and half
					// heights plus the same 8.
					int w = fm.stringWidth(text) + MARGIN + MARGIN + 2;
					int h = Math.max(fontData.getFullSize().height, fontData
							.getHalfHeight())
							+ MARGIN + MARGIN + 2;

					if (this.width != w || this.height != h) {
						this.width = w;
						this.height = h;
						setSize(w, h);
					}

					repaintForce();
				}

				Dimension screenSize = getToolkit().getScreenSize();

				// Shifts the tip left so its right edge stays SCREEN_SPACE from the screen edge.
				// With a screen 1024 wide, width 68 and x 1000, x becomes 1024 - 100 - 68 = 856.
				if (x + this.width + SCREEN_SPACE > screenSize.width) {
					x = screenSize.width - SCREEN_SPACE - this.width;
				}

				// The tip normally sits SPACE below the cursor. If it would come within
				// SCREEN_SPACE of the bottom, subtracting height + 2·SPACE puts its bottom edge
				// SPACE above the cursor.
				y += SPACE;
				if (y + this.height + SCREEN_SPACE > screenSize.height) {
					y -= this.height + SPACE + SPACE;
				}

				setLocation(x, y);
				toFront();
				super.show();

			}

		}

		private void repaintForce() {

			OffscreenImage oi = offscreenImage;
			if (oi != null) {
				oi.repaint();
			}
		}
	}

	/**
	 * Single worker that owns the show and hide timing. reset and cancel write component, reset, x
	 * and y, and run reads them, all under this thread object's monitor.
	 */
	final static class ToolTipThread extends Thread {

		private Component component;
		private boolean reset;
		private int x;
		private int y;

		private final ToolTip tip;

		private ToolTipThread(ToolTip tip, String name) {
			super(name);
			this.tip = tip;
		}

		public void run() {

			try {
				synchronized (this) {

					// The outer wait sleeps until reset or cancel notifies. After a cancel,
					// component is null, so control comes straight back here.
					for (;;) {
						/* リスタートまで待つ */
						wait();

						Component c;
						while ((c = component) != null) {

							// Cleared before waiting. A reset or cancel during the delay sets it
							// again and notifies, so the wait ends early and the loop restarts
							// with the newest component and position.
							reset = false;
							wait(tip.delay);
							String text;
							// The text is fetched after the delay, so a component detached in the
							// meantime shows nothing.
							if (reset || (text = (String) tip.attached.get(c)) == null) {
								/* リセットしてループを再開するか、または処理対象を失った場合は再度ループ */
								continue;
							}

							/* Tip を表示する */

							if (tip.window == null) {
								tip.window = new ToolTipWindow(tip);
							}
							tip.window.show(text, x, y);
							// Any notify ends the display early. Either way the tip is then hidden
							// and component cleared, so the thread returns to the outer wait until
							// the next event.
							wait(tip.term);
							component = null;
							tip.window.setVisible(false);

						}
					}
				}
			} catch (InterruptedException e) {
				/* たぶん、dispose()により破棄された。 */
				return;
			}
		}

		final synchronized void reset(MouseEvent e) {

			// getLocationOnScreen needs a showing component, so events from a hidden component
			// cancel instead.
			if (!e.getComponent().isShowing()) {
				cancel();
				return;
			}
			component = e.getComponent();
			reset = true;
			Point p = e.getComponent().getLocationOnScreen();
			// Pointer position in screen coordinates: a component at (100, 200) and an event at
			// (5, 7) give x = 105, y = 207.
			x = p.x + e.getX();
			y = p.y + e.getY();
			notify();
		}

		final synchronized void cancel() {

			// Setting reset as well makes any delay in progress end without showing the tip.
			component = null;
			reset = true;
			notify();
		}

	}
}
