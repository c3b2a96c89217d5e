package net.melvorix.kagetaka.awt;

import java.awt.Graphics;

/**
 * Drawing helpers missing from Graphics.
 */
public final class GraphicsUtils {

	private GraphicsUtils() {}

	/**
	 * Fills the rectangle with dashes of length dash separated by gaps of length space, along x
	 * for sense 1 and along y for sense 2. The last dash is cut at the end of the rectangle. For
	 * example, width 7, dash 2 and space 1 fill x 0-1, 3-4 and 6.
	 */
	public static void drawDashed(Graphics g, int x, int y, int width, int height,
			int dash, int space, int sense) {
		int step = dash + space;
		if (sense == 1) {
			for (int i = 0; i < width; i += step) {
				g.fillRect(x + i, y, Math.min(dash, width - i), height);
			}
		} else {
			for (int i = 0; i < height; i += step) {
				g.fillRect(x, y + i, width, Math.min(dash, height - i));
			}
		}
	}
}
