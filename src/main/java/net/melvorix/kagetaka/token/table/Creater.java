/*
 * Factory used through TokenCreater for table tags: each call builds a new TableStartToken or
 * TableEndToken with the given position, reporter, type and completeness flag, so both ends of
 * these tags get the table token classes.
 */
package net.melvorix.kagetaka.token.table;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenCreater;

public class Creater implements TokenCreater {

	public StartToken createStartToken(Content content, int line, int column, Reporter reporter, int type, boolean complete){
		return new TableStartToken(content, line, column, reporter, type, complete);
	}

	public EndToken createEndToken(Content content, int line, int column, Reporter reporter, int type, boolean complete){
		return new TableEndToken(content, line, column, reporter, type, complete);
	}

}
