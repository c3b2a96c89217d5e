/*
 * Runs one background thread per instance that takes load requests, opens each content, picks a
 * mode from its media type, and draws text, HTML or a single image through a Render, or passes
 * binary content to the context's download. load() stores the newest request under the object lock
 * and either wakes the waiting thread or interrupts the running draw. run() takes the request
 * under the same lock, so an unread older request is replaced. Listener events are forwarded only
 * while active is true, and dispose() ends the loop at its next check.
 */
package net.melvorix.kagetaka.rendering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.parser.Parser;
import net.melvorix.kagetaka.parser.ParserManager;
import net.melvorix.kagetaka.parser.TokenCoordinator;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TextToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenManager;
import net.melvorix.kagetaka.token.TokenTypes;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.util.ContentType;
import net.melvorix.kagetaka.util.Environment;
import net.melvorix.kagetaka.util.StringUtils;

/**
 * ロードから描画までをスレッド制御するエンジンクラス.
 */
class Conductor extends Thread implements EngineListener {
  /**
   * Shared across all instances; the constructor reads and then increments it, so engines are
   * named HawkEngine-0, HawkEngine-1 and so on.
   */
  private static int threadNumber = 0;

  // リンクのタイプ
  private static final int LT_TEXT   = 0;
  private static final int LT_HTML   = 1;
  private static final int LT_IMAGE  = 2;
  private static final int LT_BINARY = 3;

  private HawkContext context;
  private Reporter reporter;
  private Option option;

  /**
   * Base thread name; each draw renames the thread from this base plus the current URL, so
   * suffixes never pile up.
   */
  private String  name;


  /** スレッドの起動/停止状態 */
  private boolean active = true;
  /** 描画オブジェクト */
  private Render render;
  /** 描画リクエスト */
  private Request loadRequest;
  /** 待機状態の場合はtrue */
  private boolean isWaiting;
  /** 描画中の場合はtrue */
  private boolean isDrawing;
  /** 現在描画中のURL */
  private URL url;
  /** 現在描画中のURL(文字列) */
  private String urlString;
  /** エンジンイベントリスナー */
  private EngineListener listener;

  /**
   * コンストラクタ.
   * @param context HawkContext
   */
  Conductor(HawkContext context) {
    this.context = context;
    reporter = context.getReporter();
    option = context.getOption();

    name = "HawkEngine-" + (threadNumber++);
    setName(name);
    start();
  }

  /**
   * リスナーを設定する.
   */
  void setEngineListener(EngineListener l) {
    listener = l;
  }

  /**
   * ロードを開始する
   */
  void load(Request req) {
    // If the thread has not reached wait() yet and is not drawing, neither branch fires; run()
    // checks loadRequest under this same lock before waiting, so the request is still seen.
    synchronized (this) {
      loadRequest = req;
      // すでに待機していたらスレッドを起こす
      if (isWaiting) {
        notify();
      } else if (isDrawing) {
        // Interrupting a draw makes it stop through StopException or the Thread.interrupted()
        // check in doHtml; run() then loops back and finds the new request waiting.
        interrupt();
      }
    }
  }

  /**
   * ロードを中止する.
   */
  void abort() {
    synchronized (this) {
      // Only a running draw is interrupted; a request already stored by load() stays in place and
      // will still be drawn.
      if (isDrawing) {
        interrupt();
      }
    }
  }

  /** 再描画を行う */
  void redraw(int width) {
    // The drawing thread replaces render and sets it to null, so it is read once into a local to
    // avoid a null between the check and the call.
    Render r = this.render;
    if (r != null) {
      r.redraw(width);
    }
  }

  /**
   * このオブジェクトを破棄する.
   */
  void dispose() {
    // active is cleared before the interrupt, so the thread sees false when it rechecks, whether
    // it was in wait() or inside a draw.
    active = false;
    interrupt();
  }

  /**
   * リクエストを待ち、順次描画を行う.
   */
  public void run() {
    while (true) {
      Request req;
      synchronized (this) {
        // Cleared under the lock before waiting, so a load() arriving now notifies instead of
        // interrupting.
        isDrawing = false;
        while (loadRequest == null) {
          // loadRequestがかわるのを待つ
          // 処理が終了し終了状態かのチェック
          if (!active)
            return;
          try {
            // An interrupt from dispose() lands in the catch, and the loop then rechecks active
            // and loadRequest.
            isWaiting = true;
            wait();
          } catch (InterruptedException ie) {
            // ignore
          }
        }

        // 待機中にdisposeされたとき
        if (!active)
          return;

        // Clearing the request under the lock means a load() during the draw is recorded as a
        // fresh request rather than lost.
        req = loadRequest;
        loadRequest = null;
        isWaiting = false;
        isDrawing = true;
      }

      // RuntimeExceptions that escape draw, such as those from the connect phase, are reported
      // here so the thread keeps serving requests.
      try {
        // 描画
        draw(req);
      } catch (RuntimeException ex) {
        // リスナーで抑えられないエラー(RuntimeException)
        try {
          String message = ex.getMessage();
          report(801, 7,
                 3, null, "engine.error.stop",
                 new Object[] { new Integer((message != null) ? 1 : 0),
                                message, ex.getClass().getName() });
          report(801, ex, req);
        } catch (RuntimeException ex2) {
          // ここで例外が出た場合は、スタックトレースを出力するだけ。
          ex2.printStackTrace(Debug.err);
        }
      }

      // 割り込み状態をクリアする
      Thread.interrupted();
    }
  }

  /**
   * 描画処理.<br>
   * 途中で割り込まれるとStopExceptionが送出される.
   * @param req リクエスト
   */
  private void draw(Request req) {
    // リンクのタイプ.
    int loadType = LT_HTML;
    // Rendererとダウンロードは正常終了したか.
    boolean noerror = false;
    boolean skipped = false;
    Content content = null;
    // Cleared first so redraw() on another thread cannot reach the previous draw's Render, which
    // the outer finally already disposed.
    render = null;

    url = req.url;
    // 現在処理しているURLの文字列表現.
    // 複数回参照するのでここでキャッシュを作成する.
    urlString = url.toString();
    setName(name + "-(" + urlString + ")");

    try {
      try {
        report(801, 3,
               3, null, "engine.status.connect.open",
               new String[] {urlString});
        // Ignored requests skip connecting, initialization and type detection but still count as
        // success; the render phase also skips them, so render stays null and the outer finally
        // does nothing.
        if (!req.isIgnored()) {
          // ロード開始を通知する
          connecting(req);
          // A false return exits through both finally blocks with noerror still false, so the
          // listener gets connected(false) and renderingSkipped.
          if (!req.initialize(context)) {
            return;
          }

          content = req.getDocument().content;
          url = content.url;
          urlString = url.toString();
          ContentType ct = content.getContentType();
          String  media = ct.getType();
          String  subtype = ct.getSubType();
          if (media.compareTo("text") == 0) {
            if (subtype != null && subtype.compareTo("html") == 0) {
              loadType = LT_HTML;
            } else {
              loadType = LT_TEXT;
            }
          } else if (media.compareTo("image") == 0) {
            loadType = LT_IMAGE;
          } else {
            loadType = LT_BINARY;
          }

          report(801, 3,
                 3, content, "engine.status.connect.opened",
                 new String[] {urlString});
        }
        noerror = true;
      } catch (StopException ex) {
        // ignore.
      } finally {
        // ダウンロードスレッドが途中で中断され、接続完了通知が送信されない
        // 場合を回避する
        connected(req, noerror);

        // Rendererは動いていないのでDrawingCompleteを送信しない.
        if (!noerror || isInterrupted()) {
          // 割り込まれたらダウンロードが終了していないのにここにくる
          renderingSkipped(req);
          // Every path with an error or interrupt returns right after this finally. Any exception
          // still in flight from the connect phase propagates to run().
          // noerror is set only for the interrupt case, and the outer finally reads it.
          if (isInterrupted()) {
            noerror = true; // finallyは動く
          }
          skipped = true;
        }
      }
      if (skipped) {
        return;
      }

      // Binary content is never rendered: renderingSkipped is sent whether the download returns or
      // throws, and with no Render the outer finally has nothing to wait for or dispose.
      if (loadType == LT_BINARY) {
        try {
          noerror = false;
          report(301, 3,
                 3, content, "engine.status.connect.download",
                 new String[] {urlString});
          doBinary(req, content);
          noerror = true;
        } finally {
          renderingSkipped(req);
        }
        return;
      }

      try {
        // Reset so that any exception below makes renderingStopped report failure.
        noerror = false;

        report(301, 3,
               3, content, "engine.status.load.start",
               new String[] {urlString});

        // 描画状態を通知する.
        renderingStarted(req);

        if (!req.isIgnored()) {

          // Renderオブジェクトの生成.
          render = new Render(context, req, 128);

          // 本処理.
          switch (loadType) {
            case LT_TEXT:
              doText(req, content);
              break;
            case LT_HTML:
              doHtml(req, content);
              break;
            case LT_IMAGE:
              doImage(req, content);
              break;
          }

          report(301, 3,
                 3, content, "engine.status.load.complete",
                 null);
          // 途中で停止が通知された場合noerror = false
          noerror = true;
        } else {
          noerror = true;
        }
      } catch (StopException ex) {
        report(301, 3,
               3, content, "engine.warning.stop", null);
        // 停止が通知された場合は画像のロードも停止する
        if (render != null) {
          render.stopImageLoad();
        }
      } catch (SocketException ex) {
        String message = ex.getMessage();
        report(301, 7,
               3, content, "engine.status.load.error.socket",
               new Object[] { urlString, new Integer((message != null) ? 1 : 0),
                              message, ex.getClass().getName() });
      } catch (IOException ex) {
        String message = ex.getMessage();
        report(301, 7,
               3, content, "engine.status.load.error.io",
               new Object[] { urlString, new Integer((message != null) ? 1 : 0),
                              message, ex.getClass().getName() });
      } catch (OutOfMemoryError ex) {
        // OutOfMemoryError is reported but not rethrown, so the thread keeps running.
        report(301, 7,
               3, content, "engine.status.load.error.oom",
               new String[] { urlString });
      } catch (RuntimeException ex) {
        // リスナーで処理しきれないエラー(RuntimeException)
        String message = ex.getMessage();
        report(301, 7,
               3, content, "engine.status.load.error",
               new Object[] { urlString, new Integer((message != null) ? 1 : 0),
                              message, ex.getClass().getName() });
        report(301, ex, req);
      } finally {
        // Sent on every exit from the render phase, with success only when noerror was reached.
        renderingStopped(req, noerror);
      }
    } finally {
      // 再描画を待ち、refresh指定があれば更新を通知する
      URL refreshUrl = null;
      // The wait for redraw and any refresh happen only after successful HTML, text or image
      // loads, while the engine is active, no new load waits (the token loop clears the
      // interrupt that load() sent) and not running as an applet.
      if (noerror
          && (loadType == LT_HTML || loadType == LT_TEXT || loadType == LT_IMAGE)
          && active && loadRequest == null && render != null && !Environment.isApplet) {
        try {
          // Returns the URL to refresh to, or null; a StopException during the wait is swallowed
          // so disposal still happens.
          refreshUrl = render.waitForRedraw();
        } catch (StopException ex) {
        }
      }
      if (render != null) {
        render.dispose();
      }
      if (refreshUrl != null) {
        // content is non-null here because refreshUrl is only set when a Render exists, which
        // needs a non-ignored, initialized request.
        refresh(req, new Request(refreshUrl, null, content.url, null, 0, 2));
      }
    }
  }

  /* Tokenを生成する */
  private Token createToken(int id, boolean start, Content content) {
    // Builds a synthetic start or end token of the given id for pages with no parsed markup,
    // namely plain text and images.
    if (start) {
      return TokenManager.createStartToken(content, 0, 0, reporter, id, true);
    } else {
      return TokenManager.createEndToken(content, 0, 0, reporter, id, true);
    }
  }

  /**
   * reporterを使ってログを出力する.
   * @param category エラーカテゴリ
   * @param level エラーのレベル
   * @param function エラーの発生箇所の機能
   * @param target エラーが発生した対象
   * @param key メッセージのキー
   */
  private void report(int category, int level, int function,
                      Content target, String key, Object[]  arg) {
    // With no reporter nothing is logged; a RuntimeException from message lookup or reporting goes
    // to Debug.err instead of propagating, so logging cannot abort a draw.
    if (reporter != null) {
      try {
        reporter.report(category, level, function, target, 0, 0, "Engine",
                        Resource.getMessage(key, arg));
      } catch (RuntimeException ex) {
        ex.printStackTrace(Debug.err);
      }
    }
  }

  /**
   * throwableをreporterを使ってログ出力する.
   * @param category category
   * @param throwable 出力する例外
   * @param req リクエスト
   */
  private void report(int category, Throwable throwable,  Request req) {
    if (reporter != null  && reporter.isReported(category, 10)) {
      try {
        reporter.report(throwable, req);
      } catch (RuntimeException ex) {
        ex.printStackTrace(Debug.err);
      }
    }
  }

  /**
   * 接続の開始を通知する.
   */
  public void connecting(Request req) {
    // Every forwarding method checks active, so no events reach the listener after dispose(), even
    // from a draw still unwinding.
    if (active && listener != null) {
      listener.connecting(req);
    }
  }

  /**
   * 接続の完了を通知する.
   * @param req リクエスト
   * @param success 正常終了ならtrue
   */
  public void connected(Request req, boolean success) {
    if (active && listener != null) {
      listener.connected(req, success);
    }
  }

  /**
   * 描画がスキップされたことを通知する.
   */
  public void renderingSkipped(Request req) {
    if (active && listener != null) {
      listener.renderingSkipped(req);
    }
  }

  /**
   * 描画の開始を通知する.
   */
  public void renderingStarted(Request req) {
    if (active && listener != null) {
      listener.renderingStarted(req);
    }
  }

  /**
   * 描画の完了を通知する.
   */
  public void renderingStopped(Request req, boolean success) {
    if (active && listener != null) {
      listener.renderingStopped(req, success);
    }
  }

  /**
   * refresh META指定による、更新通知を行う.
   */
  public void refresh(Request req, Request newReq) {
    if (active && listener != null) {
      listener.refresh(req, newReq);
    }
  }

  /**
   * テキストのロードおよび描画処理を行う.
   */
  private void doText(Request req, Content content) throws IOException {
    InputStream inputStream = null;
    try {
      inputStream = content.getInputStream(reporter);
      BufferedReader input = null;
      String enc = content.getEncoding();
      // An unsupported encoding name is swallowed and, like a missing one, falls back to the
      // platform default charset below.
      if (enc != null) {
        try {
          input = new BufferedReader(new InputStreamReader(inputStream, enc));
        } catch (UnsupportedEncodingException ex) {
        }
      }
      if (input == null) {
        input = new BufferedReader(new InputStreamReader(inputStream));
      }

      Status status = render.getStatus();
      status.setMargin(15, new Value(5L, 3));
      status.lineHeight = new Value(Constant.LINE_HEIGHT, 1);
      status.whiteSpace = 51;
      status.reference = false;
      status.setFontFamily(new Value[] {new Value(75)});

      render.setTitle(StringUtils.getFile(content.url));
      render.startBody(createToken(3001, true, content));
      try {
        int            linecount;
        String line;

        // 100行ごとにトークンを区切って描画する
        do {
          // Lines go out in chunks of 100, each inside its own 3191/3192 token pair. E.g. 250
          // lines give chunks of 100, 100 and 50; 200 lines give 100, 100 and a trailing empty
          // chunk, because null is only read in the third pass; an empty file gives one empty
          // chunk.
          linecount = 0;
          render.startToken(createToken(3191, true, content), true);
          try {
            while ((line = input.readLine()) != null) {
              render.drawText(line);
              render.drawText("\n");

              if (++linecount >= 100) {
                break;
              }
            }
          } finally {
            // Closing the token in finally keeps start and end tokens paired when reading throws
            // or a stop interrupts.
            render.endToken(createToken(3192, false, content), true, false);
          }
        } while (line != null);
      } finally {
        render.endBody(createToken(3002, false, content));
      }
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  /**
   * HTMLのロードおよび描画処理を行う.<br>
   * @param req リクエスト
   * @param content コンテント
   */
  private void doHtml(Request req, Content content) throws IOException {
    // HTMLパーサの生成.
    Parser parser = null;
    String inputParser = option.getInputStreamParser();
    if (inputParser == null) {
      inputParser = Resource.getMessage("parser.default", null);
    }
    try {
      // inputStreamParserの設定..
      parser = ParserManager.createInstance(inputParser, content, reporter);
      // filterParserの設定.
      String[] filterParsers = option.getFilterParsers();
      if (filterParsers != null && filterParsers.length > 0) {
        Parser p;
        for (int i =0; i < filterParsers.length; i++) {
          // Each filter is created over the current parser and becomes the new head, so filters
          // [A, B] give B reading from A reading from the base parser.
          p = ParserManager.createInstance(filterParsers[i],
                                           content, reporter, parser);
          // A filter that cannot be created is reported with its class name, or ? when unknown,
          // and skipped; the chain built so far stays in use.
          if (p != null) {
            parser = p;
          } else {
            ParserManager.ParserInfo info;
            info = ParserManager.getParser(filterParsers[i]);
            String className = (info != null) ? info.getName() : "?";
            report(201,
                   7, 3, content,
                   "engine.error.filter",
                   new String[] { className, filterParsers[i] });
          }
        }
      }

      // TokenCoordinatorからTokenをもらう.
      TokenCoordinator tokenCoordinator =
          new TokenCoordinator(req, content, reporter, parser);
      Token token = null;
      int type = -1;
      boolean isBlock = false;
      boolean inHead = false;
      boolean inBody = false;
      boolean inFrame = false;
      boolean isSet = false;
      // Asked once before the loop; when on, every token is logged at level -1 with its line and
      // column.
      boolean debug = (reporter != null &&
                       reporter.isReported(201, -1));
      while ((token = tokenCoordinator.next()) != null) {
        if (debug) {
          reporter.report(201, -1,
                          0, content,
                          token.getLineNumber(), token.getColumnNumber(),
                          "Engine", "[" + token + "]");
        }

        type = token.getType();
        // Thread.interrupted() also clears the flag, so a load() or abort() interrupt ends the
        // token loop; the frame commit and image wait below still run.
        if (Thread.interrupted())
          break;

        // 3501, 3502は親トークンがブロックを持てるかで判定する
        if (type == 3501 || type == 3502) {
          // For 3501 and 3502 the block decision comes from whether the parent token's type can
          // have a block, not from their own type.
          isBlock = TokenTypes.canHaveBlock(token.getParent().getType());
        } else {
          isBlock = TokenTypes.isBlockEx(type);
        }

        switch (type) {
          // These five types render as-is whether or not the body has started, bypassing the body
          // state machine.
          case -1:
          case 0:
          case 3:
          case 4:
          case 5:
            token.render(render, 0);
            continue;
          default:
            // BODYの外
            if (!inBody) {
              if (type == 2) {
                continue;
              }
              if (!isSet) {
                if (!inFrame && type == 3001) {
                  inBody = true;
                  isSet = true;
                  render.startBody(token);
                  continue;
                }
                if (!inHead) {
                  if (type == 2001) {
                    inHead = true;
                  } else if (!inFrame && type == 2041) {
                    inFrame = true;
                    isSet = true;
                  }
                } else if (type == 2002) {
                  inHead = false;
                }
              }
              // フレーム内ではBODY要素を描画しない
              if (inFrame && TokenTypes.isBody(type)) {
                continue;
              }
              token.render(render, 0);
              continue;
            }

            // BODYの中
            if (type == 3002) {
              inBody = false;
              render.endBody(token);
              continue;
            }
            // Inside the body, start and end tokens go through startToken and endToken with the
            // block flag, text tokens render themselves, and any other token is dropped.
            if (token instanceof StartToken) {
              render.startToken(token, isBlock);
              continue;
            }
            if (token instanceof EndToken) {
              render.endToken(token, isBlock, false);
              continue;
            }
            if (token instanceof TextToken) {
              token.render(render, 0);
            }
            continue;
        }
      }

      // フレームの場合は確定させる
      if (inFrame) {
        render.commitFrame();
      }

      render.waitImageLoad();
    } finally {
      if (parser != null) {
        parser.close();
      }
    }
  }

  /* 画像の描画. */
  private void doImage(Request req, Content content) {
    Status status = render.getStatus();
    status.setMargin(15, new Value(5L, 3));

    render.setTitle(StringUtils.getFile(content.url));
    render.startBody(createToken(3001, true, content));
    render.startToken(createToken(3191, true, content), true);
    // 画像を表示
    render.drawImage(content.url.toString(), null, null, null, new Integer(0),
                     3);
    render.endToken(createToken(3192, false, content), true, false);
    render.endBody(createToken(3002, false, content));
  }

  /* バイナリファイルのダウンロード. */
  private void doBinary(Request req, Content content) {
    context.download(content);
  }
}
