package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

//==========================================================
/**
 *  FormManagerを提供するファクトリインタフェースです。
 */
public interface FormManagerFactory {

    //======================================================
    /**
     *  FormManagerを生成します。
     *
     *  @param context HawkContext
     *  @param document Document
     *  @param defaultSubmit Submitのデフォルトリクエスト
     */
    FormManager create(HawkContext context, Document document, Request defaultSubmit);

}
// FormManagerFactory
