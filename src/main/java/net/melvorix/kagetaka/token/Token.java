package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * base class of token.
 */
public abstract class Token {

	protected Content content = null;
	protected Reporter reporter = null;

	protected int lineNumber      = 0;
	protected int columnNumber    = 0;
	/**
	 * Stays false unless a subclass sets it; getCompleteToken only reports it.
	 */
	protected boolean completeToken = false;

	/**
	 * Null until setParent is called. The setter is package-private, so only classes in this
	 * package attach a token to a StartToken.
	 */
	private StartToken parent = null;

	/**
	 * create new token instance.
	 * 
	 * @param doc
	 *            content instance contained
	 * @param lNum
	 *            line number
	 * @param posi
	 *            column number
	 * @param reporter
	 *            Reporter instance.
	 */
	protected Token(Content doc, int lNum, int posi, Reporter reporter) {
		this.content = doc;
		this.lineNumber = lNum;
		this.columnNumber = posi;
		this.reporter = reporter;
	}

	/**
	 * name of this token.
	 * 
	 * @return the name corresponded type value.
	 */
	public abstract String getName();

	/**
	 * type of then tag.
	 * 
	 * @return the type value of this token.
	 */
	public abstract int getType();

	/**
	 * get line number.
	 * 
	 * @return position value of token.
	 */
	public int getLineNumber() {
		return this.lineNumber;
	}

	/**
	 * get column number.
	 * 
	 * @return position value of token.
	 */
	public int getColumnNumber() {
		return this.columnNumber;
	}

	/**
	 * get the parent start-token.
	 * 
	 * @return parent of this token.
	 */
	public StartToken getParent() {
		return this.parent;
	}

	/**
	 * set the parent of this token.
	 * 
	 * @param par
	 *            parent instance
	 */
	void setParent(StartToken par) {
		this.parent = par;
	}

	/**
	 * get the end token exists.
	 * 
	 * @return true if this token contained contents, or false.
	 */
	public boolean getCompleteToken() {
		return this.completeToken;
	}
	
	/**
	 * Draws nothing by default; token kinds with visible output override it.
	 */
	public void render(Render render ,int pseudo) {
	}

	/**
	 * report the message.
	 * 
	 * @param sevearity
	 *            the level of report classification.
	 * @param key
	 *            report message key for resource bundle.
	 * @param params
	 *            replace string for report message.
	 * @see net.melvorix.kagetaka.rendering.Reporter
	 */
	protected void reportMessage(int sevearity, String key, String[] params) {
		// With no reporter, messages are dropped silently instead of raising an error.
		if (this.reporter == null)
			return;
		// The reported position is the line and column given at construction, and the message text
		// is looked up by key with params filled in.
		this.reporter.report(401, sevearity, 0,
				this.content, this.lineNumber, this.columnNumber,
				"Token", Resource.getMessage(key, params));
	}

}
