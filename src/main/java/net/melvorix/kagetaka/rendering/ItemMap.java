/*
 * Holds a list of rectangles, each tagged with one of four kinds and carrying a value, in a single
 * Vector in the order they were added. Each getter scans from newest to oldest and returns the
 * value of the first rectangle of its kind that contains the point, or null when none does. The
 * class is not synchronized, and lookup time grows with the number of areas.
 */
package net.melvorix.kagetaka.rendering;

import java.net.URL;
import java.util.Vector;

/**
 * 描画領域(Canvas)上の位置とリンク、画像URL、ヒントの対応表.<br>
 * Areas are given in strip coordinates with x measured from the strip's right edge, the way the
 * screen looks them up; x2 and y2 are exclusive. Where areas of one kind overlap, the one added
 * last wins.
 */
public class ItemMap {
  /**
   * The kinds share one list; get compares this tag, so an area of one kind never answers a query
   * for another.
   */
  private static final int KIND_LINK = 0;
  private static final int KIND_URL  = 1;
  private static final int KIND_TIP  = 2;
  private static final int KIND_INFO = 3;

  private Vector items = new Vector();

  /** リンクの領域を追加する. */
  public void addLink(Link link, int x1, int y1, int x2, int y2) {
    add(KIND_LINK, link, x1, y1, x2, y2);
  }

  /** 画像URLの領域を追加する. */
  public void addURL(URL url, int x1, int y1, int x2, int y2) {
    add(KIND_URL, url, x1, y1, x2, y2);
  }

  /** フォーム部品のヒントの領域を追加する. */
  public void addTip(String tip, int x1, int y1, int x2, int y2) {
    add(KIND_TIP, tip, x1, y1, x2, y2);
  }

  /** 情報(title属性、代替テキスト)の領域を追加する. */
  public void addInfo(String info, int x1, int y1, int x2, int y2) {
    add(KIND_INFO, info, x1, y1, x2, y2);
  }

  public Link getLink(int x, int y) {
    return (Link)get(KIND_LINK, x, y);
  }

  public URL getURL(int x, int y) {
    return (URL)get(KIND_URL, x, y);
  }

  public String getTip(int x, int y) {
    return (String)get(KIND_TIP, x, y);
  }

  public String getInfo(int x, int y) {
    return (String)get(KIND_INFO, x, y);
  }

  private void add(int kind, Object value, int x1, int y1, int x2, int y2) {
    items.addElement(new Item(kind, value, x1, y1, x2, y2));
  }

  private Object get(int kind, int x, int y) {
    // Scanning backwards is what makes the area added last win where areas overlap.
    for (int i = items.size() - 1; i >= 0; i--) {
      Item item = (Item)items.elementAt(i);
      // Example: an area from (10,20) to (30,40) contains the point (10,20) but not (30,20) or
      // (10,40).
      if (item.kind == kind && item.x1 <= x && x < item.x2
          && item.y1 <= y && y < item.y2) {
        return item.value;
      }
    }
    // Returned when no area of this kind covers the point, and also when the map is empty.
    return null;
  }

  private static final class Item {
    private final int kind;
    private final Object value;
    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;

    private Item(int kind, Object value, int x1, int y1, int x2, int y2) {
      this.kind = kind;
      this.value = value;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }
  }
}
