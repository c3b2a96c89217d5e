package net.melvorix.kagetaka.token.frame;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;
import net.melvorix.kagetaka.token.Value;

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
	 * scrolling 属性 (131 yes, 132 auto, 133 no)。
	 */
	private int	attributeScrolling = Value.TYPE_KEY_AUTO;

	/**
	 * noresize 属性が指定されていれば true。
	 */
	private boolean	attributeNoresize = false;

	/**
	 * frameborder 属性 ("0", "no" で false)。
	 */
	private boolean	attributeFrameborder = true;

	/**
	 * marginwidth, marginheight 属性。指定がなければ null。
	 */
	private Integer	attributeMarginwidth = null;
	private Integer	attributeMarginheight = null;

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
		} else if ("scrolling".compareTo (key) == 0) {
			value = value.trim ().toLowerCase ();
			if ("yes".equals (value)) {
				attributeScrolling = Value.TYPE_KEY_YES;
			} else if ("no".equals (value)) {
				attributeScrolling = Value.TYPE_KEY_NO;
			} else if ("auto".equals (value)) {
				attributeScrolling = Value.TYPE_KEY_AUTO;
			} else {
				throw new IllegalArgumentException (value);
			}
			return true;
		} else if ("noresize".compareTo (key) == 0) {
			attributeNoresize = true;
			return true;
		} else if ("frameborder".compareTo (key) == 0) {
			// "0" and "no" hide the border
			value = value.trim ();
			attributeFrameborder = !"0".equals (value) && !"no".equalsIgnoreCase (value);
			return true;
		} else if ("marginwidth".compareTo (key) == 0) {
			attributeMarginwidth = AttributeConverter.convertToInteger (value);
			return true;
		} else if ("marginheight".compareTo (key) == 0) {
			attributeMarginheight = AttributeConverter.convertToInteger (value);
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
	
	/**
	 * scrolling 属性の値 (131 yes, 132 auto, 133 no) を取り出す。既定は 132。
	 */
	public int getScrolling () {
		return (this.attributeScrolling);
	}

	/**
	 * noresize 属性が指定されていれば true。
	 */
	public boolean getNoresize () {
		return (this.attributeNoresize);
	}

	/**
	 * frameborder 属性が 0 でなければ true。既定は true。
	 */
	public boolean getFrameborder () {
		return (this.attributeFrameborder);
	}

	/**
	 * marginwidth 属性の値。指定がなければ null。
	 */
	public Integer getMarginwidth () {
		return (this.attributeMarginwidth);
	}

	/**
	 * marginheight 属性の値。指定がなければ null。
	 */
	public Integer getMarginheight () {
		return (this.attributeMarginheight);
	}

}
