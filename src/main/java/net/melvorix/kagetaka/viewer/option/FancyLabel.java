/*
 * Draws one line of text on a filled background inside a sunken border, double-buffered through a
 * cached offscreen image. paint redraws that image only after the text changes or when the
 * component's size differs from the cached size, and otherwise just copies it; setText and setFont
 * recompute the preferred size from font metrics. offscreenLock guards the image, its size and the
 * change flag shared between setText and paint.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

class FancyLabel extends Component {
	private static final int BORDER = 4;
	private Image offscreen;
	private Dimension offscreenSize;
	private Graphics offscreenGraphics;
	private Object offscreenLock = new Object();
	private boolean changeLabel = true;
	private String label;
	private Dimension preferredSize = new Dimension(0, 0);

	FancyLabel(String label) {
		setText(label);
		setForeground(SystemColor.controlLtHighlight);
		setBackground(SystemColor.controlShadow);
	}

	public void update(Graphics g) {
		// Skips the default background clear, so the cached image is drawn without a flicker of
		// background.
		paint(g); // avoid twinkle
	}

	public void paint(Graphics g) {
		Dimension size = null;
		Image image = null;
		synchronized (offscreenLock) {
			size = getSize();
			if (changeLabel || !size.equals(offscreenSize)) {
				// A new image is made only on a size change; a text change redraws the existing
				// one.
				if (!size.equals(offscreenSize)) {
					if (offscreen != null) {
						offscreenGraphics.dispose();
						offscreen.flush();
					}
					offscreen = createImage(size.width, size.height);
					offscreenSize = size;
					offscreenGraphics = offscreen.getGraphics();
				}
	
				offscreenGraphics.setColor(getBackground());
				offscreenGraphics.fillRect(0, 0, size.width, size.height);
				offscreenGraphics.setColor(SystemColor.controlDkShadow);
				offscreenGraphics.drawLine(1, 1, 1, size.height - 2);
				offscreenGraphics.drawLine(1, 1, size.width - 2, 1);
				offscreenGraphics.drawLine(2, size.height - 2, size.width - 2, size.height - 2);
				offscreenGraphics.drawLine(size.width - 2, 2, size.width - 2, size.height - 2);
				offscreenGraphics.setColor(SystemColor.controlLtHighlight);
				offscreenGraphics.drawLine(1, size.height - 1, size.width - 1, size.height - 1);
				offscreenGraphics.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
	
				offscreenGraphics.setFont(getFont());
				offscreenGraphics.setColor(getForeground());
				FontMetrics fm = getFontMetrics(getFont());
				int height = fm.getHeight();
				// Centers the text vertically: component height 24, font height 20 and descent 4
				// give baseline (24-20)/2+20-4 = 18.
				offscreenGraphics.drawString(label, 6, (size.height - height) / 2 + height - fm.getDescent());
	
				changeLabel = false;
			}
	
			image = offscreen;

		}
		g.drawImage(image, 0, 0, size.width, size.height, this);
	}

	void setText(String label) {
		synchronized (offscreenLock) {
			this.label = label;
			changeLabel = true;
			resetSize();
			invalidate();
		}
		if (isVisible()) {
			repaint();
		}
	}

	String getText() {
		return this.label;
	}

	public Dimension getMinimumSize() {
		return new Dimension(this.preferredSize);
	}

	public Dimension getPreferredSize() {
		return new Dimension(this.preferredSize);
	}

	public void setFont(Font f) {
		super.setFont(f);
		resetSize();
		invalidate();
	}

	private void resetSize() {
		Font font = getFont();
		// Without a font the previous size, 0 by 0 at first, stays.
		if (font == null)
			return;
		FontMetrics fm = getFontMetrics(font);
		// Text width plus 4 by font height plus BORDER: a 50 by 15 label gives 54 by 19.
		this.preferredSize = new Dimension(fm.stringWidth(label) + 4,
										   fm.getHeight() + BORDER);
	}
}
