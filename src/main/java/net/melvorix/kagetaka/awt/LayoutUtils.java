package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * レイアウトの補助。
 */
public final class LayoutUtils {

	private LayoutUtils() {}

	/**
	 * GridBagLayout の制約を付けて、コンポーネントをコンテナに追加する。
	 * <p>
	 * The layout copies the constraints, insets included, so a caller may change its Insets
	 * between calls.
	 * 
	 * @param container 追加先のコンテナ
	 * @param c 追加するコンポーネント
	 * @param gbl コンテナのレイアウト
	 * @param x 列
	 * @param y 行
	 * @param width 列数
	 * @param height 行数
	 * @param weightX 横方向の余白の配分
	 * @param weightY 縦方向の余白の配分
	 * @param fill 伸ばし方
	 * @param anchor 配置位置
	 * @param insets 周囲の空き
	 */
	public static void addGridBag(Container container, Component c, GridBagLayout gbl,
			int x, int y, int width, int height, double weightX, double weightY,
			int fill, int anchor, Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.weightx = weightX;
		gbc.weighty = weightY;
		gbc.fill = fill;
		gbc.anchor = anchor;
		gbc.insets = insets;
		gbl.setConstraints(c, gbc);
		container.add(c);
	}

	/**
	 * コンポーネントを含むフレームを取得する。
	 * <p>
	 * Parents are followed upwards; a dialog's parent is its owner, so a component in a dialog
	 * gives the dialog's frame.
	 * 
	 * @param c コンポーネント
	 * @return フレーム。見つからない場合は null
	 */
	public static Frame getFrame(Component c) {
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		return (Frame) c;
	}
}
