package net.melvorix.kagetaka.awt.event;

import java.util.EventListener;

/**
 * タブ状態の変化を通知するイベントを受け取るリスナ。
 */
public interface TabListener extends EventListener {

	/**
	 * アクティブ状態が変更された時に発生するイベント。
	 * 
	 * @param e この通知イベント
	 */
	public void activeChanged(TabEvent e);

	/**
	 * タブが追加された時に発生するイベント。
	 * 
	 * @param e この通知イベント
	 */
	public void tabAdded(TabEvent e);

	/**
	 * タブが削除された時に発生するイベント。
	 * 
	 * @param e この通知イベント
	 */
	public void tabRemoved(TabEvent e);

	/**
	 * 追加、削除以外でタブが変更された時に発生するイベント。
	 * 
	 * @param e この通知イベント
	 */
	public void tabChanged(TabEvent e);
}
