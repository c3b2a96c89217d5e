package net.melvorix.kagetaka.protocol;

import java.net.URLConnection;

import net.melvorix.kagetaka.rendering.PostData;

/**
 * <p>キャッシュ情報を提供するためのインターフェイスです。
 * </p>
 */
public interface CacheManager {

    /**
     * キャッシュが有効かどうかを判断します。
     * @param conn URLConnection
     * @return キャッシュが有効な場合はキャッシュファイル、無効な場合は null
     */
    public CacheFile getFile(URLConnection conn);

    /**
     * キャッシュをセットアップします。
     * @param conn URLConnection
     * @param postData Post データ
     * @param cacheFile セットするキャッシュファイル
     */
    public void addEntry(URLConnection conn, PostData postData, CacheFile cacheFile);

    /**
     * キャッシュからデータを降ろします。
     * @param conn URLConnection
     * @param postData Post データ
     */
    public void removeEntry(URLConnection conn, PostData postData);
}
