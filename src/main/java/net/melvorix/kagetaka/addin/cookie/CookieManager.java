/*
 * Stores cookies in memory, keyed by domain, and turns them into request headers. receive passes
 * each Set-Cookie header to setCookie, which parses it. appendCookie then links the cookie into
 * its domain's doubly linked list, replacing one with the same name and path. send calls
 * getCookie, which gathers the lists for the exact host and each parent domain. getCookieString
 * then filters them by expiry, secure flag and path and joins the rest, longest path first.
 */
package net.melvorix.kagetaka.addin.cookie;

import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;

//==========================================================
/**
 *  Cookie管理クラスです。
 */
public class CookieManager extends net.melvorix.kagetaka.addin.CookieManager {

    //={ members }============================================
    /**
     *  ドメイン名の文字列をキーとした、同一ドメインの連結リストを格納します。
     */
    protected Hashtable hash;
    /**
     *  true にすると、書式違反をエラーにします。
     */
    protected boolean strict;

    //======================================================
    /**
     *  コンストラクタ。
     */
    protected CookieManager() {
        // Each key maps to the head cookie of its domain's list; the rest are reached through
        // next.
        hash = new Hashtable();
    }

    //======================================================
    /**
     *  指定URLに送信するCookieヘッダの内容を取得します。
     *
     *  @param url Cookieヘッダを設定するURL
     *  @return Cookieヘッダの内容。Cookieを保持していない場合はnull
     *  @see java.net.URLConnection
     */
    public synchronized String getCookie(URL url) {
        Cookie c;
        String host = url.getHost();

        Vector list = null; // マッチするCookieを格納するリスト
        // url.getHost の完全一致
        if ((c = (Cookie)hash.get(host)) != null) {
            list = new Vector();
            do {
                // マッチするCookieの数だけ繰り返す
                list.addElement(c);
            } while ((c = c.next) != null);
        }

        // ドメインレベルを数える
        int count = 0;
        for (int i = host.length() - 1; i >= 0; --i) {
            if (host.charAt(i) == '.')
                count++;
        }
        // 上位ドメインのCookieも集める
        for (int i = count - 2; i >= 0; --i) {
            // Drops the first label but keeps the leading dot, giving '.a.example.com' and then
            // '.example.com', the form under which a domain cookie is stored. A host like 'a.com'
            // with one dot tries no parent.
            host = host.substring(host.indexOf('.', 1));
            if ((c = (Cookie)hash.get(host)) != null) {
                if (list == null)
                    list = new Vector();
                do {
                    list.addElement(c);
                } while ((c = c.next) != null);
            }
        }

        // Null when no list matched, so send adds no header.
        return (list == null) ? null : getCookieString(list, url);
    }   // getCookie

    //======================================================
    /**
     *  Set-Cookieヘッダに沿ってCookieを生成します。
     *
     *  @param value Set-Cookieヘッダの値
     *  @param url Cookieヘッダを設定するURL
     *  @return Cookieインスタンス。生成できない場合は null
     */
    protected Cookie createCookie(String value, URL url) {
        // ローカル操作には Cookie を使用しない。
        if (url.getProtocol().compareTo("file") == 0 || url.getHost() == null || url.getHost().length() == 0)
            return null;

        // Parse errors, and in strict mode also unknown or duplicate attributes, are logged to the
        // debug stream and dropped rather than thrown. One bad header therefore does not stop the
        // others.
        try {
            return new Cookie(value, url, strict);
        } catch (ParseException e) {
            Debug.out.println(e);
        }

        return null;
    }

    //======================================================
    /**
     *  Set-Cookieヘッダに設定された値でCookieを生成します。
     *
     *  @param value Set-Cookieヘッダの値
     *  @param url Cookieヘッダを設定するURL
     */
    public void setCookie(String value, URL url) {
        Cookie cookie = createCookie(value, url);
        if (cookie == null)
            return;
        appendCookie(cookie);
    }

    //======================================================
    /**
     *  Cookieを連結リストに保存します。
     *
     *  @param cookie Cookie
     */
    protected synchronized void appendCookie(Cookie cookie) {
        String domain = cookie.getDomain();
        Cookie c;
        // Walks the list once. A cookie with the same name and path is replaced in place; if the
        // new one has already expired, the old one is unlinked instead and the new one is not
        // stored. Otherwise the new cookie goes to the tail. An expired cookie with no match is
        // still stored and only filtered out when headers are built.
        if ((c = (Cookie)hash.get(domain)) != null) {
            // ドメインの連結リストがすでにある場合
            String name = cookie.getName();
            String path = cookie.getPath();
            while (true) {
                // 名前とパスが一致したら置換する
                if (name.compareTo(c.getName()) == 0 && path.compareTo(c.getPath()) == 0) {
                    long expires = cookie.getExpires();
                    // Expiry -1 means no expires attribute, so only a past timestamp counts as a
                    // deletion.
                    if (expires != -1 && expires < System.currentTimeMillis()) {
                        // 期限切れのCookieが来たので、既存のCookieを削除する
                        if (c.prev == null) {
                            if (c.next != null) {
                                // 先頭の要素で、後続がある場合
                                c = c.next;
                                // The second element becomes the new head. The old head's forward
                                // link and the new head's back link are cleared before the table
                                // entry is updated.
                                c.prev.next = null;
                                c.prev = null;
                                hash.put(domain, c);
                            } else {
                                // 先頭の要素で、リストにこれだけしかない場合
                                hash.remove(domain);
                            }
                        } else if (c.next != null) {
                            // 途中の要素を外す
                            c.prev.next = c.next;
                            c.next.prev = c.prev;
                            c.next = null;
                            c.prev = null;
                        } else {
                            // 末尾の要素を外す
                            c.prev.next = null;
                            c.prev = null;
                        }
                    } else if (c.prev == null) {
                        // The new cookie takes over the old head's successor and becomes the table
                        // entry, so the old cookie is no longer reachable from the list.
                        if (c.next != null) {
                            // 先頭の要素を置き換える
                            cookie.next = c.next;
                            cookie.next.prev = cookie;
                        }
                        hash.put(domain, cookie);
                    } else {
                        // 先頭以外の要素を置き換える
                        cookie.prev = c.prev;
                        // Splices the new cookie between the old one's neighbours.
                        cookie.prev.next = cookie;
                        if (c.next != null) {
                            cookie.next = c.next;
                            cookie.next.prev = cookie;
                        }
                    }
                    break;
                } else if (c.next == null) {
                    // 末尾に追加する
                    c.next = cookie;
                    cookie.prev = c;
                    break;
                }
                c = c.next;
            }
        } else {
            hash.put(domain, cookie);
        }
    }   // appendCookie

    //======================================================
    /**
     *  リクエスト時のCookieを送信します。
     *
     *  @param con HTTP接続先
     */
    public void send(URLConnection con) {
        String s;
        // setRequestProperty only works before the connection is made, so this must run before the
        // request is sent.
        if ((s = getCookie(con.getURL())) != null)
            con.setRequestProperty("Cookie", s);
    }

    //======================================================
    /**
     *  レスポンス時のSet-Cookieを受信します。
     *
     *  @param con HTTP接続先
     */
    public void receive(URLConnection con) {
        String key, value;
        // Index 0 is skipped; for HTTP connections it holds the status line, whose key is null and
        // would end the loop at once.
        int index = 1;  // ヘッダの添字
        while (true) {  // ヘッダの最後まで検索
            // The first null key ends the scan; every Set-Cookie header before it is stored, in
            // header order.
            key = con.getHeaderFieldKey(index);
            if (key == null) {
                // ヘッダの最後
                break;
            }
            // ヘッダ名は大文字小文字を区別しない
            if ((key.toLowerCase()).compareTo("set-cookie") == 0) {
                value = con.getHeaderField(index);
                setCookie(value, con.getURL());
            }
            index++;
        }
    }   // receive

    //======================================================
    /**
     *  Cookieヘッダの値を生成します。
     *
     *  @param list Cookieのリスト(Vector)
     *  @param url URL
     *  @return Cookieのヘッダ文字列。すべて期限切れやパスがマッチしない場合はnull
     */
    private String getCookieString(Vector list, URL url) {
        final int size = list.size();
        // good counts the candidates still in the list. Removed entries are set to null rather
        // than deleted, so indexes stay valid, and in the filtering passes reaching zero returns
        // null at once.
        int good = size;
        // 期限切れと、SSL以外では送信しない secure 属性のCookieを除去する
        long now = System.currentTimeMillis();
        // Secure cookies go only over https, and expired ones are never sent.
        boolean secureChannel = "https".equalsIgnoreCase(url.getProtocol());
        for (int i = 0; i < size; i++) {
            Cookie c = (Cookie)list.elementAt(i);
            if (((c.getExpires() != -1) && (c.getExpires() < now))
                    || (c.isSecure() && !secureChannel)) {
                if (--good == 0)
                    return null;
                list.setElementAt(null, i);
            }
        }
        // パスが一致しないものを除去する
        String path = url.getFile();
        // url.getFile() includes any query string, so '/docs?x=1' is compared as a whole against
        // each cookie path.
        Hashtable pathHash = null;
        for (int i = 0; i < size; i++) {
            Cookie c;
            if ((c = (Cookie)list.elementAt(i)) != null) {
                if (c.isTargetPath(path) == false) {
                    if (--good == 0)
                        return null;
                    list.setElementAt(null, i);
                }
                // The path is recorded for every cookie that reached this pass, even one just
                // removed for a path mismatch, so a recorded path may have no cookie left to send.
                if (pathHash == null)
                    pathHash = new Hashtable();
                pathHash.put(c.getPath(), "");
            }
        }
        // 対象のCookieがない場合
        if (pathHash == null)
            return null;

        // パスの長い順に処理する
        int pathNum = pathHash.size();
        // Starts from the longest recorded path; on equal lengths the first one enumerated wins
        // because the comparison is strict.
        int length  = Integer.MIN_VALUE;
        int index   = 0;
        String[] pathList   = new String[pathNum];  // パス文字列
        int[] pathLen       = new int[pathNum];     // パスの長さ
        int pathIndex = 0;
        Enumeration e = pathHash.keys();
        while (e.hasMoreElements()) {
            path = (String)e.nextElement();
            pathList[pathIndex]     = path;
            pathLen[pathIndex]      = path.length();
            if (length < pathLen[pathIndex]) {
                index   = pathIndex;
                length  = pathLen[pathIndex];
            }
            pathIndex++;
        }

        StringBuffer sb = null;
        // Each round emits all remaining cookies with the current path, marks that path used with
        // MIN_VALUE and picks the longest path left. For URL '/docs/x' with b=1 at '/docs' and a=2
        // at '/', the result is 'b=1; a=2'. The loop ends when good reaches zero, once every
        // remaining cookie's path has been visited.
        while (true) {  // path.lengthの長い順
            path = pathList[index];
            for (int i = 0; i < size; i++) {
                Cookie c;
                if ((c = (Cookie)list.elementAt(i)) != null && (path.compareTo(c.getPath())) == 0) {
                    if (sb == null)
                        sb = new StringBuffer();
                    else
                        sb.append("; ");
                    sb.append(c.getFullValue());
                    if (--good == 0)
                        return sb.toString();
                    list.setElementAt(null, i);
                }
            }

            pathLen[index] = Integer.MIN_VALUE;
            length = Integer.MIN_VALUE;
            for (int i = 0; i < pathList.length; i++) {
                if (length < pathLen[i]) {
                    index   = i;
                    length  = pathLen[i];   // 次のpath.lengthの値
                }
            }
        }
        // NOT REACHED
    }   // getCookieString

}
// CookieManager
