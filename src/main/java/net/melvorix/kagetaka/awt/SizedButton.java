package net.melvorix.kagetaka.awt;

import java.awt.Button;
import java.awt.Dimension;

/**
 * 幅を指定したボタン。
 * <p>
 * Like SizedComponent, the button keeps one size whatever its label, so buttons in a row line up
 * and a label change does not move them. A label wider than the given width widens it.
 */
public class SizedButton extends Button {

	private int width;

	/**
	 * @param label ラベル
	 * @param width 幅
	 */
	public SizedButton(String label, int width) {
		super(label);
		this.width = width;
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		return new Dimension(Math.max(width, size.width), size.height);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
