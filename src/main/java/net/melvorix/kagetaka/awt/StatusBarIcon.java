package net.melvorix.kagetaka.awt;

import java.awt.Image;
import java.awt.event.MouseListener;

/**
 * ステータスバーに表示するアイコン。
 */
public interface StatusBarIcon {

	/**
	 * 表示するアイコンを取得する。
	 * 
	 * @return アイコン
	 */
	public Image getIcon();

	/**
	 * アイコンに登録するマウスリスナを取得する。
	 * 
	 * @return マウスリスナ (不要な場合は null)
	 */
	public MouseListener getMouseListener();
}
