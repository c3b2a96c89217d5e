package net.melvorix.kagetaka.awt;

import java.awt.Image;
import java.util.Vector;

/**
 * ツリーに登録する要素を表す。
 */
public interface TreeItem {

	/**
	 * ツリーに登録されるラベル (名称) を取得する。
	 * 
	 * @return ラベル
	 */
	public String getTreeLabel();

	/**
	 * ツリーアイテムのアイコンを取得する。
	 * 
	 * @param hot クローズド状態 (hot が false) か、オープン状態 (hot が true) か
	 * @return アイコンの画像
	 */
	public Image getTreeIcon(boolean hot);

	/**
	 * 子ツリーの Vector を取得する。
	 * 
	 * @return ツリーに追加する子ツリーの Vector
	 */
	public Vector getTreeItems();
}
