package net.melvorix.kagetaka.rendering;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * フォーム要素を表す Interface。
 * 
 * フォーム要素は、コンポーネントを保持し、それを画面上に表示するだけ、
 * というイメージ。
 *
 */
public interface FormItem {
	
	/**
	 * 表示サイズを返す。
	 *
	 * @return 表示するサイズ
	 */
	public Dimension getSize ();
	
	/**
	 * 表示位置を設定する。
	 *
	 */
	public void show (int x, int y);
	
	/**
	 * 現在の文字表示位置を返す。
	 *
	 * @return 文字表示位置
	 */
	public Point getPosition ();
	
	/**
	 * 背景画像を必要とするかを返す。
	 * 必要としない場合は、背景画像を設定する必要はない。
	 *
	 * @return 必要とするなら true
	 */
	public boolean isNeedBackImage ();
	
	/**
	 * 背景画像を設定する。
	 * isNeedBackImage () が true を返す場合は、必ず呼び出す。
	 *
	 */
	public void setBackImage (java.awt.Image img);
	
	/**
	 * コンポーネントを取得する。
	 *
	 * @return コンポーネント
	 */
	public Component getComponent ();

	/**
	 * コンポーネントを破棄する。
	 * 画面から外されるときに呼ばれる。
	 *
	 */
	public void dispose ();

}
