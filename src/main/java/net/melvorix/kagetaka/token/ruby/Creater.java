/*
 * Builds the tokens for ruby tags: start tags become RubyStartToken, while end tags are plain
 * EndToken instances with no ruby-specific subclass. Both receive the caller's content, position,
 * reporter, type code and completeness flag unchanged.
 */
package net.melvorix.kagetaka.token.ruby;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenCreater;

public class Creater implements TokenCreater {
    public StartToken createStartToken(Content content,
                                       int line,
                                       int column,
                                       Reporter reporter,
                                       int type,
                                       boolean complete) {
        return new RubyStartToken(content, line, column, reporter, type, complete);
    }

    public EndToken createEndToken(Content content,
                                   int line,
                                   int column,
                                   Reporter reporter,
                                   int type,
                                   boolean complete) {
        // Any rendering at a ruby end tag therefore comes from EndToken itself, not from code in
        // this package.
        return new EndToken(content, line, column, reporter, type, complete);
    }
}
