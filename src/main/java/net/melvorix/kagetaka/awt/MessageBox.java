package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.util.StringTokenizer;

/**
 * メッセージを表示するダイアログボックス。
 * <p>
 * The type is that of DialogBox; the bit ICON adds a warning mark beside the text. Each line of
 * the message gets a label of its own.
 */
public class MessageBox extends DialogBox {

	private static final int MARGIN = 6;

	/* 警告の印を付ける */
	private static final int ICON = 0x10000;

	/**
	 * メッセージを表示し、閉じられるまで待つ。
	 * 
	 * @param owner 親のフレーム
	 * @param message メッセージ (改行で複数行)
	 * @param title タイトル
	 * @param type ボタンの組と動作の指定
	 * @return 閉じたボタンの番号
	 */
	public static int show(Frame owner, String message, String title, int type) {
		MessageBox box = new MessageBox(owner, message, title, type);
		box.show();
		return box.getResult();
	}

	private MessageBox(Frame owner, String message, String title, int type) {
		super(owner, type);
		setTitle(title);
		setResizable(false);
		setModal(true);

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
		mainPanel.setLayout(gbl);

		StringTokenizer st = new StringTokenizer(String.valueOf(message), "\n");
		if ((type & ICON) != 0) {
			addToPanel(new Mark(), gbl, 0, 0, 1, Math.max(1, st.countTokens()), 0, 0,
					GridBagConstraints.NONE, GridBagConstraints.NORTH, insets);
		}
		for (int i = 0; st.hasMoreTokens(); i++) {
			addToPanel(new Label(st.nextToken()), gbl, 1, i, 1, 1, 1, 0,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		}
		pack();
	}

	/**
	 * 警告の印 (赤い円に感嘆符)。
	 */
	private static final class Mark extends SizedComponent {

		private Mark() {
			size = new Dimension(32, 32);
		}

		public void paint(Graphics g) {
			g.setColor(Color.red);
			g.fillOval(0, 0, 31, 31);
			g.setColor(Color.white);
			g.fillRect(14, 6, 4, 13);
			g.fillRect(14, 22, 4, 4);
		}
	}
}
