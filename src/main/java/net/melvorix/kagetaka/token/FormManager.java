package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;

/**
 * FromItem を管理するクラス。
 * 
 * @see net.melvorix.kagetaka.token.FormItem
 */
public abstract class FormManager {

	/**
	 * フォーム要素の生成クラス。
	 */
	private static FormCreater	formCreater = null;

	static {
		// Catching Throwable means any failure to find, load, cast or instantiate the configured
		// class leaves formCreater null rather than failing class initialization. Forms then stay
		// unsupported for the life of the class.
		try {
			formCreater
				= (FormCreater)Class.forName (Resource.getMessage ("formmanager.creater", null)).newInstance ();
		} catch (Throwable th) {
			formCreater = null;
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
	 * @return Manager のインスタンス
	 */
	public static FormManager createFormManager (HawkContext context, Document doc) {
		if (formCreater != null) {
			return formCreater.createFormManager (context, doc);
		} else {
			// Without a creater, the warning is reported on every call and null is returned, so
			// callers must handle a null manager. context itself must not be null here.
			reportMessage (context.getReporter ());
			return null;
		}
	}
	
	/**
	 * ウォーニングメッセージをレポートする。
	 *
	 * @param reporter 報告先
	 */
	private static void reportMessage (Reporter reporter) {
		// A null reporter drops the warning silently.
		if (reporter != null) {
			reporter.report (7,
							 Resource.getMessage ("formmanager.warning.notsupport", null),
							 0,
							 0);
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
	 * @return 生成された FormItem
	 */
	public abstract FormItem addFormItem (StartToken st);
	
	/**
	 * 選択項目の開始を意味する。
	 * beginSelect () 〜 endSelect () の間に現れる option はこの
	 * select に関連付けられる。
	 *
	 * @param st 現在のスタートトークン
	 */
	public abstract void beginSelect (StartToken st);
	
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
	 * @return 生成された FormItem
	 */
	public abstract FormItem addTextarea (StartToken st);
	
}
