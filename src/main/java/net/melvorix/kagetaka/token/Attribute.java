package net.melvorix.kagetaka.token;

import java.util.StringTokenizer;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * attributes of a start tag.
 * <p>
 * this class holds the core attributes that every element has (id, class, style, and the
 * accepted title, lang and dir). subclasses add the attributes of their elements in
 * setAttribute and hand the other keys to setBaseAttribute.
 */
public class Attribute {

	protected Content content = null;
	protected Reporter reporter = null;
	protected int lineNumber = 0;
	protected int columnNumber = 0;

	private String attributeId = null;
	private String[] attributeClass = null;
	private String attributeStyle = null;

	/**
	 * create new attribute holder.
	 *
	 * @param content
	 *            content of the tag
	 * @param line
	 *            line number of the tag
	 * @param column
	 *            column number of the tag
	 * @param reporter
	 *            Reporter instance.
	 */
	public Attribute(Content content, int line, int column, Reporter reporter) {
		this.content = content;
		this.lineNumber = line;
		this.columnNumber = column;
		this.reporter = reporter;
	}

	/**
	 * set an attribute.
	 *
	 * @param key
	 *            attribute name in lower case
	 * @param value
	 *            attribute value
	 * @return false if the element has no such attribute.
	 * @throws IllegalArgumentException
	 *             the value is invalid.
	 */
	public boolean setAttribute(String key, String value)
			throws IllegalArgumentException {
		return setBaseAttribute(key, value);
	}

	/**
	 * set a core attribute. the class attribute is split on white space, so "a b" gives the
	 * classes "a" and "b".
	 *
	 * @return false if the key is not a core attribute.
	 */
	protected boolean setBaseAttribute(String key, String value)
			throws IllegalArgumentException {
		if ("id".compareTo(key) == 0) {
			this.attributeId = value;
			return true;
		}
		if ("class".compareTo(key) == 0) {
			StringTokenizer st = new StringTokenizer(value);
			this.attributeClass = new String[st.countTokens()];
			for (int i = 0; i < this.attributeClass.length; i++) {
				this.attributeClass[i] = st.nextToken();
			}
			return true;
		}
		if ("style".compareTo(key) == 0) {
			this.attributeStyle = value;
			return true;
		}
		// Valid on every element, but not used in vertical layout.
		return ("title".compareTo(key) == 0)
			|| ("lang".compareTo(key) == 0)
			|| ("dir".compareTo(key) == 0);
	}

	/**
	 * the id attribute, or null.
	 */
	public String getBaseId() {
		return this.attributeId;
	}

	/**
	 * the class names of the class attribute, or null.
	 */
	public String[] getBaseClass() {
		return this.attributeClass;
	}

	/**
	 * the style attribute (a CSS declaration list), or null.
	 */
	public String getBaseStyle() {
		return this.attributeStyle;
	}
}
