/*
 * Base for parsers that sit behind another Parser: setParser stores the document, reporter and
 * upstream parser in protected fields, and each default method forwards to the upstream parser, so
 * a subclass overrides only what it changes.
 */
package net.melvorix.kagetaka.parser;

import java.io.IOException;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Token;

/**
 * フィルタとして前段のパーサのトークンに前処理的な処理を行う
 * {@link net.melvorix.kagetaka.parser.Parser} が実装する抽象クラス。
 * 
 */
public abstract class FilterParser implements Parser {
    /** このフィルタが処理する文書。 */
    protected Content content;
    /** 前処理用のパーサ。 */
    protected Parser parser;
    /** 報告用。 */
    protected Reporter reporter;

    /**
     * 前処理用パーサ設定。
     * このフィルタが処理する文書セット、使用前処理パーサ、
     * レポータを登録します。
     * 
     * @param content 処理対象文書。
     * @param reporter 情報レポータ。
     * @param parser 前処理用パーサ。
     */
    public void setParser(
            Content content,
            Reporter reporter,
            Parser parser) {
        // Must run before the forwarding methods are used; until then parser is null and they
        // throw NullPointerException, which ParserManager.addParser catches when probing a fresh
        // filter.
        this.content = content;
        this.parser = parser;
        this.reporter = reporter;
    }

    public String getParserName() { return parser.getParserName(); }
    public String getParserDescription() { return parser.getParserDescription(); }
    public Token next() throws ParseException, IOException {
        return parser.next();
    }
    public String getEncoding() { return parser.getEncoding(); }
    public void close() { parser.close(); }
}
