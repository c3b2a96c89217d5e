package net.melvorix.kagetaka.addin;

/**
 *  CookieManagerを生成するファクトリです。
 */
public interface CookieManagerFactory {

    //={ public APIs }=========================================
    /**
     *  CookieManagerを生成します。
     *
     *  @return CookieManager
     */
    CookieManager create();

}
// CookieManagerFactory
