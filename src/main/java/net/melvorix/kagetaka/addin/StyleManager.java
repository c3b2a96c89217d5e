package net.melvorix.kagetaka.addin;

import java.io.IOException;
import java.io.InputStream;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.StartToken;

/**
 * スタイル定義を保持管理するクラス。
 */
public abstract class StyleManager {

	/**
	 * StyleManagerFactory。
	 */
	private static StyleManagerFactory styleManagerFactory = null;

	static {
		// Any Throwable while loading the configured class leaves the factory null. createInstance
		// then warns and returns null.
		try {
			styleManagerFactory
				= (StyleManagerFactory)Class.forName (Resource.getMessage ("stylemanager.factory", null)).newInstance ();
		} catch (Throwable ex) {
			styleManagerFactory = null;
		}
	}

	/**
	 * オブジェクトの生成を禁止。
	 */
	protected StyleManager () {}

	/**
	 * StyleManager を生成する。
	 *
	 * @param context HawkContext
	 * @param document Document
	 * @param defaultRequest デフォルトのリクエスト
	 * @return 生成した StyleManager。スタイル非対応なら null
	 */
	public static StyleManager createInstance (HawkContext context, Document document, Request defaultRequest) {
		// The warning is repeated on every call without a factory. Check the result for null.
		if (styleManagerFactory != null) {
			return styleManagerFactory.create (context, document, defaultRequest);
		}
		reportMessage (document.content, context.getReporter ());
		return null;
	}

	/**
	 * リストの数値を表す文字列を取得する。
	 *
	 * @param style リストのスタイル (token.Value の LIST_*)
	 * @param number 数値
	 * @return カウンタの文字列。スタイル非対応なら 10 進数
	 */
	public static String getListCounter (int style, int number) {
		if (styleManagerFactory != null) {
			return styleManagerFactory.getListCounter (style, number);
		}
		return String.valueOf (number);
	}

	/**
	 * ウォーニングメッセージをレポートする。
	 *
	 * @param content Content
	 * @param reporter レポート先。null なら報告しない
	 */
	private static void reportMessage (Content content, Reporter reporter) {
		if (reporter != null) {
			reporter.report (501, 7, 0, content, 0, 0, "Style",
							 Resource.getMessage ("stylemanager.warning.notsupport", null));
		}
	}

	/**
	 * スタイルシートを追加する。
	 *
	 * @param content スタイルシートの Content (URL の基準、報告先)
	 * @param is StyleSheet 文字列へのストリーム
	 * @param encode 文字エンコード。null なら @charset か既定のエンコード
	 * @throws IOException 追加に失敗
	 */
	public abstract void addStyle (Content content, InputStream is, String encode)
		throws IOException;

	/**
	 * スタイル文字列を追加する。
	 *
	 * @param content スタイル文字列を含む Content
	 * @param doc スタイル文字列
	 */
	public abstract void addStyle (Content content, String doc);

	/**
	 * スタートトークンに一致する規則と style 属性を status に適用する。
	 * 順序は通常の規則 (詳細度、出現順)、style 属性、!important の規則、style 属性の !important。
	 *
	 * @param doc 対象の Document
	 * @param start 対象のスタートトークン
	 * @param status 現在の状態
	 */
	public abstract void changeStatus (Document doc, StartToken start, Status status);

}
