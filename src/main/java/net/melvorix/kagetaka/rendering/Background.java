/*
 * Holds a box background, made of a colour and an optional image with its size, repeat flags and
 * position values, and paints it into a rectangle through a Drawer. draw fills the colour first.
 * It then places the first image tile using getPositionDiff and tiles right to left in columns,
 * each column top to bottom. Every tile is clipped to the rectangle by shrinking the destination
 * and source corners.
 */
package net.melvorix.kagetaka.rendering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import net.melvorix.kagetaka.awt.Drawer;
import net.melvorix.kagetaka.awt.FontData;
import net.melvorix.kagetaka.token.Value;

public class Background implements Cloneable {

	private FontData fontData;
	private Color backColor;
	private Image backImage;
	private Dimension backImageSize;
	private boolean backRepeatH = true;
	private boolean backRepeatV = true;
	private Value backPositionH;
	private Value backPositionV;

	Background() {
	}

	/**
	 * Shallow copy: the colour, image and position objects are shared with the original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			return this;
		}
	}

	void set(FontData fontData) {
		this.fontData = fontData;
	}

	void set(Color c) {
		this.backColor = c;
	}

	void set(Image backImage, Dimension backImageSize,
			Value repeat, Value positionH, Value positionV) {
		this.backImage = backImage;
		this.backImageSize = backImageSize;
		// Both flags are reset on every call so earlier settings do not linger; repeat types 162,
		// 163 and 164 clear horizontal, vertical or both, and any other type or null keeps both.
		this.backRepeatH = true;
		this.backRepeatV = true;
		if (repeat != null) {
			final int type;
			if ((type = repeat.getType()) == 162) {
				backRepeatH = false;
			}
			if (type == 163) {
				backRepeatV = false;
			}
			if (type == 164) {
				backRepeatH = false;
			backRepeatV = false;
			}
		}
		this.backPositionH = positionH;
		this.backPositionV = positionV;
	}

	public Color getColor() {
		return backColor;
	}

	public void draw(Drawer g, int x, int y, int width, int height,
			int rightLimitAbsolute, int xOffset, int yOffset) {

		if (backColor != null) {
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
		}
		if (backImage != null) {
			final int iw = backImageSize.width;
			final int ih = backImageSize.height;
			final boolean repeatH = backRepeatH;
			final boolean repeatV = backRepeatV;
			final int dh = y + height;
			int dw = x + width;
			int sx1 = 0;
			int sx2;
			int diff;

			// A positive diff is the width of the image's left part shown at the right edge; for
			// example, iw 40 and diff 15 draw source columns 0 to 15 into the last 15 pixels. Zero
			// right-aligns a full tile, and -1 means nothing is visible.
			if ((diff = getPositionDiff(backPositionH,
					rightLimitAbsolute, iw, 1, xOffset, repeatH)) < 0) {
				return;
			}
			int dx1;
			if (diff > 0) {
				dx1 = dw - diff;
				sx2 = diff;
				if (diff > iw) {
					dw = dx1 + iw;
					sx2 = iw;
				}
			} else {
				dx1 = dw - iw;
				sx2 = iw;
			}

			// Vertically a positive diff puts the first tile's bottom at y+diff, showing only its
			// last diff rows when diff does not exceed ih.
			if ((diff = getPositionDiff(backPositionV,
					height, ih, 2, yOffset, repeatV)) < 0) {
				return;
			}
			// sy2 is restored for each column because the inner loop trims it for the last,
			// partial row.
			for (int sy2 = ih;; sy2 = ih) {
				int sy1;
				int dy1;
				int dy2;
				if (diff > 0) {
					dy2 = y + diff;
					if (diff > ih) {
						dy1 = dy2 - ih;
						sy1 = 0;
					} else {
						dy1 = y;
						sy1 = ih - diff;
					}
				} else {
					dy1 = y;
					dy2 = y + ih;
					sy1 = 0;
				}
				for (;;) {
					g.drawImage(backImage,
							dx1, dy1, dw, dy2, sx1, sy1, sx2, sy2);
					if (!repeatV || dy2 >= dh) {
						break;
					}
					dy1 = dy2;
					dy2 += ih;
					sy1 = 0;
					if (dy2 > dh) {
						sy2 -= (dy2 - dh);
						dy2 = dh;
					}
				}
				// Columns continue leftward until the left edge is reached, and the last one is
				// clipped through sx1.
				if (!repeatH || dx1 <= x) {
					break;
				}
				dw = dx1;
				dx1 -= iw;
				sx2 = iw;
				if (dx1 < x) {
					sx1 = x - dx1;
					dx1 = x;
				}
			}
		}
	}

	/**
	 * Returns 0 for the default alignment, -1 when the image lies wholly outside, and otherwise a
	 * positive offset; with repeat it is reduced into 1..length, for example length 40 and diff
	 * -15 give 25.
	 */
	private int getPositionDiff(Value position,
			int areaLength, int length, int sense,
			int offset, boolean repeat) {
		int diff;
		if (position == null) {
			if (offset == 0) {
				return 0;
			}
			diff = -offset;
		} else {
			// For unit 9 the image length is subtracted from the area before the value is
			// resolved.
			areaLength -=
					position.getUnit() == 9 ? length : 0;
			areaLength = position.getValue(
					1, areaLength, fontData, sense);
			if ((diff = areaLength - offset) == 0) {
				return 0;
			}
		}

		if (repeat) {
			diff %= length;
			if (diff < 0 && (diff += length) <= 0) {
				return -1;
			}
		} else {
			// Without repeat, the image is visible only if it reaches into the area, for example
			// diff -50 and length 40 give -10 and return -1.
			if ((diff += length) <= 0) {
				return -1;
			}
		}
		return diff;
	}
}
