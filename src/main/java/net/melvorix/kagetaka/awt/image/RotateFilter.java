package net.melvorix.kagetaka.awt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

/**
 * Turns an image a quarter turn clockwise, the way upright text is turned in a vertical column:
 * a w x h image becomes h x w and its top edge faces right. The pixels are collected and sent on
 * once a frame is complete.
 */
public class RotateFilter extends ImageFilter {

	private int width;
	private int height;
	private int[] pixels;

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		consumer.setDimensions(height, width);
	}

	public void setHints(int hints) {
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
				| ImageConsumer.SINGLEPASS | (hints & ImageConsumer.SINGLEFRAME));
	}

	public void setColorModel(ColorModel model) {
		consumer.setColorModel(ColorModel.getRGBdefault());
	}

	public void setPixels(int x, int y, int w, int h,
			ColorModel model, byte[] src, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			int s = off + j * scansize;
			int d = (y + j) * width + x;
			for (int i = 0; i < w; i++) {
				pixels[d + i] = model.getRGB(src[s + i] & 0xff);
			}
		}
	}

	public void setPixels(int x, int y, int w, int h,
			ColorModel model, int[] src, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			int s = off + j * scansize;
			int d = (y + j) * width + x;
			for (int i = 0; i < w; i++) {
				pixels[d + i] = model.getRGB(src[s + i]);
			}
		}
	}

	/**
	 * Source pixel (x, y) goes to (height - 1 - y, x): for a 3 x 2 image the bottom-left pixel
	 * becomes the top-left one.
	 */
	public void imageComplete(int status) {
		if (status == STATICIMAGEDONE || status == SINGLEFRAMEDONE) {
			int[] out = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					out[x * height + (height - 1 - y)] = pixels[y * width + x];
				}
			}
			consumer.setPixels(0, 0, height, width, ColorModel.getRGBdefault(),
					out, 0, height);
		}
		consumer.imageComplete(status);
	}
}
