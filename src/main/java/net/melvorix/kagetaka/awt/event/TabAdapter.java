/*
 * No-op TabListener, so subclasses override only the tab events they need.
 */
package net.melvorix.kagetaka.awt.event;

/**
 * タブ状態の変化を監視するためのアダプタ。
 */
public class TabAdapter implements TabListener {

	/**
	 * デフォルトのコンストラクタ
	 */
	public TabAdapter() {
		super();
	}

	public void activeChanged(TabEvent e) {
		/* 処理なし */
	}

	public void tabAdded(TabEvent e) {
		/* 処理なし */
	}

	public void tabRemoved(TabEvent e) {
		/* 処理なし */
	}

	public void tabChanged(TabEvent e) {
		/* 処理なし */
	}
}
