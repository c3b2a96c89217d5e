package net.melvorix.kagetaka.rendering;

/**
 * 描画エンジン.<br>
 * Loads and draws one request at a time on its own thread; a new load replaces the one in
 * progress.
 */
public class HawkEngine {
  private Conductor conductor;

  /** コンストラクタ. The engine thread starts at once. */
  public HawkEngine(HawkContext context) {
    conductor = new Conductor(context);
  }

  /** リスナーを設定する. */
  public void setEngineListener(EngineListener l) {
    conductor.setEngineListener(l);
  }

  /** ロードを開始する. */
  public void load(Request request) {
    conductor.load(request);
  }

  /** ロードを中止する. */
  public void stop() {
    conductor.abort();
  }

  /** 表示領域の変化に合わせて再描画する. tag is the panel's resize tag. */
  public void redraw(int tag) {
    conductor.redraw(tag);
  }

  /** エンジンを破棄する. */
  public void dispose() {
    conductor.dispose();
  }
}
