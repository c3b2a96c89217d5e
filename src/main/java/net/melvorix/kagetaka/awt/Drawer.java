package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Image;

/**
 * The few drawing calls a background needs, so it can paint on a strip or straight on the screen.
 */
public interface Drawer {

	public void setColor(Color c);

	public void fillRect(int x, int y, int width, int height);

	/**
	 * Draws the source rectangle sx1..sx2, sy1..sy2 of the image into dx1..dx2, dy1..dy2.
	 */
	public void drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2);
}
