package net.melvorix.kagetaka.rendering;

import java.util.Enumeration;

/**
 * フォームの入力状態.<br>
 * Saved with a request when its page is left, and handed back to the form manager when the page
 * is drawn again, so the entries come back.
 */
public interface FormData {

  /** 保存された値を文書順に列挙する. */
  public Enumeration list();
}
