package net.melvorix.kagetaka.rendering;

/**
 * リクエストの履歴リスト.<br>
 * The requests themselves are the nodes: each knows its previous and next one.
 */
public final class RequestList {

  private RequestList() {}

  /**
   * curの後にreqを追加する.<br>
   * Whatever came after cur is dropped and counts as out of the list. With a null cur, req starts a new list.
   */
  public static synchronized void append(Request cur, Request req) {
    if (cur != null) {
      for (Request r = cur.next; r != null; r = r.next) {
        r.chain = false;
      }
      if (cur.next != null) {
        cur.next.previous = null;
      }
      cur.next = req;
    }
    req.previous = cur;
    req.next = null;
    req.chain = true;
  }

  /**
   * oldの位置をreqに置き換える.<br>
   * Returns req, which now has old's neighbours; old leaves the list.
   */
  public static synchronized Request replace(Request old, Request req) {
    req.previous = old.previous;
    req.next = old.next;
    if (req.previous != null) {
      req.previous.next = req;
    }
    if (req.next != null) {
      req.next.previous = req;
    }
    old.previous = null;
    old.next = null;
    old.chain = false;
    req.chain = true;
    return req;
  }
}
