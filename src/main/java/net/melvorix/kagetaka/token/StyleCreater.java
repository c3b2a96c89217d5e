package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.Reporter;

/**
 * StyleManager を生成する Interface。
 * 
 */
public interface StyleCreater {

	/**
	 * StyleManager を生成する。
	 * 
	 * @param reporter
	 *		レポートさき
	 * @return 生成したオブジェクト
	 */
	public StyleManager createStyleManager (Reporter reporter);

	/**
	 * Style を生成する。
	 * 
	 * @param reporter
	 *		レポート先
	 * @param media
	 *		メディア定義
	 * @return 生成した style
	 */
	public Style createStyle (Reporter reporter, String media);

}
