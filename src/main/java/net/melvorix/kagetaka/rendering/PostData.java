package net.melvorix.kagetaka.rendering;

import java.io.IOException;
import java.net.URLConnection;

/**
 * リクエストと共に送信するデータ.
 */
public interface PostData {

  /**
   * データを送信する.<br>
   * Called on a connection that is not connected yet; the implementation sets the request
   * headers it needs, turns output on and writes the body.
   */
  public void send(URLConnection connection) throws IOException;
}
