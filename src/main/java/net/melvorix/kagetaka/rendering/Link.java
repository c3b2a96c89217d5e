/*
 * Holds a destination URL and a target; both fields are final and neither is checked for null.
 */
package net.melvorix.kagetaka.rendering;

import java.net.URL;

/**
 * リンク先.
 */
public class Link {

  /** リンク先URL. */
  public final URL url;
  /** ターゲット. nullなら同じ場所. */
  public final String target;

  public Link(URL url, String target) {
    this.url = url;
    this.target = target;
  }
}
