package net.melvorix.kagetaka.protocol;

/**
 * <p>HTTP Proxy 設定への対応するかどうかを決めるためのインターフェイスです。
 * </p><p>
 * URLConnection を実装するこのインターフェイスを使用します。Http の Proxy
 * メカニズムを使用するものはこのインターフェイスを実装します。
 * </p>
 */
public interface ProxySupported {
    // empty
}
