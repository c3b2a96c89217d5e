package net.melvorix.kagetaka.rendering;

import java.awt.Font;
import java.util.Hashtable;

import net.melvorix.kagetaka.util.CharList;

/**
 * 描画オプション.<br>
 * The image switches are kept here and may be changed while pages are shown; every other setting
 * has a fixed default, which a subclass overrides to read its own settings.
 */
public class Option {
  private static final CharList SPIN_RIGHT = new CharList(
      "\u30fc\u2015\u2010\uff0d\u301c\uff5e\u2026\u2025\uff08\uff09\uff3b\uff3d\uff5b\uff5d"
      + "\u300c\u300d\u300e\u300f\u3010\u3011\u3014\u3015\u3008\u3009\u300a\u300b"
      + "\uff1c\uff1e\uff1d\uff5c");
  private static final CharList SPIN_LTRB = new CharList("\u3001\u3002\uff0c\uff0e");
  private static final CharList KINSOKU_HEAD = new CharList(
      "\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\uff1f\uff01\u309b\u309c\u30fd\u30fe"
      + "\u309d\u309e\u3005\u30fc\uff09\uff3d\uff5d\u300d\u300f\u3011\u3015\u3009\u300b"
      + "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e"
      + "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6"
      + ",.:;!?)]}");
  private static final CharList KINSOKU_TAIL = new CharList(
      "\uff08\uff3b\uff5b\u300c\u300e\u3010\u3014\u3008\u300a([{");

  /** 画像を読み込むか. */
  private boolean loadImage = true;
  /** 画像を回転するか. */
  private boolean spinImage = true;
  /** 画像の種類(gif, jpeg, png ...)ごとの回転の指定. */
  private Hashtable spinImages = new Hashtable();

  /** 画像を読み込むならtrue. */
  public boolean getLoadImage() {
    return loadImage;
  }

  public void setLoadImage(boolean b) {
    loadImage = b;
  }

  /** 画像を回転するならtrue. */
  public boolean getSpinImage() {
    return spinImage;
  }

  public void setSpinImage(boolean b) {
    spinImage = b;
  }

  /** 指定の種類の画像を回転するならtrue. Types never set are not turned. */
  public boolean getSpinImage(String type) {
    Boolean b = (Boolean)spinImages.get(type);
    return b != null && b.booleanValue();
  }

  public void setSpinImage(String type, boolean b) {
    spinImages.put(type, new Boolean(b));
  }

  /** 回転しない画像の縦横比の上限. */
  public double getSpinAspectRatio(String type) {
    return 2.5;
  }

  /** 回転しない画像の幅の下限. */
  public int getSpinMinWidth(String type) {
    return 100;
  }

  /** 入力ストリームのパーサ. null means the default parser of the resources. */
  public String getInputStreamParser() {
    return null;
  }

  /** フィルタのパーサ. null means none. */
  public String[] getFilterParsers() {
    return null;
  }

  /** 基本のフォントスタイル (serif, sans-serif, cursive, fantasy, monospace). */
  public String getFontStyle() {
    return "serif";
  }

  public Font getFontSerif() {
    return new Font("Serif", Font.PLAIN, 16);
  }

  public Font getFontSansSerif() {
    return new Font("SansSerif", Font.PLAIN, 16);
  }

  public Font getFontCursive() {
    return new Font("Serif", Font.ITALIC, 16);
  }

  public Font getFontFantasy() {
    return new Font("Dialog", Font.PLAIN, 16);
  }

  public Font getFontMonospace() {
    return new Font("Monospaced", Font.PLAIN, 16);
  }

  /** フォントの拡大率. */
  public double getFontScale() {
    return 1.0;
  }

  /** アンチエイリアシングを行うならtrue. */
  public boolean getAntiAliasing() {
    return true;
  }

  /** 右に90度回転する文字. */
  public CharList getCharsSpinRight() {
    return SPIN_RIGHT;
  }

  /** 左上と右下を入れ替える(転置する)文字. */
  public CharList getCharsSpinLtrb() {
    return SPIN_LTRB;
  }

  /** 行頭禁則文字. */
  public CharList getCharsKinsokuHead() {
    return KINSOKU_HEAD;
  }

  /** 行末禁則文字. */
  public CharList getCharsKinsokuTail() {
    return KINSOKU_TAIL;
  }

  /** 傍点、傍線を逆側に表示するならtrue. */
  public boolean getSwapDecoration() {
    return false;
  }
}
