/*
 * Double buffers a component. paint keeps one offscreen image matching the owner's size, lets the
 * abstract update draw into it when a redraw is due, then copies it to the screen. repaint marks
 * the buffer stale and forwards the request to the owner. A non-Container owner gets its buffer
 * redrawn only after a repaint request or a size change; a Container owner redraws it on every
 * paint.
 */
package net.melvorix.kagetaka.awt.image;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;

public abstract class OffscreenImage implements Serializable {
	private Component owner;
	private boolean isContainer;
	private transient Image offScreenImage;
	private Dimension offScreenSize;
	private boolean repaint = true;

	public OffscreenImage(Component owner) {
		this.owner = owner;
		isContainer = owner instanceof Container;
	}

	public void paint(Graphics g) {
		Dimension size = owner.getSize();
		boolean repaint;
		if (offScreenImage == null || !size.equals(offScreenSize)) {
			if (offScreenImage != null) {
				offScreenImage.flush();
			}
			// A zero width or height frees the buffer and skips drawing; the next nonzero size
			// creates a new buffer.
			if (size.width == 0 || size.height == 0) {
				offScreenImage = null;
				offScreenSize = null;
				return;
			}
			offScreenImage = owner.createImage(size.width, size.height);
			offScreenSize = size;
			repaint = true;
		}else{
			repaint = this.repaint;
		}
		if (!isContainer) {
			this.repaint = false;
		}

		if (repaint) {
			Graphics og = offScreenImage.getGraphics();
			try{
				update(offScreenImage, og, size);
			}finally{
				og.dispose();
			}
		}
		g.drawImage(offScreenImage, 0, 0, size.width, size.height, owner);
	}

	public abstract void update(Image offScreenImage, Graphics g, Dimension size);

	public void repaint() {
		if (repaint && !isContainer) {
			return ;
		}
		repaint = true;
		if (owner.isShowing()) {
			owner.repaint();
		}
	}
	public void repaint(int x, int y, int width, int height) {
		if (repaint && !isContainer) {
			return ;
		}
		repaint = true;
		if (owner.isShowing()) {
			owner.repaint(x, y, width, height);
		}
	}
	public void dispose() {
		if (offScreenImage != null) {
			offScreenImage.flush();
			offScreenImage = null;
			offScreenSize = null;
		}
	}
}
