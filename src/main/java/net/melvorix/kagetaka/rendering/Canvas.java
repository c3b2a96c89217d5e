/*
 * A strip of an offscreen image, placed right after the previous canvas, into which rendering code
 * draws backgrounds, text and images before commit hands it to the context. Image draws wait on a
 * shared SyncObserver so images loaded asynchronously are painted before drawing continues.
 * Rotated text and characters copy the target region into a temporary image, rotate its pixels in
 * memory, draw on it and rotate the result back into place.
 */
package net.melvorix.kagetaka.rendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import net.melvorix.kagetaka.addin.java2.AWTWrapper;
import net.melvorix.kagetaka.awt.Drawer;
import net.melvorix.kagetaka.awt.image.SyncObserver;

public class Canvas {

	private static final int DRAW_WAIT = 10000;
	private static final int SPIN_RIGHT = 0;
	private static final int SPIN_LEFT = 1;
	private static final int SPIN_LTRB = 2;

	public static final char DRAW_SOKUYOU = 2;

	private HawkContext context;
	private Drawkit drawkit;
	private Status baseStatus;
	private AWTWrapper awtWrapper;

	/**
	 * Passed to context.setImage on each commit and replaced by the value it returns.
	 */
	private int canvasIndex = -1;
	private Canvas prev;

	public int width;
	int height;
	public int x;
	public Image image;
	public Graphics g;
	public ItemMap itemMap;

	/**
	 * Also the lock for both drawImageSync methods, so on this canvas only one image draw waits at
	 * a time.
	 */
	private SyncObserver imageDrawer = new SyncObserver();

	/**
	 * Lets Background paint onto the current g, with images routed through drawImageSync.
	 */
	private Drawer drawer = new Drawer() {
		public void setColor(Color c) {
			g.setColor(c);
		}
		public void fillRect(int x, int y, int width, int height) {
			g.fillRect(x, y, width, height);
		}
		public void drawImage(Image i, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
			drawImageSync(g, i, dx1, dy1, dx2, dy2,
					sx1, sy1, sx2, sy2);
		}
	};

	public Canvas(Drawkit drawkit, Status baseStatus,
			Canvas prev, int width, int height, int initialOffset) {
		this.context = drawkit.context;
		this.drawkit = drawkit;
		this.baseStatus = baseStatus;
		// Kept only when anti-aliasing is on; a null wrapper makes setupGraphics do nothing.
		this.awtWrapper = drawkit.antiAliasing ? drawkit.awtWrapper : null;
		this.prev = prev;
		resize(width, height, initialOffset);
	}

	public void resize(int width, int height, int rightLimitAbsolute) {
		this.width = width;
		this.height = height;
		// Canvases sit side by side, so a previous canvas at x 0 with width 300 gives x 300.
		this.x = prev != null ? prev.x + prev.width : 0;
		// A non-positive size allocates nothing and leaves image and g as they were.
		if (width > 0 && height > 0) {
			image = drawkit.createImage(width, height);
			g = image.getGraphics();
			itemMap = new ItemMap();
			setupGraphics(g);
			// The canvas's x is passed as the offset so the background is positioned relative to
			// the whole area rather than to this strip.
			drawBackground(0, 0, width, height, rightLimitAbsolute, x, baseStatus);
		}
	}

	private void setupGraphics(Graphics g) {
		if (awtWrapper != null) {
			awtWrapper.setAntiAliasing(g, true);
		}
	}

	/**
	 * After commit, image and g are null, so further drawing needs a resize; the image is not
	 * flushed because the context now holds it.
	 */
	public void commit(int contextX, int contextY) {
		if (image != null) {
			g.dispose();
		}
		drawkit.setupPanel();
		canvasIndex = context.setImage(canvasIndex, contextX, contextY,
				image, width, height, itemMap);
		image = null;
		g  = null;
	}

	public void dispose() {
		if (image != null) {
			g.dispose();
			image.flush();
			image = null;
			g = null;
		}
	}

	public void drawBackground(int x, int y,
			int width, int height, int xLimit, int xOffset, Status status) {
		if (status.background != null) {
			status.background.draw(
					drawer, x, y, width, height, xLimit, xOffset, 0);
		}
	}

	public void drawTextTate(char[] chars, int[] charW, int[] charH,
			char[] charA, int begin, int end, int left, int y, int width,
			int yOffset, Status status) {

		// y is moved to the baseline, and each character is centred in the column and advanced by
		// its height; for example width 20 and charW 14 draw at left+3.
		y += yOffset + status.fontFullBase;
		for (int i = begin; i < end; i++) {
			// small characters are shifted by the mini-font offsets
			if ((charA[i] & 2) != 0) {
				int x1;
				g.drawChars(chars, i, 1,
						(width > (x1 = charW[i]) ? left + (width - x1) / 2 : left)
								+ status.fontMiniLeft, y + status.fontMiniUp);
			} else {
				g.drawChars(chars, i, 1,
					width > charW[i] ? left + (width - charW[i]) / 2 : left, y);
			}
			y += charH[i];
		}
	}

	public void drawTextWithRight(char[] chars, int[] charW,
			int begin, int end, int left, int op, int width,
			int height, int right, Status status) {

		if (width == 0) {
			return;
		}

		// The region on the canvas is height pixels wide and width pixels tall; it is rotated
		// counter-clockwise into imgTmp, text is drawn horizontally there, and it is rotated
		// clockwise back.
		Image imgTmp = null;
		Image imgTmp2 = null;
		try {
			imgTmp = drawkit.createImage(width, height);
			imgTmp2 = drawkit.createImage(height, width);
			Graphics gImg = imgTmp2.getGraphics();
			try {
				drawImageSync(gImg, image, 0, 0, height, width,
						left, op, left + height, op + width);
			} finally {
				gImg.dispose();
			}

			gImg = imgTmp.getGraphics();
			try {
				setupGraphics(gImg);
				drawImage(imgTmp2, gImg,
						0, 0, height, width, SPIN_LEFT);
				gImg.setColor(status.foreColor);
				gImg.setFont(status.font);

				char ch;
				int x = right;
				int dh = status.fontHalfBase;
				int dw = status.fontFullBase;
				for (int i = begin; i < end; i++) {
					ch = chars[i];
					// Characters up to 255 and in the half-width katakana range use the half-width
					// baseline, and all others use the full-width one.
					gImg.drawChars(chars, i, 1, x,
							ch <= (char) 255 || '\uff61' <= ch && ch <= '\uff9f'
									? dh : dw);
					x += charW[i];
				}
			} finally {
				gImg.dispose();
			}

			drawImage(imgTmp, g, left, op, width, height, SPIN_RIGHT);
		} catch (Exception e) {
			drawkit.reportMessage(10,
					"render.error.spin",
					new Object[] { new String(chars, begin, end - begin),
						new Integer(width), new Integer(height) });
			drawkit.reportMessage(e);
		} finally {
			if (imgTmp != null) {
				imgTmp.flush();
			}
			if (imgTmp2 != null) {
				imgTmp2.flush();
			}
		}

	}

	public void drawCharWithLtrb(char c, int left, int op,
			int width, int height, Status status) {

		if (width == 0) {
			return;
		}

		// Uses transposition both ways, so the background returns to its original orientation
		// while the character ends up mirrored across the diagonal.
		Image imgTmp = null;
		Image imgTmp2 = null;
		try {
			imgTmp = drawkit.createImage(width, height);
			imgTmp2 = drawkit.createImage(height, width);
			Graphics gImg = imgTmp2.getGraphics();
			try {
				drawImageSync(gImg, image, 0, 0, height, width,
						left, op, left + height, op + width);
			} finally {
				gImg.dispose();
			}

			gImg = imgTmp.getGraphics();
			try {
				setupGraphics(gImg);
				drawImage(imgTmp2, gImg,
						0, 0, height, width, SPIN_LTRB);
				gImg.setColor(status.foreColor);
				gImg.setFont(status.font);

				int dw = status.fontFullBase;
				gImg.drawChars(new char[] { c }, 0, 1, 0, dw);
			} finally {
				gImg.dispose();
			}

			drawImage(imgTmp, g, left, op, width, height, SPIN_LTRB);
		} catch (Exception e) {
			drawkit.reportMessage(10,
					"render.error.spin",
					new Object[] { new Character(c),
						new Integer(width), new Integer(height) });
			drawkit.reportMessage(e);
		} finally {
			if (imgTmp != null) {
				imgTmp.flush();
			}
			if (imgTmp2 != null) {
				imgTmp2.flush();
			}
		}
	}
	/**
	 * Reads a width by height image and produces one that is height by width; an output pixel at
	 * column y and row x takes input column x, row height-1-y for SPIN_RIGHT (clockwise), input
	 * column width-1-x, row y for SPIN_LEFT, and input column x, row y for SPIN_LTRB.
	 */
	private void drawImage(Image imgTmp, Graphics g, int x0, int y0, int width, int height, int spinType) {

		int size = width * height;
		int[] pixelsIn = new int[size];
		int[] pixelsOut = new int[size];
		PixelGrabber pg = new PixelGrabber(imgTmp, 0, 0, width, height,
				pixelsIn, 0, width);
		try {
			pg.grabPixels(DRAW_WAIT);
		} catch (InterruptedException e) {
		}

		int x;
		int y;
		int xx;
		int h2 = height - 1;
		switch (spinType) {
		case SPIN_RIGHT:
			for (x = 0; x < width; x++) {
				xx = x * height;
				for (y = 0; y < height; y++) {
					pixelsOut[xx + y] = pixelsIn[x + (h2 - y) * width];
				}
			}
			break;
		case SPIN_LEFT:
			for (x = 0; x < width; x++) {
				xx = x * height;
				for (y = 0; y < height; y++) {
					pixelsOut[xx + y] = pixelsIn[(y + 1) * width - 1 - x];
				}
			}
			break;
		case SPIN_LTRB:
			for (x = 0; x < width; x++) {
				xx = x * height;
				for (y = 0; y < height; y++) {
					pixelsOut[xx + y] = pixelsIn[x + y * width];
				}
			}
			break;
		}
		MemoryImageSource mis = new MemoryImageSource(
				height, width, pixelsOut, 0, height);
		// A single fixed frame, so the source sends no further updates.
		mis.setAnimated(false);
		Image img2 = drawkit.toolkit.createImage(mis);
		try {
			// Drawn with swapped dimensions to match the rotated pixel layout.
			drawImageSync(g, img2, x0, y0, height, width);
		} finally {
			img2.flush();
		}
	}
	
	public void drawImageSync(Graphics g, Image image,
			int x, int y, int width, int height) {
		synchronized (imageDrawer) {
			imageDrawer.init(g, x, y, width, height);
			// drawImage returns false while the image is not yet fully available, and then the
			// call waits up to DRAW_WAIT milliseconds on the observer. A timeout returns silently,
			// and an interrupt becomes a StopException.
			if (!g.drawImage(image, x, y, width, height, imageDrawer)) {
				try {
					imageDrawer.wait(DRAW_WAIT);
				} catch (InterruptedException e) {
					throw new StopException("wait to draw a image");
				}
			}
		}
	}

	public void drawImageSync(Graphics g, Image image,
			int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2) {
		synchronized (imageDrawer) {
			// The observer takes a width and height, so they are derived from the destination
			// corners.
			imageDrawer.init(g, dx1, dy1, dx2 - dx1, dy2 - dy1);
			if (!g.drawImage(image, dx1, dy1, dx2, dy2,
					sx1, sy1, sx2, sy2, imageDrawer)) {
				try {
					imageDrawer.wait(DRAW_WAIT);
				} catch (InterruptedException e) {
					throw new StopException("wait to draw a image");
				}
			}
		}
	}
}
