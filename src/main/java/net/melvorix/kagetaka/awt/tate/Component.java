package net.melvorix.kagetaka.awt.tate;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import net.melvorix.kagetaka.awt.Border;
import net.melvorix.kagetaka.awt.GraphicsUtils;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.awt.TextManager;
import net.melvorix.kagetaka.awt.event.ActionEvent;
import net.melvorix.kagetaka.awt.image.GrayFilter;
import net.melvorix.kagetaka.awt.image.OffscreenImage;
import net.melvorix.kagetaka.rendering.Option;

/**
 * 縦書きのフォーム部品の基底クラス。
 * <p>
 * Subclasses draw the whole component into an offscreen image in refresh, which gets the view
 * state (DISABLE whenever the component is disabled) and whether it has the focus; repaintForce
 * asks for a new refresh. Texts are laid out vertically through awt.Text, made with the
 * component's font by a TextManager built from the option. The preferred size comes from
 * createPreferredSize and is kept while the component is valid.
 */
public abstract class Component extends java.awt.Component {

	/* 表示状態 */
	static final int NORMAL = 0;
	static final int PRESSED = 1;
	static final int DISABLE = 4;

	/**
	 * Used until the component gets a font of its own or from a parent.
	 */
	private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

	private TextManager textManager;
	private OffscreenImage offscreenImage;
	private Dimension preferredSize;
	private Border border;
	private int state = NORMAL;
	private boolean focus;

	private transient ActionListener actionListener;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 */
	public Component(Option option, ImageCreator ic) {
		textManager = new TextManager(option, ic);

		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				focus = true;
				repaintForce();
			}

			public void focusLost(FocusEvent e) {
				focus = false;
				repaintForce();
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					requestFocus();
				}
			}
		});
	}

	/**
	 * The name is made from getComponentName the first time it is asked for.
	 */
	public String getName() {
		String name = super.getName();
		if (name == null) {
			setName(name = getComponentName());
		}
		return name;
	}

	/**
	 * コンポーネントの名称を作成する。
	 * 
	 * @return 名称
	 */
	abstract String getComponentName();

	/**
	 * コンポーネントが表示すべき寸法を作成する。
	 * 
	 * @return 表示すべき寸法
	 */
	protected abstract Dimension createPreferredSize();

	/**
	 * 表示を更新する。
	 * 
	 * @param offscreen オフスクリーン
	 * @param g グラフィックスコンテキスト
	 * @param size 表示(画像)サイズ
	 * @param state 表示状態 (NORMAL、PRESSED、DISABLE)
	 * @param focus フォーカスがあるかどうか
	 */
	protected abstract void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus);

	/**
	 * The offscreen image exists only while the component is displayable.
	 */
	public void addNotify() {
		synchronized (getTreeLock()) {
			super.addNotify();
			offscreenImage = new OffscreenImage(this) {
				public void update(Image offscreen, Graphics g, Dimension size) {
					refresh(offscreen, g, size, isEnabled() ? state : DISABLE, focus);
				}
			};
		}
	}

	public void removeNotify() {
		synchronized (getTreeLock()) {
			super.removeNotify();
			if (offscreenImage != null) {
				offscreenImage.dispose();
				offscreenImage = null;
			}
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		OffscreenImage oi = offscreenImage;
		if (oi != null) {
			oi.paint(g);
		}
	}

	public Dimension getPreferredSize() {
		Dimension size = preferredSize;
		if (size == null || !isValid()) {
			preferredSize = size = createPreferredSize();
		}
		return new Dimension(size);
	}

	public void invalidate() {
		preferredSize = null;
		super.invalidate();
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public Font getFont() {
		Font font = super.getFont();
		return font != null ? font : DEFAULT_FONT;
	}

	public void setFont(Font font) {
		super.setFont(font);
		invalidate();
		repaintForce();
	}

	public void setForeground(Color c) {
		super.setForeground(c);
		repaintForce();
	}

	public void setBackground(Color c) {
		super.setBackground(c);
		repaintForce();
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		repaintForce();
	}

	public Border getBorder() {
		return border;
	}

	public synchronized void addActionListener(ActionListener l) {
		enableEvents(0L);
		actionListener = java.awt.AWTEventMulticaster.add(actionListener, l);
	}

	/**
	 * Action events are posted to the system queue, so listeners run on the event thread, and are
	 * routed here, since the superclass does not know this id.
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

	final void postActionEvent(String command) {
		getToolkit().getSystemEventQueue().postEvent(
				new ActionEvent(this, ActionEvent.ACTION_USER_PERFORMED, command));
	}

	/**
	 * 縦書きの文字列を作成する。
	 * 
	 * @param value 文字列
	 * @param echoChar 代わりに表示する文字 ('\0' の場合はそのまま)
	 * @return 現在のフォントで作成した文字列
	 */
	Text getText(String value, char echoChar) {
		return textManager.getText(value, echoChar, getFont());
	}

	final void repaintForce() {
		OffscreenImage oi = offscreenImage;
		if (oi != null) {
			oi.repaint();
		}
	}

	final int getViewState() {
		return state;
	}

	final void setViewState(int state) {
		if (this.state != state) {
			this.state = state;
			repaintForce();
		}
	}

	/**
	 * Foreground colour for the state: a disabled one is mixed toward the background.
	 */
	final Color getTextColor(int state) {
		Color fg = getForeground();
		return state == DISABLE ? new Color(new GrayFilter(getBackground()).filterRGB(0, 0, fg.getRGB())) : fg;
	}

	/**
	 * 立体的な枠を描く。raised の場合は浮き出し、そうでなければ沈み込み。
	 */
	static void drawFrame(Graphics g, int x, int y, int width, int height, boolean raised) {
		int r = x + width - 1;
		int b = y + height - 1;
		g.setColor(raised ? SystemColor.controlLtHighlight : SystemColor.controlShadow);
		g.drawLine(x, y, r, y);
		g.drawLine(x, y, x, b);
		g.setColor(raised ? SystemColor.controlHighlight : SystemColor.controlDkShadow);
		g.drawLine(x + 1, y + 1, r - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, b - 1);
		g.setColor(raised ? SystemColor.controlShadow : SystemColor.controlHighlight);
		g.drawLine(r - 1, y + 1, r - 1, b - 1);
		g.drawLine(x + 1, b - 1, r - 1, b - 1);
		g.setColor(raised ? SystemColor.controlDkShadow : SystemColor.controlLtHighlight);
		g.drawLine(r, y, r, b);
		g.drawLine(x, b, r, b);
	}

	/**
	 * フォーカス枠を点線で描く。
	 */
	static void drawFocus(Graphics g, int x, int y, int width, int height) {
		GraphicsUtils.drawDashed(g, x, y, width, 1, 1, 1, 1);
		GraphicsUtils.drawDashed(g, x, y, 1, height, 1, 1, 2);
		GraphicsUtils.drawDashed(g, x, y + height - 1, width, 1, 1, 1, 1);
		GraphicsUtils.drawDashed(g, x + width - 1, y, 1, height, 1, 1, 2);
	}
}
