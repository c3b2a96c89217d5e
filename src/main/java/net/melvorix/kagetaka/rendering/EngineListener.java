package net.melvorix.kagetaka.rendering;

/**
 * エンジンの状態変化を受け取るリスナー.<br>
 * The calls come from the engine thread: connecting (not for a request that loads nothing),
 * connected, then either renderingSkipped or renderingStarted and renderingStopped, and at last
 * maybe refresh.
 */
public interface EngineListener {

  /** 接続の開始. */
  public void connecting(Request req);

  /** 接続の完了. success is false when the content could not be got. */
  public void connected(Request req, boolean success);

  /** 描画が行われなかった. */
  public void renderingSkipped(Request req);

  /** 描画の開始. */
  public void renderingStarted(Request req);

  /** 描画の完了. success is false when the draw stopped or failed. */
  public void renderingStopped(Request req, boolean success);

  /** refresh META指定による更新. newReq is to be loaded in place of req. */
  public void refresh(Request req, Request newReq);
}
