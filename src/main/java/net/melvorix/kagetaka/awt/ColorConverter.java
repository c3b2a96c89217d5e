package net.melvorix.kagetaka.awt;

import java.awt.Color;

/**
 * Shades for bevelled edges. Unlike Color.darker and brighter, black gets a visible light shade
 * and white a visible dark one.
 */
public final class ColorConverter {

	private ColorConverter() {}

	/**
	 * Halfway to black: 200 becomes 100.
	 */
	public static Color getDarker(Color c) {
		return new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2);
	}

	/**
	 * Halfway to white: 0 becomes 127 and 200 becomes 227.
	 */
	public static Color getBrighter(Color c) {
		return new Color(c.getRed() + (255 - c.getRed()) / 2,
				c.getGreen() + (255 - c.getGreen()) / 2,
				c.getBlue() + (255 - c.getBlue()) / 2);
	}
}
