package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

//==========================================================
/**
 *  StyleManagerを提供するファクトリインタフェースです。
 */
public interface StyleManagerFactory {

    //======================================================
    /**
     *  StyleManagerを生成します。
     *
     *  @param context HawkContext
     *  @param document Document
     *  @param defaultRequest デフォルトのリクエスト
     */
    StyleManager create(HawkContext context, Document document, Request defaultRequest);

    //======================================================
    /**
     *  リストの数値を表す文字列を取得します。
     *
     *  @param style リストのスタイル
     *  @param number 数値
     *  @return カウンタの文字列
     */
    String getListCounter(int style, int number);

}
// StyleManagerFactory
