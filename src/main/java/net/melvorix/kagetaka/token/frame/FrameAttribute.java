package net.melvorix.kagetaka.token.frame;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;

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
	 * @param content 所有 content
	 * @param line 記述行
	 * @param column 記述列
	 * @param r レポート先
	 */
	protected FrameAttribute (Content content, int line, int column, Reporter r) {
		super (content, line, column, r);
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
