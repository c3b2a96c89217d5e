package net.melvorix.kagetaka.rendering;

import java.awt.Point;
import java.io.IOException;
import java.net.URL;

import net.melvorix.kagetaka.Resource;

/**
 * ロードのリクエスト.<br>
 * Besides what to load, a request keeps what became of it: the loaded document, the scroll
 * position and the form entries when its page was left, and its place in the history
 * (RequestList). A request made for a part of a page (an image, a frame) has that page's request
 * as its parent and finds the parts already loaded in the page's document.
 */
public class Request {
  /** リクエストURL. */
  public final URL url;
  /** 送信データ. null for GET. */
  public final PostData postData;
  /** 親リクエスト. */
  public final Request parent;
  /** 参照元URL. */
  public final URL referer;
  /** ターゲット. */
  public final String target;
  /** 開き方 (0 this place, 1 new window, 2 new tab). */
  public final int openMode;

  /** キャッシュの利用 (0 reload, 1 check, 2 normal, 3 history). */
  private int useCache;
  /** 読み込みを行わないリクエストならtrue. */
  private boolean ignored;

  private Document document;
  /** This request holds one reference to document. */
  private boolean holding;
  private Point position;
  private FormData formData;

  /** 履歴リストでの前後. Set by RequestList. */
  Request previous;
  Request next;
  boolean chain;

  public Request(URL url, PostData postData, URL referer, String target,
                 int openMode, int useCache) {
    this(url, postData, null, referer, target, openMode, useCache);
  }

  protected Request(URL url, PostData postData, Request parent, URL referer,
                    String target, int openMode, int useCache) {
    this.url = url;
    this.postData = postData;
    this.parent = parent;
    this.referer = referer;
    this.target = target;
    this.openMode = openMode;
    this.useCache = useCache;
  }

  public int getUseCache() {
    return useCache;
  }

  public void setUseCache(int useCache) {
    this.useCache = useCache;
  }

  public boolean isIgnored() {
    return ignored;
  }

  protected void setIgnored(boolean ignored) {
    this.ignored = ignored;
  }

  /**
   * コンテントを取得し、ドキュメントを生成する.<br>
   * Returns false, after reporting, when the content cannot be got. The document of an earlier
   * load is let go.
   */
  boolean initialize(HawkContext context) {
    Content content = getContentFromContext(context);
    if (content == null) {
      return false;
    }
    synchronized (this) {
      cleanup();
      document = new Document(context, content);
      holding = true;
    }
    return true;
  }

  /** ロードしたドキュメント. null before the first load. */
  public Document getDocument() {
    return document;
  }

  /** コンテントがこのリクエストのドキュメントに含まれるか. */
  public boolean contains(Content content) {
    Document d = document;
    return d != null && d.contains(content);
  }

  /** ロードしたコンテントのURL. Before a load, the requested one. */
  public URL getContentURL() {
    Document d = getDocument();
    return (d != null) ? d.content.url : url;
  }

  /**
   * 同じドキュメントを表示するリクエストとする.<br>
   * Used for a jump inside the page shown by src.
   */
  public synchronized void copyFrom(Request src) {
    cleanup();
    document = src.getDocument();
    if (document != null) {
      document.increment();
      holding = true;
    }
  }

  /**
   * ドキュメントへの参照を解放する.<br>
   * The document itself is kept for its title and URL.
   */
  public synchronized void cleanup() {
    if (holding) {
      holding = false;
      document.decrement();
    }
  }

  /** 保存されたスクロール位置. null when none. */
  public Point getPosition() {
    return position;
  }

  public void setPosition(Point position) {
    this.position = position;
  }

  /** ページを離れる時のスクロール位置を保存する. */
  public void save(Point position) {
    setPosition(position);
  }

  /** 保存されたフォームの入力状態. null when none. */
  public FormData getFormData() {
    return formData;
  }

  public void setFormData(FormData formData) {
    this.formData = formData;
  }

  /** 履歴で前のリクエスト. */
  public Request getPrevious() {
    return previous;
  }

  /** 履歴で次のリクエスト. */
  public Request getNext() {
    return next;
  }

  /** 履歴リストに含まれるならtrue. */
  public boolean isChain() {
    return chain;
  }

  /** このページの一部(画像など)のリクエストを生成する. */
  public Request createRequest(URL url) {
    return new Request(url, null, this, getContentURL(), null, 0, useCache);
  }

  /**
   * コンテントを取得する.<br>
   * A part already loaded for the parent's document is taken from its cache. Otherwise it is
   * loaded only when load is true, and then added to that cache. Returns null, after reporting,
   * when it cannot be got.
   */
  public Content getContent(HawkContext context, boolean load) {
    Document d = (parent != null) ? parent.getDocument() : null;
    String key = url.toString();
    Content content = (d != null) ? d.getContentFromCache(key) : null;
    if (content != null || !load) {
      return content;
    }
    content = getContentFromContext(context);
    if (content != null && d != null) {
      d.addContentToCache(key, content);
    }
    return content;
  }

  /* An interrupt while waiting for the content stops the draw. */
  private Content getContentFromContext(HawkContext context) {
    try {
      return context.getContent(this);
    } catch (InterruptedException ex) {
      throw new StopException("wait for a content");
    } catch (IOException ex) {
      Reporter reporter = context.getReporter();
      if (reporter != null) {
        String message = ex.getMessage();
        reporter.report(301, 7, 3, null, 0, 0, "Engine",
                        Resource.getMessage("engine.status.load.error.io",
                                            new Object[] { url.toString(),
                                                new Integer((message != null) ? 1 : 0),
                                                message, ex.getClass().getName() }));
      }
      return null;
    }
  }
}
