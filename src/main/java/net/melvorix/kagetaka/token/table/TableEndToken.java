package net.melvorix.kagetaka.token.table;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;

/**
 * End token of the table family. Table blocks are closed by the render from the status that
 * TableStartToken set, so it draws nothing of its own.
 */
public class TableEndToken extends EndToken {

	public TableEndToken(Content content, int line, int column, Reporter reporter, int type, boolean complete) {
		super(content, line, column, reporter, type, complete);
	}

}
