package net.melvorix.kagetaka.token;

import java.io.IOException;
import java.io.InputStream;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.Status;

/**
 * スタイル定義を保持管理するクラス。
 */
public abstract class StyleManager {

	/**
	 * スタイル生成クラス。
	 */
	private static StyleCreater	styleCreater = null;

	static {
		// Any Throwable while loading the configured class leaves styleCreater null. The factory
		// methods then warn and return null, and canUseStyle reports false.
		try {
			styleCreater
				= (StyleCreater)Class.forName (Resource.getMessage ("stylemanager.creater", null)).newInstance ();
		} catch (Throwable ex) {
			styleCreater = null;
		}
	}

	/**
	 * オブジェクトの生成を禁止。
	 */
	protected StyleManager () {}
	
	/**
	 * StyleManager を生成する。
	 *
	 * @return 生成した StyleManager
	 */
	public static StyleManager createStyleManager (Reporter reporter) {
		// The warning is repeated on every call without a creater. Check the result for null, or
		// call canUseStyle first.
		if (styleCreater != null) {
			return styleCreater.createStyleManager (reporter);
		} else {
			reportMessage (reporter);
			return null;
		}
	}

	/**
	 * Styleを生成する。
	 * 
	 * @param reporter
	 *		レポート先
	 * @param media
	 *		メディアタイプ
	 * @return 生成した Style
	 */
	public static Style createStyle (Reporter reporter, String media) {
		// Same rule as createStyleManager: a warning and null when no creater was loaded.
		if (styleCreater != null) {
			return styleCreater.createStyle (reporter, media);
		} else {
			reportMessage (reporter);
			return null;
		}
	}
	
	/**
	 * ウォーニングメッセージをレポートする。
	 *
	 * @param reporter レポート先
	 */
	private static void reportMessage (Reporter reporter) {
		// A null reporter suppresses the warning.
		if (reporter != null) {
			reporter.report (7,
							 Resource.getMessage ("stylemanager.warning.notsupport", null),
							 0,
							 0);
		}
	}

	/**
	 * 内部のスタイル実装にて使用可能な状態かどうかを返す。
	 * 
	 * @return 使用可能な状態なら true
	 */
	public static boolean canUseStyle () {
		// styleCreater is only assigned in the static initializer, so this result never changes
		// after class load.
		return styleCreater != null;
	}

	/**
	 * スタイルシートを追加する。
	 *
	 * @param is StyleSheet 文字列へのストリーム
	 * @param encode 文字エンコード
	 * @throws IOException 追加に失敗
	 */
	public abstract void addStyle (InputStream is, String encode)
		throws IOException;

	/**
	 * スタイル文字列を追加する。
	 *
	 * @param doc スタイル文字列
	 */
	public abstract void addStyle (String doc);

	/**
	 * ステータス状態の変化に応じてスタイルを変化させる。
	 *
	 * @param doc 対象の Document
	 * @param start 対象のスタートトークン
	 * @param status 現在の状態
	 */
	public abstract void changeStatus (Document doc, StartToken start, Status status);

}
