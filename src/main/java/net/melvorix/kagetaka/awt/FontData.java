package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

/**
 * Measures of one font for vertical writing. A full-width character takes a square cell as wide
 * as its advance; a half-width character is turned right and takes a column as wide as the
 * font's ascent plus descent. The ink of sample glyphs is measured on an image, so the glyphs
 * sit in the middle of their cells whatever the font's own ascent and descent.
 */
public final class FontData {

	/** Sample of a full-width character. */
	private static final char FULL_SAMPLE = '\u56fd';
	/** Sample of a small kana. */
	private static final char MINI_SAMPLE = '\u3063';

	/**
	 * Keyed by font. Only data measured on an image is kept, so data made while no image could
	 * be created is made again later.
	 */
	private static Hashtable cache = new Hashtable();

	private Font font;
	private FontMetrics fm;
	private Dimension fullSize;
	private int fullBase;
	private int halfBase;
	private int halfHeight;
	private int maxHeight;
	private int miniBase;
	private int miniLeft;
	private int xHeight;
	private boolean measured;

	public static FontData getInstance(ImageCreator ic, Font font) {
		synchronized (cache) {
			FontData fd = (FontData)cache.get(font);
			if (fd == null) {
				fd = new FontData(ic, font);
				if (fd.measured) {
					cache.put(font, fd);
				}
			}
			return fd;
		}
	}

	private FontData(ImageCreator ic, Font font) {
		this.font = font;
		Image image = ic.createImage(1, 1);
		if (image != null) {
			Graphics g = image.getGraphics();
			try {
				fm = g.getFontMetrics(font);
			} finally {
				g.dispose();
			}
			image.flush();
		} else {
			fm = ic.getToolkit().getFontMetrics(font);
		}
		int a = fm.getAscent();
		int d = fm.getDescent();
		int w = fm.charWidth(FULL_SAMPLE);

		fullSize = new Dimension(w, w);
		halfHeight = a + d;
		halfBase = a;
		maxHeight = Math.max(w, halfHeight);

		int[] full = measure(ic, FULL_SAMPLE);
		measured = full != null;
		if (full != null) {
			// The ink is centred in the cell: ink from -14 to 2 in a cell of 16 gives base 14.
			fullBase = (w - (full[3] - full[1])) / 2 - full[1];
		} else {
			fullBase = (w + a - d) / 2;
		}

		int[] x = measure(ic, 'x');
		xHeight = (x != null) ? -x[1] : a / 2;

		// A small kana is drawn at the lower left of its cell in horizontal writing; in vertical
		// writing it is mirrored to the upper right.
		int[] mini = measure(ic, MINI_SAMPLE);
		if (mini != null) {
			miniLeft = fm.charWidth(MINI_SAMPLE) - mini[2] - mini[0];
			miniBase = fullBase - (2 * fullBase + mini[1] + mini[3] - w);
		} else {
			miniLeft = 0;
			miniBase = fullBase;
		}
	}

	/**
	 * Ink box {left, top, right, bottom} of c drawn with its baseline at y 0 and x 0, right and
	 * bottom exclusive; null when no image can be made or the glyph leaves no ink.
	 */
	private int[] measure(ImageCreator ic, char c) {
		int s = (fm.getAscent() + fm.getDescent() + fm.charWidth(c)) * 2 + 4;
		int ox = s / 4;
		int oy = s / 2;
		Image image = ic.createImage(s, s);
		if (image == null) {
			return null;
		}
		int[] pixels = new int[s * s];
		try {
			Graphics g = image.getGraphics();
			try {
				g.setColor(Color.white);
				g.fillRect(0, 0, s, s);
				g.setColor(Color.black);
				g.setFont(font);
				g.drawChars(new char[] { c }, 0, 1, ox, oy);
			} finally {
				g.dispose();
			}
			PixelGrabber pg = new PixelGrabber(image, 0, 0, s, s, pixels, 0, s);
			try {
				if (!pg.grabPixels(10000)) {
					return null;
				}
			} catch (InterruptedException e) {
				return null;
			}
		} finally {
			image.flush();
		}

		int left = s, top = s, right = -1, bottom = -1;
		for (int y = 0; y < s; y++) {
			for (int x = 0; x < s; x++) {
				if ((pixels[y * s + x] & 0xffffff) != 0xffffff) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return null;
		}
		return new int[] { left - ox, top - oy, right + 1 - ox, bottom + 1 - oy };
	}

	public Font getFont() {
		return font;
	}

	public FontMetrics getFontMetrics() {
		return fm;
	}

	/**
	 * Cell of a full-width character: the column width when it is turned, and the advance down
	 * the column when it stands upright. Shared; callers must not change it.
	 */
	public Dimension getFullSize() {
		return fullSize;
	}

	/** Baseline of an upright full-width character, from the top of its cell. */
	public int getFullBase() {
		return fullBase;
	}

	/** Baseline of a turned half-width character, from the right edge of its column. */
	public int getHalfBase() {
		return halfBase;
	}

	/** Column width of a turned half-width character. */
	public int getHalfHeight() {
		return halfHeight;
	}

	/** The larger of the full and the half column widths: the narrowest a column gets. */
	public int getMaxHeight() {
		return maxHeight;
	}

	/** Baseline of a small kana (sokuon, youon), from the top of its cell. */
	public int getMiniBase() {
		return miniBase;
	}

	/** Shift to the right of a small kana, within its cell. */
	public int getMiniLeft() {
		return miniLeft;
	}

	/** Height of a lower-case x, for the ex unit. */
	public int getXHeight() {
		return xHeight;
	}
}
