/*
 * Holds per-document state shared by rendering: the main content, a cache of contents loaded for
 * it, the id map, base URL and target, title, character scale and background. The zone, fixed at
 * construction from the content URL's protocol, decides whether createURL may return file URLs. A
 * reference count starting at 1 governs the cache: decrement() clears it, releasing its content
 * references, once the count reaches zero.
 */
package net.melvorix.kagetaka.rendering;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;

import net.melvorix.kagetaka.addin.StyleManager;

/**
 * ドキュメントに関する情報を保持するクラス.<br>
 * 描画オブジェクトから、ドキュメントに対する情報を統一的に管理する.
 */
public class Document {
  /**
   * Every document starts with this one shared instance until setCharScale replaces it.
   */
  private static final Dimension DEFAULT_CHAR_SCALE =
      new Dimension(0,0);

  /** インターネットエリア(ファイルへのアクセスが制限される). */
  public static final int ZONE_INTERNET = 0;
  /** ローカルエリア. */
  public static final int ZONE_LOCAL    = 1;

  private HawkContext context;

  /** キャッシュ */
  private ContentCache cache;

  /** Content */
  public final Content content;

  /** ドキュメントのスタイルマネージャ。 */
  private StyleManager styleManager;

  /** IDマップ. */
  public final IdMap idMap;

  /** ベースURL. */
  private URL baseUrl;
  /** ベースターゲット. */
  private String baseTarget;
  /** ドキュメントのタイトル. */
  private String title;
  /** 文字のスケール. */
  private Dimension charScale = DEFAULT_CHAR_SCALE;
  /** 背景. */
  private Background background;

  /** ドキュメントゾーン. */
  public final int zone;

  private int referenceCount = 1;

  /** コンストラクタ. */
  Document(HawkContext context, Content content) {
    this.context = context;
    cache = new ContentCache(content);
    this.content = content;
    idMap = new IdMap();
    cache.add(content.url.toString(), content);
    baseUrl = content.url;

    // 入力ファイルのプロトコルからゾーンを決定する
    if (baseUrl.getProtocol().compareTo("file") == 0) {
      zone = ZONE_LOCAL;
    } else {
      zone = ZONE_INTERNET;
    }
  }

  /** Contentがこのドキュメント内に含まれるか */
  public boolean contains(Content content) {
    return cache.contains(content);
  }

  void setStyleManager(StyleManager sm) {
    this.styleManager = sm;
  }

  /** BaseURLを取得する. */
  public URL getBaseURL() {
    return baseUrl;
  }

  /** BaseURLを設定する. */
  void setBaseURL(URL url) {
    baseUrl = url;
  }

  /** BaseTargetを取得する. */
  public String getBaseTarget() {
    return baseTarget;
  }

  /** BaseTargetを設定する. */
  void setBaseTarget(String target) {
    baseTarget = target;
  }

  /** ドキュメントのタイトルを取得する. */
  public String getTitle() {
    return title;
  }

  /**
   * ドキュメントのタイトルを設定する.
   * @param t タイトル
   */
  void setTitle(String t) {
    title = t;
  }

  /** 文字のスケールを取得する. */
  public Dimension getCharScale() {
    return charScale;
  }

  /** 文字のスケールを設定する. */
  void setCharScale(Dimension dimension) {
    charScale = dimension;
  }

  /** 背景指定色を取得する. */
  public Background getBackground() {
    return background;
  }

  /** 背景指定色を設定する. */
  void setBackground(Background bg) {
    background = bg;
  }

  /**
   * 相対URLからURLを生成する.<br>
   * ファイルプロトコルは、ドキュメントのゾーンがローカルでない場合、例外となる。
   * @param href リンク先URL
   */
  public URL createURL(String href) throws MalformedURLException,
      SecurityException {
    // href resolves against the current base URL, which setBaseURL may have changed from the
    // content URL; e.g. "img/a.png" against a base in directory /docs/ gives /docs/img/a.png. An
    // absolute file: href from an internet-zone document throws SecurityException.
    URL url = new URL(baseUrl, href);
    // ローカルゾーン以外からはファイルへのアクセスを禁止する.
    if (zone != ZONE_LOCAL
        && url.getProtocol().compareTo("file") == 0) {
      throw new SecurityException("Can not access to local file");
    }
    return url;
  }

  /**
   * 内部キャッシュからContentを取得する.<br>
   * @param urlString コンテントのURL
   */
  Content getContentFromCache(String urlString) {
    return cache.get(urlString);
  }

  /**
   * 内部キャッシュにContentを追加する.<br>
   * @param urlString コンテントのURL
   * @param content Content
   */
  void addContentToCache(String urlString, Content content) {
    cache.add(urlString, content);
  }

  /*
   * 参照カウンタを追加する。
   */
  synchronized void increment() {
    ++referenceCount;
  }

  synchronized boolean decrement() {
    // Returns true only when this call brings the count to zero or below, after clearing the
    // cache; e.g. after one increment, the first decrement returns false and the second returns
    // true.
    if (--referenceCount > 0) {
      return false;
    }
    cache.clear();
    return true;
  }
}
