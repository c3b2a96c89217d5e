/*
 * Declares package-private viewer callbacks, each given the ViewerContext concerned; the address,
 * title and status events also pass the new string.
 */
package net.melvorix.kagetaka.viewer;

/**
 * HTML表示を実行する Viewer 環境に表示の変更に関する通知を行う Listener である。
 */

interface ContextListener {
	
	/**
	 * Only the context is passed, so a listener must read the newly active frame's state from vc
	 * itself.
	 */
	public void activeChanged (ViewerContext vc);
				/* 表示されているフレームが変更された */

	public void documentLoading (ViewerContext vc);
				/* 表示されるドキュメントのローディングが開始された */

	public void documentLoaded (ViewerContext vc);
				/* 表示されるドキュメントのローディングが完了した */
	
	public void addressChanged (ViewerContext vc, String address);
				/* アドレスが変更された */
	
	public void titleChanged (ViewerContext vc, String title);
				/* タイトルが変更された */
	
	public void statusChanged (ViewerContext vc, String status);
				/* ステータスが変更された */
	
	public void historyChanged (ViewerContext vc);
				/* ヒストリの選択が変更された */

}
