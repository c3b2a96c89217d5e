package net.melvorix.kagetaka.protocol;

import net.melvorix.kagetaka.rendering.PostData;

/**
 * <p>キャッシュへの対応するかどうかを決めるためのインターフェイスです。
 * </p><p>
 * URLConnection を実装するこのインターフェイスを使用します。
 * キャッシュメカニズムを使用するものはこのインターフェイスを実装します。
 * </p>
 */
public interface CacheSupported {

    /**
     * キャッシュの利用を開始し、CacheManager を設定します。
     */
    public void setupCache(CacheManager cacheManager, PostData postData);

    /**
     * キャッシュの利用を終了します。
     * CacheManager セットアップに失敗したなど、キャッシュの利用を破棄する場合も
     * このメソッドを必ず呼び出してください。
     */
    public void removeCache();

    /**
     * キャッシュファイルのパスを取得します。
     */
    public String getCachePath();
}
