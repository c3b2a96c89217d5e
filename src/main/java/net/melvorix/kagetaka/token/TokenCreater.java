package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * instances generator.
 * <p>
 * implements class create the HTML tag based instances.
 * 
 * @see net.melvorix.kagetaka.token.StartToken
 * @see net.melvorix.kagetaka.token.EndToken
 */
public interface TokenCreater {

	/**
	 * create start token.
	 * 
	 * @param doc
	 *            document of Content Data
	 * @param line
	 *            line number of token
	 * @param column
	 *            column number of token.
	 * @param rep
	 *            Reporter instance.
	 * @param type
	 *            type value of the tag.
	 * @param bool
	 *            complete token properties
	 * @return new StartToken instance.
	 */
	public StartToken createStartToken(Content doc, int line, int column,
			Reporter rep, int type, boolean bool);

	/**
	 * create end token.
	 * 
	 * @param doc
	 *            document of Content Data
	 * @param line
	 *            line number of token
	 * @param column
	 *            column number of token.
	 * @param rep
	 *            Reporter instance.
	 * @param type
	 *            type value of the tag.
	 * @param bool
	 *            complete token properties
	 * @return new EndToken instance.
	 */
	public EndToken createEndToken(Content doc, int line, int column,
			Reporter rep, int type, boolean bool);

}
