/*
 * Returns a new cookie.CookieManager with its own empty domain table on every create call.
 */
package net.melvorix.kagetaka.addin.cookie;

/**
 *  CookieManagerを生成します。
 */
public class CookieManagerFactory implements net.melvorix.kagetaka.addin.CookieManagerFactory {

    public net.melvorix.kagetaka.addin.CookieManager create() {
        return new CookieManager();
    }

}
// CookieManagerFactory
