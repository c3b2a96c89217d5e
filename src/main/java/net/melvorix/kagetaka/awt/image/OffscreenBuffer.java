package net.melvorix.kagetaka.awt.image;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Double buffering for a container: its background and its lightweight children are painted into
 * the offscreen image, which is then copied to the screen in one go. Heavyweight children paint
 * themselves.
 */
public class OffscreenBuffer extends OffscreenImage {

	private Container owner;

	public OffscreenBuffer(Container owner) {
		super(owner);
		this.owner = owner;
	}

	/**
	 * Children are painted from the last to the first, so the first child ends up on top, as in
	 * Container.paint.
	 */
	public void update(Image offScreenImage, Graphics g, Dimension size) {
		g.setColor(owner.getBackground());
		g.fillRect(0, 0, size.width, size.height);
		Component[] children = owner.getComponents();
		for (int i = children.length - 1; i >= 0; i--) {
			Component c = children[i];
			if (c.isVisible() && c.isLightweight()) {
				Rectangle r = c.getBounds();
				Graphics cg = g.create(r.x, r.y, r.width, r.height);
				try {
					cg.setColor(c.getForeground());
					cg.setFont(c.getFont());
					c.paint(cg);
				} finally {
					cg.dispose();
				}
			}
		}
	}
}
