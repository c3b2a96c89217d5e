/*
 * Factory used through TokenCreater for style tags: each call builds a new StyleStartToken for a
 * start tag and a plain EndToken for an end tag, passing position, reporter, type and completeness
 * through unchanged.
 */
package net.melvorix.kagetaka.token.style;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenCreater;

public class Creater implements TokenCreater {

	public StartToken createStartToken(Content content, int line, int column, Reporter reporter, int type, boolean complete){
		return new StyleStartToken(content, line, column, reporter, type, complete);
	}

	public EndToken createEndToken(Content content, int line, int column, Reporter reporter, int type, boolean complete){
		return new EndToken(content, line, column, reporter, type, complete);
	}

}
