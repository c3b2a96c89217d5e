package net.melvorix.kagetaka.awt.event;

import java.util.EventListener;

/**
 * コンポーネントの状態変化を通知するイベントを受け取るリスナ。
 */
public interface StateListener extends EventListener {

	/**
	 * コンポーネントの状態が変化した時に受け取る
	 * 
	 * @param e 状態変化の内容
	 */
	public void stateChanged(StateEvent e);
}
