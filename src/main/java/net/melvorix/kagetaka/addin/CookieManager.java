/*
 * Defines the cookie contract that connections use, and picks its implementation once, when the
 * class loads. The static block reads the class name stored under the resource key
 * cookiemanager.factory and instantiates it as a CookieManagerFactory. createInstance then asks
 * that factory for each new manager. Callers use send before a request to add the Cookie header,
 * and receive after the response to store Set-Cookie values.
 */
package net.melvorix.kagetaka.addin;

import java.net.URL;
import java.net.URLConnection;

import net.melvorix.kagetaka.Resource;

//==========================================================
/**
 *  クッキーを管理する抽象クラスです。
 */
public abstract class CookieManager {

    //======================================================
    /**
     *  CookieManagerFactory。
     */
    private static CookieManagerFactory cookieManagerFactory;

    //======================================================
    /**
     *  CookieManagerFactoryを設定します。
     */
    static {
        // Any failure here is swallowed and leaves the factory null: a missing entry, an unknown
        // class, a wrong type or no public no-argument constructor.
        try {
            cookieManagerFactory = (CookieManagerFactory)Class.forName(
                    Resource.getMessage("cookiemanager.factory", null)).newInstance();
        } catch (Throwable t) {
        }
    }

    //======================================================
    /**
     *  コンストラクタ。
     */
    protected CookieManager() {
    }

    //======================================================
    /**
     *  CookieManagerのインスタンスを生成します。
     *
     *  @return CookieManager
     */
    public static CookieManager createInstance() {
        // Returns null whenever the factory could not be loaded, so callers must handle having no
        // cookie manager.
        return (cookieManagerFactory != null) ? cookieManagerFactory.create() : null;
    }

    //======================================================
    /**
     *  指定URLに送信するCookieヘッダの内容を取得します。
     *
     *  @param url 接続先のURL
     *  @return Cookieヘッダの内容。Cookieヘッダがない場合は null
     */
    public abstract String getCookie(URL url);

    //======================================================
    /**
     *  Set-Cookieヘッダの内容を直接設定します。
     *
     *  @param value Set-Cookieヘッダの値
     *  @param url Set-CookieヘッダがあったURL
     */
    public abstract void setCookie(String value, URL url);

    //======================================================
    /**
     *  リクエスト時のCookieヘッダを送信します。
     *
     *  @param con 接続先のエンドポイント
     */
    public abstract void send(URLConnection con);

    //======================================================
    /**
     *  レスポンス時のSet-Cookieヘッダを受信します。
     *
     *  @param con 接続先のエンドポイント
     */
    public abstract void receive(URLConnection con);

}
// CookieManager
