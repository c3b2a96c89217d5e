package net.melvorix.kagetaka.protocol;

import net.melvorix.kagetaka.io.SharedFile;

/**
 * <p>キャッシュファイルを取り扱うクラスです。
 * </p><p>
 * キャッシュファイルの場所(ファイル名)を保持しています。
 * </p>
 */
public class CacheFile extends SharedFile  {

    /**
     * キャッシュファイルオブジェクトを生成します。
     * @param cacheDir キャッシュを格納するディレクトリ名
     * @param cacheFile キャッシュファイル名
     */
    public CacheFile(String cacheDir, String cacheFile) {
        // Adds no state of its own; both names go straight to SharedFile.
        super(cacheDir, cacheFile);
    }
}
