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
 * チェックボックス。グループを指定した場合はラジオボタンになる。
 * <p>
 * A click or Space flips a check box; a radio button only turns on, which turns the others of its
 * group off. The optional label runs down below the box. A background image, when set, is drawn
 * in place of the background colour, so the box can sit on the page's own background.
 */
public class Checkbox extends Component {
	private static final String BASE = "checkbox";
	private static int nameCounter = 0;

	private static final int BOX = 13;
	private static final int INSET = 2;

	private Text label;
	private boolean checked;
	private CheckboxGroup group;
	private Image backImage;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 * @param label ラベル (null の場合は表示しない)
	 * @param state オンの場合は true
	 */
	public Checkbox(Option option, ImageCreator ic, String label, boolean state) {
		this(option, ic, label, state, null);
	}

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 * @param label ラベル (null の場合は表示しない)
	 * @param state オンの場合は true
	 * @param group グループ (null の場合はチェックボックス)
	 */
	public Checkbox(Option option, ImageCreator ic, String label, boolean state, CheckboxGroup group) {
		super(option, ic);
		this.label = label != null ? getText(label, '\0') : null;
		this.group = group;
		setState(state);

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
				if (contains(e.getX(), e.getY())) {
					toggle();
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && e.getKeyCode() == KeyEvent.VK_SPACE) {
					e.consume();
					toggle();
				}
			}
		});

		setForeground(SystemColor.controlText);
		setBackground(SystemColor.control);
	}

	String getComponentName() {
		return BASE + (nameCounter++);
	}

	public boolean getState() {
		return checked;
	}

	/**
	 * In a group, turning a box off has effect only while it is the one that is on.
	 */
	public void setState(boolean state) {
		if (group == null) {
			setChecked(state);
		} else if (state) {
			group.setSelectedCheckbox(this);
		} else if (group.getSelectedCheckbox() == this) {
			group.setSelectedCheckbox(null);
		}
	}

	/**
	 * 背景の代わりに描くイメージを設定する。
	 * 
	 * @param image イメージ (null の場合は背景色で塗る)
	 */
	public void setBackground(Image image) {
		backImage = image;
		repaintForce();
	}

	void setChecked(boolean b) {
		if (checked != b) {
			checked = b;
			repaintForce();
		}
	}

	private void toggle() {
		setState(group == null ? !checked : true);
	}

	protected Dimension createPreferredSize() {
		if (label == null) {
			return new Dimension(BOX + INSET * 2, BOX + INSET * 2);
		}
		final Dimension size = (label = label.getText(getFont())).getSize(0);
		return new Dimension(Math.max(BOX, size.width) + INSET * 2, BOX + INSET + size.height + INSET * 2);
	}

	/**
	 * A check box is a sunken square with a tick; a radio button is a sunken circle with a dot.
	 */
	protected void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus) {
		final Image backImage = this.backImage;
		if (backImage != null) {
			g.drawImage(backImage, 0, 0, this);
		} else {
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
		}

		final int x = (size.width - BOX) / 2;
		final int y = INSET;
		g.setColor(state == NORMAL ? SystemColor.window : SystemColor.control);
		if (group == null) {
			g.fillRect(x + 2, y + 2, BOX - 4, BOX - 4);
			drawFrame(g, x, y, BOX, BOX, false);
		} else {
			g.fillOval(x + 1, y + 1, BOX - 2, BOX - 2);
			g.setColor(SystemColor.controlShadow);
			g.drawArc(x, y, BOX - 1, BOX - 1, 45, 180);
			g.setColor(SystemColor.controlLtHighlight);
			g.drawArc(x, y, BOX - 1, BOX - 1, 225, 180);
		}

		if (checked) {
			g.setColor(state == DISABLE ? SystemColor.controlShadow : SystemColor.windowText);
			if (group == null) {
				// A tick three pixels thick: down from (3,5) to (5,7), then up to (9,3).
				for (int i = 0; i < 3; i++) {
					g.drawLine(x + 3, y + 5 + i, x + 5, y + 7 + i);
					g.drawLine(x + 5, y + 7 + i, x + 9, y + 3 + i);
				}
			} else {
				g.fillOval(x + 4, y + 4, BOX - 8, BOX - 8);
			}
		}

		final Text label = this.label;
		if (label != null) {
			final Text text = this.label = label.getText(getFont());
			final Dimension textSize = text.getSize(0);
			g.setColor(getTextColor(state));
			g.setFont(text.getFont());
			text.draw(g, (size.width + textSize.width) / 2, y + BOX + INSET, 0);
		}

		if (focus) {
			g.setColor(getForeground());
			drawFocus(g, 0, 0, size.width, size.height);
		}
	}
}
