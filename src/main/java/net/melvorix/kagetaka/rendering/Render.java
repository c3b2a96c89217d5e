package net.melvorix.kagetaka.rendering;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import net.melvorix.kagetaka.addin.FormManager;
import net.melvorix.kagetaka.addin.FrameManager;
import net.melvorix.kagetaka.addin.StyleManager;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenTypes;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * 1ページの描画.<br>
 * Takes the tokens of a page from the Conductor: every element gets a child of the current status,
 * shaped by the token and the style sheets; block elements open blocks, inline content goes to
 * the current block. The page is laid out in columns of the viewport height and drawn on strips of
 * the viewport width, while loading, at its end and again on each redraw request.
 */
public class Render {

  /** 途中経過を描画する間隔(ms). */
  private static final int DRAW_INTERVAL = 1500;

  private HawkContext context;
  private Request request;
  private Document document;
  private Reporter reporter;
  private Drawkit drawkit;

  /** Levels of the open elements; the first is the page. */
  private Vector levels = new Vector();
  /** The block the content goes to, and the page block. */
  private Block block;
  private ContainerBlock root;
  /** The status last given to the current block, null when unknown. */
  private Status current;
  /** Status of the strips (the page background). */
  private Status pageStatus;
  /** The start token whose render runs now; an image it draws takes the style sheets first. */
  private StartToken styling;
  private Vector canvases = new Vector();
  private long lastDraw;

  private FormManager formManager;
  private StyleManager styleManager;
  private FrameManager frameManager;
  private boolean formTried;
  private boolean styleTried;
  private boolean frameTried;

  private int baseFontSize = 3;
  private Color linkColor = new Color(0, 0, 238);
  private Color vlinkColor = new Color(85, 26, 139);

  private URL refreshUrl;
  private int refreshSeconds;

  /** Redraw asked by the panel, and its resize tag. */
  private boolean redrawRequested;
  private int redrawTag;

  /** One open element. */
  private static final class Level {
    Status status;
    boolean hidden;
    /** The block the element opened, and the block it was opened in; null for none. */
    Block created;
    Block outer;

    Level(Status status, boolean hidden) {
      this.status = status;
      this.hidden = hidden;
    }
  }

  /**
   * コンストラクタ.
   * @param context 描画先
   * @param request 描画するリクエスト(初期化済み)
   * @param media 描画するメディア (128 screen)
   */
  public Render(HawkContext context, Request request, int media) {
    this.context = context;
    this.request = request;
    document = request.getDocument();
    reporter = context.getReporter();
    drawkit = new Drawkit(context, request);
    Status status = new Status(drawkit);
    status.setMargin(15, new Value(8L, Value.UNIT_PX));
    levels.addElement(new Level(status, false));
  }

  private Level top() {
    return (Level) levels.lastElement();
  }

  /** 現在の要素のStatus. */
  public Status getStatus() {
    return top().status;
  }

  //////////////////////////////////////////////////////////////////////////////
  // elements

  /**
   * BODYの開始. The body is applied to the page status, which the page block and the strips
   * take.
   */
  public void startBody(Token token) {
    Status status = getStatus();
    status.type = token.getType();
    status.display = 142;
    if (token instanceof StartToken) {
      token.render(this, baseFontSize);
      applyStyle((StartToken) token, status);
    }
    // the background belongs to the whole page, not to the block inside its margins
    pageStatus = status.createChild();
    pageStatus.background = status.background;
    status.background = null;
    document.setBackground(pageStatus.background);
    document.setCharScale(status.fontData.getFullSize());
    block = root = new ContainerBlock(drawkit, status, null);
    current = status;
    lastDraw = System.currentTimeMillis();
  }

  /**
   * BODYの終了. Closes what is open and draws the page.
   */
  public void endBody(Token token) {
    if (root == null) {
      return;
    }
    while (levels.size() > 1) {
      Level level = (Level) levels.lastElement();
      levels.removeElementAt(levels.size() - 1);
      if (level.created != null) {
        level.created.commitBlock();
      }
    }
    root.commitBlock();
    block = null;
    int tag;
    synchronized (this) {
      redrawRequested = false;
      tag = redrawTag;
    }
    layout(tag);
  }

  /**
   * 要素の開始. The element gets a child status, set by the token and then by the style sheets;
   * a block element opens a block. An empty element ends at once.
   */
  public void startToken(Token token, boolean isBlock) {
    int type = token.getType();
    Level parent = top();
    Status status = parent.status.createChild();
    status.type = type;
    switch (type) {
      case 3411:
        status.display = 150;
        break;
      case 3413:
        status.display = 151;
        break;
      case 3415:
        status.display = 149;
        break;
      case 3421:
        status.display = 152;
        break;
      default:
        status.display = isBlock ? 142 : 141;
        break;
    }
    Level level = new Level(status, parent.hidden);
    levels.addElement(level);
    if (token instanceof StartToken) {
      styling = (StartToken) token;
      token.render(this, baseFontSize);
      styling = null;
      applyStyle((StartToken) token, status);
    }
    if (status.display == 3) {
      level.hidden = true;
    }
    if (!level.hidden && block != null
        && (status.display != 141 && (status.display < 149 || status.display > 154)
            || (status.floatType == 31 || status.floatType == 32) && !TokenTypes.isEmpty(type))) {
      level.outer = block;
      block = level.created = block.createBlock(status,
          (status.display == 143) ? status.createChild() : null);
      current = status;
    }
    if (TokenTypes.isEmpty(type)) {
      endToken(token, isBlock, true);
    }
  }

  /**
   * 要素の終了.
   * @param token 終了トークン. 空要素では開始トークン
   * @param isBlock ブロック要素か
   * @param empty 空要素を閉じるならtrue
   */
  public void endToken(Token token, boolean isBlock, boolean empty) {
    if (levels.size() <= 1) {
      return;
    }
    if (!empty) {
      token.render(this, baseFontSize);
    }
    Level level = (Level) levels.lastElement();
    levels.removeElementAt(levels.size() - 1);
    if (level.created != null) {
      level.created.commitBlock();
      block = level.outer;
      current = null;
      // a finished block of the page is shown while the rest loads
      if (block == root && System.currentTimeMillis() - lastDraw > DRAW_INTERVAL) {
        layout(redrawTag);
      }
    } else if (level.status.display == 152 && !level.hidden && block != null) {
      block.commitRow();
    }
  }

  /* Applies the matching style rules and the style attribute. */
  private void applyStyle(StartToken token, Status status) {
    Attribute attribute = token.getAttribute();
    StyleManager sm = getStyleManager(attribute != null && attribute.getBaseStyle() != null);
    if (sm != null) {
      sm.changeStatus(document, token, status);
    }
  }

  /* Gives the current block the current status before inline content. */
  private boolean prepare() {
    if (block == null || top().hidden) {
      return false;
    }
    Status status = getStatus();
    if (current != status) {
      block.statusChanged(status);
      current = status;
    }
    return true;
  }

  //////////////////////////////////////////////////////////////////////////////
  // content

  /** 文字列を描画する. */
  public void drawText(String text) {
    if (!prepare()) {
      return;
    }
    if (getStatus().reference) {
      text = TextFormat.convertXhtml(reporter, document.content, 0, 0, text,
                                     true, false, false, false);
    }
    block.appendString(text);
  }

  /**
   * 画像を描画する.
   * @param floatType 3 none, 31 or 32 floats the image
   */
  public void drawImage(String src, String alt, Value width, Value height,
                        Integer border, int floatType) {
    if (block == null || top().hidden) {
      return;
    }
    Status status = getStatus();
    status.floatType = floatType;
    if (styling != null) {
      applyStyle(styling, status);
      if (status.display == 3) {
        return;
      }
    }
    prepare();
    block.appendImage(src, alt, toPixels(status.width, width, status, Value.DATA_HORIZONTAL),
                      toPixels(status.height, height, status, Value.DATA_VERTICAL),
                      (border != null) ? border.intValue() : 0);
  }

  /* A style sheet length in pixels, or the attribute's size when there is none. */
  private static Value toPixels(Value css, Value attribute, Status status, int sense) {
    return (css == null || css.getType() > 0 || css.getUnit() == 9) ? attribute
        : new Value((long) css.getValue(1, 0, status.fontData, sense), Value.UNIT_PX);
  }

  /** フォーム部品を描画する. */
  public void drawForm(FormItem item) {
    if (prepare()) {
      block.appendFormItem(item);
    }
  }

  /**
   * 改行する.
   * @param clear 3 none; 31, 32 or 35 also clears the floats of that side
   */
  public void drawBreak(int clear) {
    if (!prepare()) {
      return;
    }
    if (clear == 3) {
      block.appendNewLine();
    } else {
      Status status = getStatus().createChild();
      status.display = 142;
      status.clearType = clear;
      block.createBlock(status, null).commitBlock();
      current = null;
    }
  }

  /** 現在の位置にIDを付ける. */
  public void addId(String id) {
    if (block != null) {
      block.appendId(id);
    }
  }

  /**
   * 現在の要素をリンクにする.
   */
  public void startLink(String href, String target) {
    URL url = drawkit.createURL(href);
    if (url == null) {
      return;
    }
    Status status = getStatus();
    status.anchor = new Link(url, (target != null) ? target : document.getBaseTarget());
    status.foreColor = context.haveEverVisited(url) ? vlinkColor : linkColor;
    status.decoration |= Value.TD_UNDERLINE;
  }

  /** ルビの開始. */
  public void startRuby() {
    setRuby(Constant.RUBY_START);
  }

  public void startRubyRb() {
    setRuby(Constant.RUBY_RB);
  }

  public void startRubyRp() {
    setRuby(Constant.RUBY_RP);
  }

  public void startRubyRt() {
    setRuby(Constant.RUBY_RT);
  }

  /** ルビの終了. */
  public void endRuby() {
    setRuby(Constant.RUBY_END);
  }

  private void setRuby(int mode) {
    if (block != null && !top().hidden) {
      block.setRuby(mode);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // document

  /** タイトルを設定する. */
  public void setTitle(String title) {
    document.setTitle(title);
  }

  /** BASE要素. */
  public void setBase(String href, String target) {
    if (href != null) {
      try {
        document.setBaseURL(new URL(document.getBaseURL(), href));
      } catch (MalformedURLException e) {
        drawkit.reportMessage(7, "render.warning.base", new Object[] { href });
      }
    }
    if (target != null) {
      document.setBaseTarget(target);
    }
  }

  /** ページからの相対URL. 解決できなければnull. */
  public URL createURL(String href) {
    return drawkit.createURL(href);
  }

  /** BODYのリンク色. nullは既定のまま. */
  public void setLinkColor(Color link, Color vlink) {
    if (link != null) {
      linkColor = link;
    }
    if (vlink != null) {
      vlinkColor = vlink;
    }
  }

  /** BASEFONTの大きさ(1から7). */
  public void setBaseFontSize(int size) {
    baseFontSize = size;
  }

  /**
   * META refresh: secondsの後にhref(nullならこのページ)を開く.
   */
  public void setRefresh(int seconds, String href) {
    URL url = (href != null) ? drawkit.createURL(href) : document.content.url;
    if (url != null) {
      refreshUrl = url;
      refreshSeconds = Math.max(seconds, 0);
    }
  }

  /** META set-cookie. */
  public void setCookie(String value) {
    context.setCookie(value, document.content.url);
  }

  /** LINK要素のスタイルシートを読み込む. */
  public void addStyleSheet(String href) {
    URL url = drawkit.createURL(href);
    StyleManager sm = getStyleManager(true);
    if (url == null || sm == null) {
      return;
    }
    Content c = request.createRequest(url).getContent(context, true);
    if (c == null) {
      return;
    }
    InputStream in = null;
    try {
      in = c.getInputStream(reporter);
      sm.addStyle(c, in, c.getEncoding());
    } catch (IOException e) {
      drawkit.reportMessage(7, "render.warning.stylesheet",
                            new Object[] { url.toString(), e.toString() });
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /** フォームマネージャ. フォーム非対応ならnull. */
  public FormManager getFormManager() {
    if (!formTried) {
      formTried = true;
      formManager = FormManager.createInstance(context, document, request);
    }
    return formManager;
  }

  /**
   * スタイルマネージャ.
   * @param create まだなければ生成する
   */
  public StyleManager getStyleManager(boolean create) {
    if (create && !styleTried) {
      styleTried = true;
      styleManager = StyleManager.createInstance(context, document, request);
      document.setStyleManager(styleManager);
    }
    return styleManager;
  }

  /** フレームマネージャ. フレーム非対応ならnull. */
  public FrameManager getFrameManager() {
    if (!frameTried) {
      frameTried = true;
      frameManager = FrameManager.createInstance(context, document, request);
    }
    return frameManager;
  }

  /** フレームを確定する. */
  public void commitFrame() {
    if (frameManager != null) {
      frameManager.commit();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // layout and drawing

  /*
   * Lays the page out in columns of the viewport height (longer if a piece needs it) and draws it
   * on strips of the viewport width, right to left.
   */
  private void layout(int tag) {
    lastDraw = System.currentTimeMillis();
    drawkit.setupPanel();
    Dimension view = context.getViewportSize(false);
    int height = Math.max(view.height, 1);
    int width = Math.max(view.width, 1);
    root.analyze(height, height);
    height = Math.max(height, root.minHeight);
    root.validate(height, 0, 0, 0, 0, 0);
    int total = Math.max(Math.max(root.left, root.drawLeft), 1);
    int count = (total + width - 1) / width;
    document.idMap.clear();
    Canvas prev = null;
    for (int i = 0; i < Math.max(count, canvases.size()); i++) {
      Canvas canvas;
      int w = (i < count) ? width : 0;
      if (i < canvases.size()) {
        canvas = (Canvas) canvases.elementAt(i);
        canvas.resize(w, height, width);
      } else {
        canvas = drawkit.createCanvas(pageStatus, prev, w, height, width);
        canvases.addElement(canvas);
      }
      if (w > 0) {
        root.draw(canvas, canvas.x + canvas.width, 0);
      }
      canvas.commit(0, tag);
      prev = canvas;
    }
    context.commitPanel(document, tag);
  }

  /**
   * 画像のロードを待つ.
   */
  public void waitImageLoad() {
    // a page that drew nothing still replaces the page shown before
    if (root == null && frameManager == null) {
      drawkit.setupPanel();
    }
    try {
      drawkit.imageCounter.waitFor(0);
    } catch (InterruptedException e) {
      throw new StopException("wait for images");
    }
  }

  /** 画像のロードを中止する. */
  public void stopImageLoad() {
    drawkit.disposeImages();
  }

  /**
   * 再描画を要求する(描画スレッドで行う).
   * @param tag the panel's resize tag
   */
  public synchronized void redraw(int tag) {
    redrawTag = tag;
    redrawRequested = true;
    notifyAll();
  }

  /**
   * 再描画の要求に応えながら待つ. 割り込まれるとStopException.
   * @return refresh指定の時間が経てば開くURL
   */
  public URL waitForRedraw() {
    long end = (refreshUrl != null) ? System.currentTimeMillis() + refreshSeconds * 1000L : 0;
    while (true) {
      int tag;
      synchronized (this) {
        while (!redrawRequested) {
          long wait = 0;
          if (end != 0 && (wait = end - System.currentTimeMillis()) <= 0) {
            return refreshUrl;
          }
          try {
            wait(wait);
          } catch (InterruptedException e) {
            throw new StopException("wait for redraw");
          }
        }
        redrawRequested = false;
        tag = redrawTag;
      }
      if (root != null) {
        layout(tag);
      }
    }
  }

  /**
   * 破棄する. The form entries are kept in the request for a later visit.
   */
  public void dispose() {
    if (formManager != null) {
      request.setFormData(formManager.save());
    }
    drawkit.disposeImages();
    for (int i = 0; i < canvases.size(); i++) {
      ((Canvas) canvases.elementAt(i)).dispose();
    }
  }
}
