package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * a token contained text contents.
 */
public class TextToken extends Token {

	private static final String TOKEN_NAME = "-strings-";

	private static final int TOKEN_TYPE = 2;

	private String text     = null;
	private String thisString = null;

	/**
	 * create new text-token
	 * 
	 * @param doc
	 *            document of token
	 * @param lNum
	 *            line number
	 * @param posi
	 *            position number
	 * @param reporter
	 *            Reporter instance
	 * @param text
	 *            contents text of then token.
	 */
	public TextToken(Content doc, int lNum, int posi, Reporter reporter,
			String text) {
		super(doc, lNum, posi, reporter);
		this.text = text;
	}

	/**
	 * name of then tag.
	 * 
	 * @return this method always return "-strings-"
	 */
	public String getName() {
		return TOKEN_NAME;
	}

	/**
	 * type of then tag.
	 * 
	 * @return this method always return 2
	 */
	public int getType() {
		return TOKEN_TYPE;
	}

	/**
	 * contents text.
	 * 
	 * @return text data.
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * is include regular letters.
	 * 
	 * @return judgement result.
	 */
	public synchronized boolean hasCharacters() {
		return TextFormat.hasCharacters(this.text);
	}

	/**
	 * convert to screen outputable string.
	 * <p>
	 * CR is replaced by a space, TAB and LF are displayed with arrow symbols.
	 * 
	 * @return proxy string.
	 */
	public String toString() {
		if (this.thisString != null) {
			return this.thisString;
		}
		// Each character is replaced one for one, so the length never changes: "a\tb\r\n" becomes
		// "a→b ↓".
		char[] c = new char[this.text.length()];
		this.text.getChars(0, c.length, c, 0);
		for (int i = 0; i < c.length; i++) {
			switch (c[i]) {
				case '\n' :
					c[i] = '\u2193';
					break;
				case '\r' :
					c[i] = ' ';
					break;
				case '\t' :
					c[i] = '\u2192';
					break;
				default :
			}
		}
		// Built once and then reused. text is private and has no setter, so the cached display
		// form stays valid for the token's lifetime.
		this.thisString = new String(c);
		return this.thisString;
	}

	public final void render(Render render, int pseudo) {
		// Draws the raw text, not the arrow form from toString. The pseudo argument is not used
		// here.
		render.drawText(text);
	}

}
