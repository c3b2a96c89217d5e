package net.melvorix.kagetaka.awt;

import java.awt.Frame;

/**
 * 表示されないフレーム。
 * <p>
 * Windows that belong to no visible frame, such as tool tips, need an owner frame; they all share
 * this one. It is never shown.
 */
public final class HiddenFrame extends Frame {

	private static HiddenFrame instance;

	private HiddenFrame() {
		super();
	}

	/**
	 * 共有のフレームを取得する。最初の呼び出しで作成される。
	 * 
	 * @return フレーム
	 */
	public static synchronized Frame getInstance() {
		if (instance == null) {
			instance = new HiddenFrame();
		}
		return instance;
	}
}
