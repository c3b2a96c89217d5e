package net.melvorix.kagetaka.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

/**
 * コンポーネントの中に描く Tool Tip。
 * <p>
 * Unlike ToolTip it opens no window: the host calls showTip as the pointer moves, paints the tip
 * with paint, and subclasses pass repaint on to the host. As with ToolTip, each showTip hides a
 * shown tip and starts the delay again; after the term the tip hides itself (a term of 0 keeps it
 * until the next call).
 */
public abstract class InnerToolTip {

	/**
	 * MARGIN is the padding inside the 1-pixel border.
	 */
	private static final int MARGIN = 3;

	private volatile long delay;
	private volatile long term;

	private ImageCreator creator;
	private Insets fix;

	/* 次に表示する内容 */
	private String text;
	private int x;
	private int y;
	private int areaWidth;
	private int areaHeight;
	private Font font;
	private boolean reset;

	/* 表示中の内容 (非表示の場合 bounds は null) */
	private Rectangle bounds;
	private String shownText;
	private FontData fontData;

	private Thread timer;

	/**
	 * @param creator フォント情報の作成に使うイメージクリエータ
	 * @param delay 表示までの待ち時間
	 * @param term 表示時間 (0 の場合は自動的に消えない)
	 * @param fix 表示領域の端からの空き。ただし bottom は、下端を越える時に Tool Tip を上へ移す距離
	 */
	public InnerToolTip(ImageCreator creator, long delay, long term, Insets fix) {
		this.creator = creator;
		this.delay = delay;
		this.term = term;
		this.fix = fix;
		timer = new Timer(this);
		timer.start();
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setTerm(long term) {
		this.term = term;
	}

	/**
	 * 遅延時間の後に Tool Tip を表示する。
	 * 
	 * @param text 表示内容
	 * @param x 表示位置 (横方向)
	 * @param y 表示位置 (縦方向)
	 * @param width 表示領域の幅
	 * @param height 表示領域の高さ
	 * @param font フォント
	 */
	public synchronized void showTip(String text, int x, int y, int width, int height, Font font) {
		hide();
		this.text = text;
		this.x = x;
		this.y = y;
		this.areaWidth = width;
		this.areaHeight = height;
		this.font = font;
		reset = true;
		notify();
	}

	/**
	 * Tool Tip を消し、表示の準備も取り消す。
	 */
	public synchronized void cancel() {
		hide();
		text = null;
		reset = true;
		notify();
	}

	public void dispose() {
		timer.interrupt();
		cancel();
	}

	/**
	 * 表示中の Tool Tip を描く。
	 * 
	 * @param g ホストのグラフィックスコンテキスト
	 */
	public void paint(Graphics g) {
		Rectangle r;
		String text;
		FontData fd;
		synchronized (this) {
			if ((r = bounds) == null) {
				return;
			}
			text = shownText;
			fd = fontData;
		}
		g.setColor(SystemColor.info);
		g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
		g.setColor(SystemColor.windowBorder);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

		// As in ToolTip, each character takes the full-width baseline unless it is Latin-1 or
		// halfwidth katakana.
		g.setColor(SystemColor.infoText);
		g.setFont(fd.getFont());
		FontMetrics fm = fd.getFontMetrics();
		int baseFull = fd.getFullBase();
		int baseHalf = fd.getHalfBase();
		int cx = r.x + MARGIN + 1;
		int cy = r.y + MARGIN + 1;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			g.drawChars(chars, i, 1, cx, cy + ((c > 0x00FF && !(0xFF61 <= c && c <= 0xFF9F)) ? baseFull : baseHalf));
			cx += fm.charWidth(c);
		}
	}

	/**
	 * ホストの領域の再描画を要求する。
	 */
	public abstract void repaint(int x, int y, int width, int height);

	/**
	 * Lays the tip out at the requested point, kept inside the area: it moves left from the right
	 * edge, and up by its height plus fix.bottom when it would cross the bottom edge.
	 */
	private void open() {
		fontData = FontData.getInstance(creator, font);
		FontMetrics fm = fontData.getFontMetrics();
		int w = fm.stringWidth(text) + MARGIN * 2 + 2;
		int h = Math.max(fontData.getFullSize().height, fontData.getHalfHeight()) + MARGIN * 2 + 2;
		int left = x;
		int top = y;
		if (left + w > areaWidth - fix.right) {
			left = areaWidth - fix.right - w;
		}
		left = Math.max(fix.left, left);
		if (top + h > areaHeight) {
			top -= h + fix.bottom;
		}
		top = Math.max(fix.top, top);
		shownText = text;
		bounds = new Rectangle(left, top, w, h);
		repaint(left, top, w, h);
	}

	private void hide() {
		Rectangle r = bounds;
		if (r != null) {
			bounds = null;
			repaint(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * Waits on the tip's monitor, so each wait lets showTip and cancel run; they set reset, which
	 * restarts the delay with the latest request.
	 */
	private static final class Timer extends Thread {

		private final InnerToolTip tip;

		private Timer(InnerToolTip tip) {
			super("Kankana-InnerToolTip");
			this.tip = tip;
		}

		public void run() {
			try {
				synchronized (tip) {
					for (;;) {
						while (tip.text == null) {
							tip.wait();
						}
						tip.reset = false;
						if (tip.delay > 0) {
							tip.wait(tip.delay);
						}
						if (tip.reset || tip.text == null) {
							continue;
						}
						tip.open();
						tip.wait(tip.term);
						if (!tip.reset) {
							tip.hide();
							tip.text = null;
						}
					}
				}
			} catch (InterruptedException e) {
				/* dispose() により破棄された。 */
			}
		}
	}
}
