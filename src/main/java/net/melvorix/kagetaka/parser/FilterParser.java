package net.melvorix.kagetaka.build;

import java.io.IOException;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.token.Token;

/**
 * フィルタとして前段のパーサのトークンに前処理的な処理を行う
 * {@link net.melvorix.kagetaka.build.Parser} が実装する抽象クラス。
 * 
 */
public abstract class FilterParser implements Parser {
    /** このフィルタが処理する文書。 */
    protected Document document;
    /** 前処理用のパーサ。 */
    protected Parser parser;
    /** 報告用。 */
    protected Reporter reporter;

    /**
     * 前処理用パーサ設定。
     * このフィルタが処理する文書セット、使用前処理パーサ、
     * レポータを登録します。
     * 
     * @param doc 処理対象文書セット。
     * @param parser 前処理用パーサ。
     * @param reporter 情報レポータ。
     */
    public void setParser(
            Document doc,
            Parser parser,
            Reporter reporter) {
        // This must be called before any other method, because every default method dereferences
        // parser.
        this.document = doc;
        this.parser = parser;
        this.reporter = reporter;
    }

    /**
     * By default everything is delegated upstream, so a subclass overrides only what it changes.
     */
    public String getParserName() { return parser.getParserName(); }
    public String getParserDescription() { return parser.getParserDescription(); }
    public Token next() throws ParseException, IOException {
        return parser.next();
    }
    public String getEncoding() { return parser.getEncoding(); }
    public void close() { parser.close(); }
}
