package net.melvorix.kagetaka.awt.image;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Lets a thread draw an image and wait until it is drawn. The caller holds this object's lock,
 * calls init, passes this object to Graphics.drawImage and, when that returns false, waits on this
 * object. Once the image is complete (or its first frame is), imageUpdate draws it at the place
 * given to init and wakes the caller; an error or abort only wakes it.
 */
public class SyncObserver implements ImageObserver {

	private Graphics g;
	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * Sets where the next image goes. The place is used once: later updates of the same image
	 * draw nothing.
	 */
	public synchronized void init(Graphics g, int x, int y, int width, int height) {
		this.g = g;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public synchronized boolean imageUpdate(Image img, int infoflags,
			int x, int y, int width, int height) {
		if ((infoflags & (ERROR | ABORT)) != 0) {
			g = null;
			notifyAll();
			return false;
		}
		if ((infoflags & (ALLBITS | FRAMEBITS)) != 0) {
			if (g != null) {
				g.drawImage(img, this.x, this.y, this.width, this.height, null);
				g = null;
			}
			notifyAll();
			return false;
		}
		return true;
	}

	/**
	 * Draws the image and waits at most timeout ms for it to be drawn. An interrupt ends the wait
	 * early.
	 */
	public static void drawImage(Graphics g, Image image,
			int x, int y, int width, int height, long timeout) {
		SyncObserver o = new SyncObserver();
		synchronized (o) {
			o.init(g, x, y, width, height);
			if (!g.drawImage(image, x, y, width, height, o)) {
				try {
					o.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
