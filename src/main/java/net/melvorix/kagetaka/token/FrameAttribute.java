package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.rendering.Document;

/**
 * <FRAME> タグで利用される属性。
 *
 */
public class FrameAttribute extends Attribute {
	
	/**
	 * &lt;FRAME&gt; タグの src 属性。
	 */
	private String	attributeSrc = null;

	/**
	 * &lt;FRAME&gt; タグに指定された name 属性。
	 */
	private String	attributeName = null;

	/**
	 * このタグで利用される属性に関するインスタンスをセットアップする。
	 *
	 * @param doc 所有 document
	 * @param r レポート先
	 * @param line 記述行
	 * @param column 記述列
	 */
	protected FrameAttribute (Document doc, Reporter r, int line, int column) {
		super (doc, r, line, column);
	}

	/**
	 * 属性を設定する。
	 *
	 */
	public boolean setAttribute (String key, String value) throws IllegalArgumentException {
		// Keys match exactly and case-sensitively. A null key throws NullPointerException from
		// compareTo. Other keys go to the base attributes, and their result is returned.
		if ("src".compareTo (key) == 0) {
			attributeSrc = value;
			return true;
		} else if ("name".compareTo (key) == 0) {
			attributeName = value;
			return true;
		} else {
			return setBaseAttribute (key, value);
		}
	}
	
	/**
	 * src 属性に指定された値を取り出す。
	 *
	 * @return src 属性に指定されたURL
	 */
	public String getSrc () {
		// Null when no src attribute was set.
		return (this.attributeSrc);
	}

	/**
	 * name 属性に指定された値を取り出す。
	 *
	 * @return name 属性に定義されていた値
	 */
	public String getName () {
		return (this.attributeName);
	}
	
}
