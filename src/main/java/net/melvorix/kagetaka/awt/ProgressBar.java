package net.melvorix.kagetaka.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * 進捗を百分率で示すバー。
 */
public class ProgressBar extends SizedComponent {

	private static final int WIDTH = 150;
	private static final int HEIGHT = 16;

	private int value;

	public ProgressBar() {
		size = new Dimension(WIDTH, HEIGHT);
	}

	/**
	 * 進捗を設定する。
	 * 
	 * @param value 進捗 (0 から 100。範囲外の値は端に寄せる)
	 */
	public void setValue(int value) {
		value = Math.max(0, Math.min(100, value));
		if (this.value != value) {
			this.value = value;
			repaint();
		}
	}

	/**
	 * The bar fills from the left inside a sunken frame; a width of 150 at 40 percent fills 59 of
	 * the 148 inner pixels.
	 */
	public void paint(Graphics g) {
		Dimension size = getSize();
		int inner = size.width - 2;
		int filled = inner * value / 100;
		g.setColor(SystemColor.textHighlight);
		g.fillRect(1, 1, filled, size.height - 2);
		g.setColor(SystemColor.text);
		g.fillRect(1 + filled, 1, inner - filled, size.height - 2);
		g.setColor(SystemColor.controlShadow);
		g.drawLine(0, 0, size.width - 1, 0);
		g.drawLine(0, 0, 0, size.height - 1);
		g.setColor(SystemColor.controlLtHighlight);
		g.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
		g.drawLine(1, size.height - 1, size.width - 1, size.height - 1);
	}
}
