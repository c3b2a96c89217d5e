package net.melvorix.kagetaka.awt;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import net.melvorix.kagetaka.awt.event.ActionEvent;

/**
 * イメージで描くボタン。
 * <p>
 * Four images show the states normal, pointer over, pressed and disabled; a missing one falls
 * back to the normal image. A toggle button flips on each click and, while on, uses the second
 * four images where they are given. Its size is that of the normal image.
 */
public class ImageButton extends Component {

	/* 状態ごとのイメージの位置 */
	private static final int OVER = 1;
	private static final int PRESS = 2;
	private static final int DISABLE = 3;
	private static final int ON = 4;

	private boolean toggle;
	private Image[] images;
	private boolean over;
	private boolean pressed;
	private boolean on;

	private transient ActionListener actionListener;

	/**
	 * @param toggle クリックごとにオンとオフを切り替える場合は true
	 * @param normal 通常のイメージ
	 * @param over カーソルが上にある時のイメージ
	 * @param press 押されている時のイメージ
	 * @param disable 無効な時のイメージ
	 * @param onNormal オンの時の通常のイメージ
	 * @param onOver オンの時のカーソルが上にある時のイメージ
	 * @param onPress オンの時の押されている時のイメージ
	 * @param onDisable オンの時の無効な時のイメージ
	 */
	public ImageButton(boolean toggle, Image normal, Image over, Image press, Image disable,
			Image onNormal, Image onOver, Image onPress, Image onDisable) {
		this.toggle = toggle;
		images = new Image[] {normal, over, press, disable, onNormal, onOver, onPress, onDisable};

		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				ImageButton.this.over = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				ImageButton.this.over = false;
				repaint();
			}

			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				pressed = true;
				repaint();
			}

			/*
			 * Releasing outside the button cancels the press.
			 */
			public void mouseReleased(MouseEvent e) {
				if (!pressed) {
					return;
				}
				pressed = false;
				if (contains(e.getX(), e.getY())) {
					if (ImageButton.this.toggle) {
						on = !on;
					}
					getToolkit().getSystemEventQueue().postEvent(
							new ActionEvent(ImageButton.this, ActionEvent.ACTION_USER_PERFORMED, null));
				}
				repaint();
			}
		});
	}

	public Dimension getPreferredSize() {
		Image image = images[0];
		ImageUtils.load(image, this);
		return new Dimension(Math.max(0, image.getWidth(this)), Math.max(0, image.getHeight(this)));
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		repaint();
	}

	public void paint(Graphics g) {
		int i = !isEnabled() ? DISABLE : pressed && over ? PRESS : over ? OVER : 0;
		Image image = on ? images[ON + i] : null;
		if (image == null) {
			image = images[i] != null ? images[i] : images[0];
		}
		Dimension size = getSize();
		g.drawImage(image, (size.width - image.getWidth(this)) / 2,
				(size.height - image.getHeight(this)) / 2, this);
	}

	public synchronized void addActionListener(ActionListener l) {
		enableEvents(0L);
		actionListener = java.awt.AWTEventMulticaster.add(actionListener, l);
	}

	/**
	 * Action events are posted to the system queue on release and routed here, since the
	 * superclass does not know this id.
	 */
	protected void processEvent(AWTEvent e) {
		if (e instanceof ActionEvent) {
			ActionListener l = actionListener;
			if (l != null) {
				l.actionPerformed((ActionEvent) e);
			}
			return;
		}
		super.processEvent(e);
	}
}
