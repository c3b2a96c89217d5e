package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * イメージの補助。
 */
public final class ImageUtils {

	/* 読み込みを待つ最大時間 (ミリ秒) */
	private static final long WAIT = 10000;

	private ImageUtils() {}

	/**
	 * イメージの読み込みを待つ。
	 * 
	 * @param image イメージ
	 * @param component 読み込みを監視するコンポーネント
	 * @return 読み込みが完了した場合は true。エラー、中断、時間切れの場合は false。
	 */
	public static boolean load(Image image, Component component) {
		MediaTracker mt = new MediaTracker(component);
		mt.addImage(image, 0);
		try {
			mt.waitForID(0, WAIT);
		} catch (InterruptedException e) {
			return false;
		}
		boolean complete = mt.statusID(0, false) == MediaTracker.COMPLETE;
		mt.removeImage(image, 0);
		return complete;
	}
}
