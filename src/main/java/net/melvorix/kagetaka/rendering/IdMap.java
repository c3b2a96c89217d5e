package net.melvorix.kagetaka.rendering;

import java.awt.Point;
import java.util.Hashtable;

/**
 * ドキュメント内のID(アンカー名)と位置の対応表.<br>
 * Positions are page positions as the panel scrolls to them: x from the right edge of the page,
 * y from the top.
 */
public class IdMap {
  private Hashtable ids = new Hashtable();

  /**
   * IDの位置を登録する.<br>
   * The first place given for an id is kept, as a page is expected to name each place once.
   */
  public synchronized void addId(String id, int x, int y) {
    if (!ids.containsKey(id)) {
      ids.put(id, new Point(x, y));
    }
  }

  /** IDの位置を取得する. 見つからない場合はnull. */
  public synchronized Point getIdPoint(String id) {
    Point p = (Point)ids.get(id);
    return (p != null) ? new Point(p.x, p.y) : null;
  }

  /** 全てのIDを削除する. A new layout starts with an empty map. */
  public synchronized void clear() {
    ids.clear();
  }
}
