/*
 * Pairs an image with its pixel size and compares containers by image identity plus size. When no
 * size is given, the constructor asks the image for its width and height. If either is not known
 * yet, it waits up to IMAGE_SIZE_WAIT milliseconds for a private observer that the loader calls
 * back with the size, or with zero once loading ends or fails. setupImageContainer reuses an
 * existing container while it still wraps the same image object.
 */
package net.melvorix.kagetaka.awt.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;

import net.melvorix.kagetaka.Debug;

public class ImageContainer {
	private static final int IMAGE_SIZE_WAIT = 5000;

	public final Image image;
	public final int width;
	public final int height;
	private final int hashCode;

	/**
	 * Sets up image
	 */
	public static ImageContainer setupImageContainer(ImageContainer old, Image image) {
		// A null image gives null. The old container is kept only while it wraps this exact image
		// object (identity, not equals); otherwise the image is measured again.
		if (image == null) {
			return null;
		}
		if (old == null || !old.equalsImage(image)) {
			old = new ImageContainer(image);
		}
		return old;
	}

	public ImageContainer(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.hashCode = image.hashCode() + width + height;
	}
	public ImageContainer(Image image) {
		this.image = image;
		int width;
		int height;
		SizeObserver observer = new SizeObserver();
		try {
			synchronized(observer) {
				observer.width = image.getWidth(observer);
			}
			synchronized(observer) {
				observer.height = image.getHeight(observer);
			}
			synchronized(observer) {
				// A size of -1 means the loader has not reported it yet. This check and the wait
				// share the observer's monitor with its updates, so a size that arrived earlier is
				// seen here and no wait happens.
				if (observer.width < 0 || observer.height < 0) {
					try {
						observer.wait(IMAGE_SIZE_WAIT);
					} catch(InterruptedException e) {
						Debug.err.println("### WARNING ### ImageContainer : wait to get a image size");
						e.printStackTrace(Debug.err);
					}
				}
			}
		} finally {
			// The observer is switched off even after a timeout, so later loader callbacks return
			// false and end updates.
			observer.dispose();
		}
		// After a timeout, a size the loader never reported stays -1.
		width = observer.width;
		height = observer.height;
		this.width = width;
		this.height = height;
		this.hashCode = image.hashCode() + width + height;
	}

	public boolean equalsSize(Dimension size) {
		if (size == null) {
			return false;
		}
		return size.width == width && size.height == height;
	}

	public boolean equalsSize(ImageContainer ic) {
		if (ic == null) {
			return false;
		}
		return ic.width == width && ic.height == height;
	}

	public boolean equalsImage(Image image) {
		if (image == null) {
			return false;
		}
		return image == this.image;
	}

	public boolean equalsImage(ImageContainer ic) {
		if (ic == null) {
			return false;
		}
		return ic.image == image;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ImageContainer)) {
			return false;
		}
		ImageContainer ic = (ImageContainer) obj;
		return ic.image == image && ic.width == width && ic.height == height;
	}

	public int hashCode() {
		return hashCode;
	}

	private final class SizeObserver implements ImageObserver {
		private boolean stop;
		private int width;
		private int height;

		public boolean imageUpdate(Image img, int infoflags,
				int x, int y, int width, int height) {
			if (stop) {
				return false;
			}

			// Only a size still at -1 is filled in, and the waiter is woken once both are known.
			if (0 != (infoflags & (WIDTH|HEIGHT))) {
				synchronized(this) {
					if (0 != (infoflags & WIDTH) && this.width == -1) {
						this.width = width;
					}
					if (0 != (infoflags & HEIGHT) && this.height == -1) {
						this.height = height;
					}
					if (this.width != -1 && this.height != -1) {
						this.notify();
					}
				}
			}

			// On completion, error or abort, any size still unknown becomes 0, so a waiting
			// constructor is released with a usable value.
			if (0 != (infoflags & (ALLBITS|ERROR|ABORT))) {
				synchronized(this) {
					if (this.width == -1) {
						this.width = 0;
					}
					if (this.height == -1) {
						this.height = 0;
					}
					this.notify();
				}
				return false;
			} else {
				return true;
			}
		}
		private void dispose() {
			stop = true;
		}
	}
}
