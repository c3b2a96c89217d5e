/*
 * Holds static layout values used during rendering: gaps and ratios for lines, strike-through,
 * ids, image borders and ruby, plus codes for ruby structure. Conductor.doText uses LINE_HEIGHT as
 * the line height of plain text. The private constructor keeps the class a holder of values only.
 */
package net.melvorix.kagetaka.rendering;

/**
 * 描画に利用する定数クラス.
 */
public final class Constant {
  /**
   * 行の間隔.
   */
  public static final int LINE_GAP = 1;

  /**
   * 取り消し線の位置(文字高さに対する割合).
   */
  public static final double STRIKE_GAP = 0.4;
  public static final int LIST_GAP = 2;

  /** id(line)などの前の余白 */
  public static final int ID_GAP = 4;

  /**
   * 画像の枠線の幅.
   */
  public static final int IMG_BORDER  = 2;

  /**
   * rubyの行との間隔(0.1でrubyのフォントサイズの10%)
   */
  public static final double RUBY_PITCH = 0.1;
  /**
   * 行の高さ.<br>
   */
  public static final double LINE_HEIGHT    = 1.2;

////////////////////////////////////////////////////////////////////////////////
// ルビ

  /** <ruby>の開始の指定. */
  public static final int RUBY_START = 0x00000001;
  /**
   * <rb>の開始の指定.
   */
  public static final int RUBY_RB  = 0x00000002;
  /**
   * <rp>の開始の指定.
   */
  public static final int RUBY_RP = 0x00000003;
  /**
   * <rt>の開始の指定.
   */
  public static final int RUBY_RT    = 0x00000004;
  /**
   * <ruby>の終了の指定.
   */
  public static final int RUBY_END = 0x00000007;

////////////////////////////////////////////////////////////////////////////////

  private Constant() {}
}
