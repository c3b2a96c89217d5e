/*
 * Builds the tokens for frame tags: start tags become FrameStartToken and end tags FrameEndToken,
 * each given the caller's content, line, column, reporter, type code and completeness flag
 * unchanged.
 */
package net.melvorix.kagetaka.token.frame;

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
        return new FrameStartToken(content, line, column, reporter, type, complete);
    }

    /**
     * FrameStartToken also builds FrameEndToken directly when it synthesizes a closing tag, using
     * its own type plus one.
     */
    public EndToken createEndToken(Content content,
                                   int line, int column,
                                   Reporter reporter,
                                   int type, boolean complete) {
        return new FrameEndToken(content, line, column, reporter, type, complete);
    }
}
