package net.melvorix.kagetaka.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>URLConnection を拡張のためのインターフェイスです。
 * </p>
 */
public interface SuperHandler {
    /**
     * URLConnection を生成するメソッドです。
     */
    public URLConnection openConnection(URL url) throws IOException;
}
