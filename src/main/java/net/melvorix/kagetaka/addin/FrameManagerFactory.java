package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

//==========================================================
/**
 *  FrameManagerを提供するファクトリインタフェースです。
 */
public interface FrameManagerFactory {

    //======================================================
    /**
     *  FrameManagerを生成します。
     *
     *  @param context HawkContext
     *  @param document Document
     *  @param defaultRequest デフォルトのリクエスト
     */
    FrameManager create(HawkContext context, Document document, Request defaultRequest);

}
// FrameManagerFactory
