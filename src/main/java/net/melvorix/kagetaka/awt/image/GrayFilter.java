/*
 * Blends each pixel halfway toward a fixed background color, averaging red, green and blue
 * separately and keeping the pixel's own alpha; with canFilterIndexColorModel set, palette images
 * have their color table filtered instead.
 */
package net.melvorix.kagetaka.awt.image;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class GrayFilter extends RGBImageFilter {
	private int alpha;
	private int r;
	private int g;
	private int b;

	private int br;
	private int bg;
	private int bb;

	public GrayFilter(Color back) {
		this(back.getRGB());
	}
	public GrayFilter(int backRgb) {
		this.canFilterIndexColorModel = true;

		br = (backRgb & 0xff0000) >> 16;
		bg = (backRgb & 0xff00) >> 8;
		bb = backRgb & 0xff;
	}

	public int filterRGB(int x, int y, int rgb) {
		alpha = rgb & 0xff000000;
		r = (rgb & 0xff0000) >> 16;
		g = (rgb & 0xff00) >> 8;
		b = rgb & 0xff;
		r = ((r + br) / 2) << 16;
		g = ((g + bg) / 2) << 8;
		b = (b + bb) / 2;

		return alpha | r | g | b;
	}
}
