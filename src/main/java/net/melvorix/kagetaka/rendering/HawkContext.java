package net.melvorix.kagetaka.rendering;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;

import net.melvorix.kagetaka.awt.ImageCreator;

/**
 * エンジンが描画する場所(ビューアのパネル)とその周りの機能.<br>
 * The engine gets content, options and its reporter here, and hands over the drawn strips, the
 * form components and the links it follows.
 */
public interface HawkContext extends ImageCreator {

  /** 報告先. */
  public Reporter getReporter();

  /** 描画オプション. */
  public Option getOption();

  /** リンク先を開く. The request's target and open mode say where. */
  public void openHawk(Request request);

  /**
   * リクエストのコンテントを取得する.<br>
   * Returns null when there is nothing to show.
   */
  public Content getContent(Request request)
      throws IOException, InterruptedException;

  /** 描画できないコンテントをダウンロードする. */
  public void download(Content content);

  public MediaTracker getMediaTracker();

  /**
   * 描画済みの帯(strip)を画面に渡す.<br>
   * Index -1 adds a strip and any other index replaces that one; the strip's index is returned.
   * tag is the resize tag of the layout that drew it.
   */
  public int setImage(int index, int reason, int tag,
                      Image image, int width, int height, ItemMap itemMap);

  /** フォーム部品を画面に置く. */
  public void addFormItem(FormItem item);

  /** 新しいドキュメントの表示を準備する. */
  public void setupPanel(Document document);

  /** フレームセットの表示を準備する. */
  public void setupPanel(Document document, FrameItem rootItem);

  /** ドキュメントの描画の完了を伝える. */
  public void commitPanel(Document document, int tag);

  /** 画面の一部を描き直す. x is measured from the right edge of the page. */
  public void repaint(int x, int y, int width, int height);

  /** ステータスを表示する. */
  public void setStatus(String status);

  /** 一時的なステータスを表示する. null goes back to the last status. */
  public void setTemporaryStatus(String status);

  /**
   * 表示領域の大きさ.<br>
   * def asks for the panel's default size instead of the current one.
   */
  public Dimension getViewportSize(boolean def);

  /** 訪れたことのあるURLならtrue. */
  public boolean haveEverVisited(URL url);

  /** クッキーを設定する. value is a Set-Cookie header value given by the document. */
  public void setCookie(String value, URL url);
}
