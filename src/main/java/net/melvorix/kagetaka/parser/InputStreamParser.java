package net.melvorix.kagetaka.parser;

import java.io.InputStream;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * 解析対象を {@link java.io.InputStream} から読み込み、
 * トークンオブジェクトに解析する
 * {@link net.melvorix.kagetaka.parser.Parser} が実装
 * するインタフェース。
 * 
 */
public interface InputStreamParser extends Parser {
    /**
     * 解析するストリームを登録します。
     * 
     * @param content 出力対象文書。
     * @param is 解析対象ストリーム。
     * @param reporter 情報レポータ。
     */
    void setInputStream(Content content, InputStream is, Reporter reporter);
}
