package net.melvorix.kagetaka.build;

import java.io.InputStream;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.rendering.Document;

/**
 * 解析対象を {@link java.io.InputStream} から読み込み、
 * トークンオブジェクトに解析する
 * {@link net.melvorix.kagetaka.build.Parser} が実装
 * するインタフェース。
 * 
 */
public interface InputStreamParser extends Parser {
    /**
     * 解析するストリームを登録します。
     * 
     * @param doc 出力対象文書セット。
     * @param is 解析対象ストリーム。
     * @param reporter 情報レポータ。
     */
    void setInputStream(Document doc, InputStream is, Reporter reporter);
}
