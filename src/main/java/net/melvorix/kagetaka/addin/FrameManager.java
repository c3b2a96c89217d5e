/*
 * Abstract receiver for frameset and frame tags during rendering; its concrete class comes from a
 * factory loaded once from the resource key framemanager.factory. createInstance hands the
 * context, document and default request to that factory. Subclasses are then told about each
 * frameset start and end and each frame tag, and get a final commit. When no factory could be
 * loaded, createInstance reports a not-supported warning through the context's reporter and
 * returns null instead of a manager.
 */
package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.StartToken;

//==========================================================
/**
 *  Webページのレイアウトとフレーム機能を管理します。
 */
public abstract class FrameManager {

    //======================================================
    /**
     *  FrameManagerFactory。
     */
    private static FrameManagerFactory frameManagerFactory;

    //======================================================
    /**
     *  FrameManagerFactoryを設定します。
     */
    static {
        // Errors in lookup, loading, casting or instantiation are all caught, so frame support
        // simply stays off.
        try {
            frameManagerFactory = (FrameManagerFactory)Class.forName(
                    Resource.getMessage("framemanager.factory", null)).newInstance();
        } catch (Throwable t) {
        }
    }

    //======================================================
    /**
     *  コンストラクタ。
     */
    protected FrameManager() {
    }

    //======================================================
    /**
     *  FrameManagerのインスタンスを生成します。
     *
     *  @param context HawkContext
     *  @param document Document
     *  @param defaultRequest デフォルトのリクエスト
     *  @return FrameManager
     */
    public static FrameManager createInstance(HawkContext context, Document document, Request defaultRequest) {
        // Without a factory, document and context must still be non-null, because the warning
        // reads document.content and the context's reporter.
        if (frameManagerFactory != null)
            return frameManagerFactory.create(context, document, defaultRequest);
        reportMessage(document.content, context.getReporter());
        return null;
    }

    //======================================================
    /**
     *  フレーム非対応のメッセージを報告します。
     *
     *  @param content Content
     *  @param reporter Reporter。null でもよい
     */
    private static void reportMessage(Content content, Reporter reporter) {
        // A null reporter silences the warning; the numeric arguments and the Frame label pass to
        // the reporter unchanged.
        if (reporter != null)
            reporter.report(401, 7, 0, content, 0, 0, "Frame",
                    Resource.getMessage("framemanager.warning.notsupport", null));
    }

    //======================================================
    /**
     *  framesetの開始を通知します。
     *
     *  @param t frameset開始タグ
     */
    public abstract void beginFrameset(StartToken t);

    //======================================================
    /**
     *  framesetの終了を通知します。
     */
    public abstract void endFrameset();

    //======================================================
    /**
     *  ひとつのフレームの情報を登録します。
     *
     *  @param t frameタグ
     */
    public abstract void addFrame(StartToken t);

    //======================================================
    /**
     *  すべてのフレームの登録が終了したことを通知します。
     */
    public abstract void commit();

}
// FrameManager
