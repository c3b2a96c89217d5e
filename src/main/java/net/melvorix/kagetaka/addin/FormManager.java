package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FormData;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.StartToken;

/**
 * FromItem を管理するクラス。
 * 
 * @see net.melvorix.kagetaka.rendering.FormItem
 */
public abstract class FormManager {

	/**
	 * FormManagerFactory。
	 */
	private static FormManagerFactory formManagerFactory = null;

	static {
		// Catching Throwable means any failure to find, load, cast or instantiate the configured
		// class leaves the factory null rather than failing class initialization. Forms then stay
		// unsupported for the life of the class.
		try {
			formManagerFactory
				= (FormManagerFactory)Class.forName (Resource.getMessage ("formmanager.factory", null)).newInstance ();
		} catch (Throwable th) {
			formManagerFactory = null;
		}
	}

	/**
	 * オブジェクトの生成を禁止する。
	 */
	protected FormManager () {
	}
	
	/**
	 * FormItem を管理する Manager を生成する。
	 *
	 * @param context 現在の HawkContext
	 * @param doc 所有 document
	 * @param defaultSubmit Submit のデフォルトリクエスト (保存された入力状態を持つ)
	 * @return Manager のインスタンス。フォーム非対応なら null
	 */
	public static FormManager createInstance (HawkContext context, Document doc, Request defaultSubmit) {
		if (formManagerFactory != null) {
			return formManagerFactory.create (context, doc, defaultSubmit);
		} else {
			// Without a factory, the warning is reported on every call and null is returned, so
			// callers must handle a null manager. context itself must not be null here.
			reportMessage (doc.content, context.getReporter ());
			return null;
		}
	}
	
	/**
	 * ウォーニングメッセージをレポートする。
	 *
	 * @param content Content
	 * @param reporter 報告先
	 */
	private static void reportMessage (Content content, Reporter reporter) {
		// A null reporter drops the warning silently.
		if (reporter != null) {
			reporter.report (301, 7, 0, content, 0, 0, "Form",
							 Resource.getMessage ("formmanager.warning.notsupport", null));
		}
	}

	/**
	 * Form を開始する。
	 * 
	 * @param st 現在のスタートトークン
	 */
	public abstract void beginForm (StartToken st);
	
	/**
	 * Form を終了する。
	 */
	public abstract void endForm ();
	
	/**
	 * 新しい FormItem を生成する。
	 *
	 * @param st 現在のスタートトークン
	 * @param status 現在のステータス
	 * @return 生成された FormItem。表示しないものなら null
	 */
	public abstract FormItem addFormItem (StartToken st, Status status);
	
	/**
	 * 選択項目の開始を意味する。
	 * beginSelect () 〜 endSelect () の間に現れる option はこの
	 * select に関連付けられる。
	 *
	 * @param st 現在のスタートトークン
	 * @param status 現在のステータス
	 */
	public abstract void beginSelect (StartToken st, Status status);
	
	/**
	 * SelectItem の設定を終了する。
	 *
	 * @return 生成された FormItem
	 */
	public abstract FormItem endSelect ();
	
	/**
	 * 選択項目を追加する。
	 *
	 * @param st 現在のスタートトークン
	 */
	public abstract void addOption (StartToken st);
	
	/**
	 * テキストエリアを生成する。
	 *
	 * @param st スタートトークン
	 * @param status 現在のステータス
	 * @return 生成された FormItem
	 */
	public abstract FormItem addTextarea (StartToken st, Status status);

	/**
	 * 現在の入力状態を保存する。
	 * 戻る・進むで同じページを開いたとき、Request から Manager に戻される。
	 *
	 * @return 入力状態
	 */
	public abstract FormData save ();
	
}
