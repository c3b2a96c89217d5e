package net.melvorix.kagetaka.rendering;

import net.melvorix.kagetaka.token.Value;

/**
 * フレームセットの要素.<br>
 * A frameset has rows of items and a frame has none. Widths and heights are the given lengths
 * (pixels, percentages or '*'), which the layout may replace.
 */
public interface FrameItem {

  /** 子要素を行ごとに返す. フレームの場合はnull. */
  public FrameItem[][] getItems();

  public Value getWidth();

  public void setWidth(Value width);

  public Value getHeight();

  public void setHeight(Value height);

  /** フレーム名. */
  public String getName();

  /** 表示するURL. */
  public String getSrc();

  /** サイズ変更ができるならtrue. */
  public boolean getResize();

  /** スクロールバーの指定 (131 yes, 132 auto, 133 no). */
  public int getScrolling();

  /** 枠線を表示するならtrue. */
  public boolean getBorder();

  public int getMargineWidth();

  public int getMargineHeight();
}
