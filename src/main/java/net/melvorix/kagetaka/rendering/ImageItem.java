package net.melvorix.kagetaka.rendering;

/**
 * ページに配置された画像.
 */
public interface ImageItem {

  /** 画像の読み込み中ならtrue. */
  public boolean isLoading();

  /** 読み込みを中止し、資源を解放する. */
  public void dispose();
}
