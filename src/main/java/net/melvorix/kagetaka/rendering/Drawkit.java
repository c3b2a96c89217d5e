/*
 * Bundles the tools used to draw one page. The context, options, toolkit, document and id map are
 * fixed at construction. It also provides helpers for making strips and offscreen images,
 * resolving URLs, looking up image content, waiting for image loads, and reporting. Two pieces of
 * state change while drawing: a flag that lets panel setup run only once, and a list of ImageItems
 * registered while drawing, which disposeImages stops. Messages are reported under a fixed
 * category only when the reporter wants that level; exceptions are always passed on to a reporter
 * when there is one.
 */
package net.melvorix.kagetaka.rendering;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.addin.java2.AWTWrapper;

/**
 * Drawing tools of one page: its context, options and id map, the strips (Canvas) and images it
 * is drawn on, the contents of its images and the form items shown over it.
 */
public class Drawkit {

  /** 報告の分類(描画). */
  private static final int CATEGORY = 301;
  /** 画像のロードを待つ時間. */
  private static final int IMAGE_WAIT = 60 * 1000;

  public final HawkContext context;
  public final Option option;
  public final Toolkit toolkit;
  public final Document document;
  /** ページのIDマップ. */
  public final IdMap idMap;
  /** ロード中の画像の数. */
  public final Counter imageCounter = new Counter(0);

  final boolean antiAliasing;
  final AWTWrapper awtWrapper;

  private Request request;
  /**
   * False until setupPanel has run once.
   */
  private boolean panelReady;
  /** 描画した画像. */
  private Vector images = new Vector();

  /**
   * @param context 描画先
   * @param request 描画するページのリクエスト(初期化済み)
   */
  public Drawkit(HawkContext context, Request request) {
    this.context = context;
    this.request = request;
    option = context.getOption();
    toolkit = context.getToolkit();
    document = request.getDocument();
    idMap = document.idMap;
    antiAliasing = option.getAntiAliasing();
    // Each value is read once here, so a change to the option later has no effect on this page.
    awtWrapper = AWTWrapper.getInstance();
  }

  /** 描画用の短冊を生成する. prevの次(左)に続く. */
  public Canvas createCanvas(Status baseStatus, Canvas prev,
                             int width, int height, int initialOffset) {
    return new Canvas(this, baseStatus, prev, width, height, initialOffset);
  }

  public Image createImage(int width, int height) {
    return context.createImage(width, height);
  }

  /** ドキュメントからの相対URLを解決する. 解決できなければnull. */
  public URL createURL(String src) {
    // A missing attribute gives null before the document is asked to resolve it.
    if (src == null) {
      return null;
    }
    try {
      return document.createURL(src);
    } catch (MalformedURLException e) {
      // Both a malformed URL and a refused one give null, so callers only need to check for null.
      return null;
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * 画像のコンテントを取得する. ページのキャッシュにあればそれを、なければloadのときだけ読み込む.
   */
  public Content getImageContent(URL url, String src, boolean load) {
    // A null url gives null without making a request; load decides whether getContent may fetch
    // the image.
    return (url != null) ? request.createRequest(url).getContent(context, load) : null;
  }

  /**
   * 画像のロードを待つ. 割り込まれたらmessageのStopExceptionとなる.
   */
  public void loadImage(Image image, String message) {
    MediaTracker mt = context.getMediaTracker();
    mt.addImage(image, 0);
    try {
      // Waits at most IMAGE_WAIT ms (60 s); on timeout the call returns normally and the image may
      // still be incomplete.
      mt.waitForID(0, IMAGE_WAIT);
    } catch (InterruptedException e) {
      throw new StopException(message);
    } finally {
      // Removed in finally so the context's shared tracker does not keep this image under ID 0,
      // where a later wait for another image would also wait on it.
      mt.removeImage(image, 0);
    }
  }

  /**
   * パネルを準備する. 最初の短冊を渡す前に一度だけ行う.
   */
  public void setupPanel() {
    if (panelReady) {
      return;
    }
    // Set before the context call, so a failure in setupPanel is not retried.
    panelReady = true;
    context.setupPanel(document);
  }

  /** 画像を登録する. disposeImagesで破棄する. */
  public void addImage(ImageItem image) {
    images.addElement(image);
  }

  /** 画像のロードと描画を止める. */
  public void disposeImages() {
    // Images stay in the list after they are disposed, so a second call disposes them again.
    for (int i = images.size() - 1; i >= 0; i--) {
      ((ImageItem) images.elementAt(i)).dispose();
    }
  }

  /**
   * メッセージを報告する.
   * @param level Reporterのレベル
   * @param key メッセージのキー
   * @param args メッセージの引数
   */
  public void reportMessage(int level, String key, Object[] args) {
    Reporter reporter = context.getReporter();
    // The level is checked first, so the message is only formatted when it will be reported.
    if (reporter != null && reporter.isReported(CATEGORY, level)) {
      reporter.report(CATEGORY, level, 0, document.content, 0, 0, "Render",
                      Resource.getMessage(key, args));
    }
  }

  /** 例外を報告する. */
  public void reportMessage(Throwable e) {
    Reporter reporter = context.getReporter();
    // Unlike the message overload, exceptions are not filtered by level, and they are reported
    // with the page request.
    if (reporter != null) {
      reporter.report(e, request);
    }
  }
}
