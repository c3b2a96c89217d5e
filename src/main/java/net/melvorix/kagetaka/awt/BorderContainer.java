package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.SystemColor;

/**
 * 見出し付きの枠で囲んだコンテナ。
 * <p>
 * The title (a label, or a component such as a check box) sits on the top edge of an etched
 * frame. Components added to this container and the layout set on it go to an inner container
 * inside the frame, so the title takes no part in the caller's layout.
 */
public class BorderContainer extends Container {

	private static final int MARGIN = 6;

	private Component title;
	private Container inner;

	/**
	 * @param title 見出しの文字列
	 */
	public BorderContainer(String title) {
		this(new Label(title));
	}

	/**
	 * @param title 見出しのコンポーネント
	 */
	public BorderContainer(Component title) {
		this.title = title;
		inner = new Container();
		super.addImpl(title, null, -1);
		super.addImpl(inner, null, -1);
	}

	public void setLayout(LayoutManager lm) {
		// Container's constructor runs before inner exists.
		if (inner != null) {
			inner.setLayout(lm);
		} else {
			super.setLayout(lm);
		}
	}

	protected void addImpl(Component c, Object constraints, int index) {
		inner.add(c, constraints, index);
	}

	public Dimension getPreferredSize() {
		Dimension t = title.getPreferredSize();
		Dimension d = inner.getPreferredSize();
		return new Dimension(Math.max(d.width, t.width + MARGIN * 2) + MARGIN * 2, t.height + d.height + MARGIN);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void doLayout() {
		Dimension size = getSize();
		Dimension t = title.getPreferredSize();
		title.setBounds(MARGIN * 2, 0, Math.min(t.width, size.width - MARGIN * 4), t.height);
		inner.setBounds(MARGIN, t.height, size.width - MARGIN * 2, size.height - t.height - MARGIN);
	}

	/**
	 * The frame runs through the middle of the title, which paints over it.
	 */
	public void paint(Graphics g) {
		Dimension size = getSize();
		int top = title.getPreferredSize().height / 2;
		int x = MARGIN / 2;
		g.setColor(SystemColor.controlShadow);
		g.drawRect(x, top, size.width - x * 2 - 2, size.height - top - x - 2);
		g.setColor(SystemColor.controlLtHighlight);
		g.drawRect(x + 1, top + 1, size.width - x * 2 - 2, size.height - top - x - 2);
		super.paint(g);
	}
}
