/*
 * Keeps a URL-keyed map of contents for lookup plus an append-only list of entries recording each
 * reference the cache holds. add() and get() both append to the list, get() only for reusable
 * content and after incrementing its count, and clear() decrements once per list entry before
 * emptying both.
 */
package net.melvorix.kagetaka.rendering;

import java.util.Hashtable;

import net.melvorix.kagetaka.Debug;

/**
 * コンテントのキャッシュクラス.
 */
final class ContentCache {
  private Hashtable cache = new Hashtable();
  private Entry top;
  private Entry last;

  ContentCache(Content topContent) {
    add(topContent.url.toString(), topContent);
  }

  /**
   * コンテントをキャッシュに追加する.
   * @param urlString コンテントのURL
   * @param content  キャッシュするコンテント
   */
  synchronized void add(String urlString, Content content) {
    Entry entry = new Entry(content);
    // A duplicate URL keeps its first map entry, but the new entry is still appended, so clear()
    // releases it too.
    if (!cache.containsKey(urlString)) {
      cache.put(urlString, entry);
    }
    append(entry);
  }

  /**
   * コンテンツをURLから取得する.
   * 見つかった場合は参照カウンタを1増やす。
   * @param urlString コンテントのURL
   * @return 再利用できるコンテントが見つかった場合はコンテント、それ以外はnull
   */
  synchronized Content get(String urlString) {
    Entry entry = (Entry)cache.get(urlString);
    if (entry == null) {
      return null;
    }
    Content content = entry.content;
    if (!content.canReUse()) {
      return null;
    }
    content.increment();
    // One list entry per successful get, so clear() balances every increment.
    append(new Entry(entry.content));
    return content;
  }

  private void append(Entry entry) {
    if (last == null) {
      last = entry;
      top = entry;
    } else {
      last = last.next = entry;
    }
  }

  /**
   * 内部に含まれるコンテントを削除する。
   * 各コンテントの参照カウンタを減らす。
   */
  synchronized void clear() {
    Entry e;
    for (e = top; e != null; e = e.next) {
      e.content.decrement();
    }
    for (e = top; e != null; e = e.next) {
      // Contents still referenced after this cache's decrements are printed to Debug.err.
      if (e.content.getReferenceCount() > 0) {
        Debug.err.println("### ERROR ### ContentCache.clear : ReferanceCount : "
                          + e.content.getReferenceCount() + ", "
                          + e.content.url);
      }
    }
    last = null;
    top = null;
    cache.clear();
  }

  /**
   * コンテントがキャッシュに含まれるか調べる。
   * コンテントがキャッシュに含まれている場合、参照カウンタを増やさない。
   */
  synchronized boolean contains(Content content) {
    for (Entry e = top; e  != null; e = e.next) {
      if (e.content == content) return true;
    }
    return false;
  }

  private final class Entry {
    private Entry next;
    private Content content;

    private Entry(Content content) {
      this.content = content;
    }
  }
}
