package net.melvorix.kagetaka.awt.tate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.rendering.Option;

/**
 * 縦書きのラベルを持つボタン。
 * <p>
 * A click (press and release over the button), Space or Enter sends an action event whose command
 * is the label.
 */
public class Button extends Component {
	private static final String BASE = "button";
	private static int nameCounter = 0;

	private static final int INSET_H = 6;
	private static final int INSET_V = 6;

	private Text label;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 * @param label ラベル
	 */
	public Button(Option option, ImageCreator ic, String label) {
		super(option, ic);
		setLabel(label);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					setViewState(PRESSED);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (getViewState() != PRESSED) {
					return;
				}
				setViewState(NORMAL);
				// Releasing outside the button cancels the press.
				if (contains(e.getX(), e.getY())) {
					postActionEvent(getLabel());
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)) {
					e.consume();
					postActionEvent(getLabel());
				}
			}
		});

		setForeground(SystemColor.controlText);
		setBackground(SystemColor.control);
	}

	String getComponentName() {
		return BASE + (nameCounter++);
	}

	public String getLabel() {
		return label.getValue();
	}

	public synchronized void setLabel(String label) {
		this.label = getText(label, '\0');
		invalidate();
		repaintForce();
	}

	protected Dimension createPreferredSize() {
		final Dimension size = (label = label.getText(getFont())).getSize(0);
		return new Dimension(size.width + INSET_H * 2, size.height + INSET_V * 2);
	}

	/**
	 * The label is centred; while pressed it moves one pixel right and down and the frame sinks.
	 */
	protected void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus) {
		final Text label = this.label = this.label.getText(getFont());
		final Dimension textSize = label.getSize(0);
		final int shift = state == PRESSED ? 1 : 0;

		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);

		g.setColor(getTextColor(state));
		g.setFont(label.getFont());
		label.draw(g, (size.width + textSize.width) / 2 + shift, (size.height - textSize.height) / 2 + shift, 0);

		drawFrame(g, 0, 0, size.width, size.height, state != PRESSED);

		if (focus) {
			g.setColor(getForeground());
			drawFocus(g, 3, 3, size.width - 6, size.height - 6);
		}
	}
}
