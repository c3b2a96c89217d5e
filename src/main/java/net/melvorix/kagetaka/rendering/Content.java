package net.melvorix.kagetaka.rendering;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;

import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.util.ContentType;

/**
 * ロードしたコンテント(文書、画像など).<br>
 * Wraps an opened connection: its body can be read once, either as a stream or as an object made
 * by the content handler. The documents that use a content count their references to it, and the
 * content frees its object when the last one lets go.
 */
public class Content {
  /** コンテントのURL (リダイレクト後). */
  public final URL url;
  /** 長さ. -1 when unknown. */
  public final long contentLength;

  protected URLConnection connection;
  protected ContentType contentType;
  /** コンテントハンドラが生成したオブジェクト. */
  protected Object object;
  /** 有効期限 (ms). 0 when not given. */
  protected long expiration;
  /** 最終更新日時 (ms). 0 when not given. */
  protected long lastModified;
  protected String eTag;

  private String encoding;
  /** Set once the body has been taken as a stream or an object. */
  private boolean used;
  /** Starts at 1 for the creator. */
  private int referenceCount = 1;

  /**
   * コンストラクタ.<br>
   * Reads the headers of the connection, which connects it if needed.
   */
  public Content(URLConnection con) {
    connection = con;
    // Read after connecting, so that it is the URL a redirect ended at.
    String type = con.getContentType();
    url = con.getURL();
    try {
      contentType = ContentType.valueOf(type, url);
    } catch (ParseException ex) {
      contentType = ContentType.CT_CONTENT_UNKNOWN;
    }
    encoding = Charset.toEncoding(contentType.getParameter("charset"));
    contentLength = con.getContentLength();
    expiration = con.getExpiration();
    lastModified = con.getLastModified();
    eTag = con.getHeaderField("ETag");
  }

  /** コンテントタイプを取得する. Never null. */
  public ContentType getContentType() {
    return contentType;
  }

  /** 文字エンコーディング(Java名)を取得する. null when unknown. */
  public String getEncoding() {
    return encoding;
  }

  /** 文字エンコーディングを設定する. The parser sets the one it has found in the document. */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * 入力ストリームを取得する.<br>
   * The reporter is for subclasses that report progress.
   */
  public synchronized InputStream getInputStream(Reporter r) throws IOException {
    used = true;
    return connection.getInputStream();
  }

  /**
   * コンテントハンドラでオブジェクトを生成する.<br>
   * type is a mask of the wanted kinds: 1 text, 2 image, 4 audio. An image producer becomes an
   * Image. With mask 2 only an Image is returned, null for anything else.
   */
  public synchronized Object getObject(int type) throws IOException {
    if (object == null) {
      used = true;
      object = connection.getContent();
      if (object instanceof ImageProducer) {
        object = Toolkit.getDefaultToolkit().createImage((ImageProducer)object);
      }
    }
    if (type == 2 && !(object instanceof Image)) {
      return null;
    }
    return object;
  }

  /**
   * 再利用できるか.<br>
   * True while the content is referenced and its body is still unread or has become an object.
   */
  synchronized boolean canReUse() {
    return referenceCount > 0 && (object != null || !used);
  }

  synchronized void increment() {
    ++referenceCount;
  }

  /** 参照を減らす. The last one flushes an image made from the content. */
  synchronized void decrement() {
    if (--referenceCount == 0 && object instanceof Image) {
      ((Image)object).flush();
    }
  }

  synchronized int getReferenceCount() {
    return referenceCount;
  }
}
