/*
 * Builds the tokens for form tags: start tags become FormStartToken and end tags FormEndToken,
 * each given the caller's content, line, column, reporter, type code and completeness flag
 * unchanged.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenCreater;

public class Creater implements TokenCreater {
    public StartToken createStartToken(Content content,
                                       int line, int column,
                                       Reporter reporter,
                                       int type, boolean complete) {
        return new FormStartToken(content, line, column, reporter, type, complete);
    }

    /**
     * End tokens from here carry the form-specific rendering in FormEndToken, such as finishing a
     * select and drawing its item.
     */
    public EndToken createEndToken(Content content,
                                   int line, int column,
                                   Reporter reporter,
                                   int type, boolean complete) {
        return new FormEndToken(content, line, column, reporter, type, complete);
    }
}
