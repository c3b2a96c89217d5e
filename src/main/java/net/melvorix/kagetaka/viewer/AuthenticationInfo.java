/*
 * Keeps login credentials for an HTTP server or proxy and caches them in two ways. realmCache maps
 * a target:protocol:host:port:realm key to one credential object. urlCache maps
 * target:protocol:host:port to a Host, a depth-ordered list of directory paths that already have
 * credentials. The prompting get checks the caches, asks the user on a miss and stores the answer
 * with put, while remove drops a refused realm entry.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Frame;
import java.net.URL;
import java.util.Hashtable;

import net.prinerex.util.Base64;

/**
 * AuthenticationInfo
 */
class AuthenticationInfo {

  // constant

  static final char SERVER = 's';
  static final char PROXY = 'p';

  static final char BASIC = 'b';
  static final char DIGEST = 'd';
  static final char NTLM = 'n';

  // static variable

  private static Hashtable realmCache = new Hashtable(); // <String("target:protocol:host:port:realm"), AuthenticationInfo>
  private static Hashtable urlCache = new Hashtable();   // <String("target:protocol:host:port"), Host>

  // member variable

  private char atype;
  private String realm;
  private String username;
  private String password;
  private String value;
  /**
   * Set once put has stored this object in realmCache, so later puts of the same object only add a
   * path entry.
   */
  private boolean hasCache;

  // constructor

  AuthenticationInfo(String realm, char atype, String username, String password) {
    this.atype = atype;
    this.realm = realm;
    this.username = username;
    this.password = password;
    // Only the Basic scheme gets a precomputed header value: "Basic " plus Base64.encode of
    // "user:password" in the platform default charset; other types leave value null.
    if (atype == BASIC) {
      value = new StringBuffer().
        append("Basic ").
        append(new String(Base64.encode(new StringBuffer().append(username).append(":").append(password).toString().getBytes()))).
        toString();
    }
  }

  // property

  String getValue() {
    return value;
  }

  // method

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append('{');
    sb.append("realm=");
    sb.append(realm);
    sb.append(", user=");
    sb.append(username);
    sb.append('}');
    return sb.toString();
  }

  static AuthenticationInfo get(char target, URL url) {
    return AuthenticationInfo.get(target, url, null, (char)0);
  }

  /**
   * With a realm, the exact realm entry decides; without one, the deepest cached directory that
   * prefixes the request path answers, limited to auth type unless auth is 0.
   */
  static AuthenticationInfo get(char target, URL url, String realm, char auth) {
    StringBuffer sb = AuthenticationInfo.getKey(target, url);
    if (realm != null) {
      sb.append(':');
      sb.append(realm);
      return (AuthenticationInfo)realmCache.get(sb.toString());
    } else {
      Host host = (Host)urlCache.get(sb.toString());
      if (host == null) {
        return null;
      }
      return host.find(AuthenticationInfo.getPath(url), auth);
    }
  }

  static AuthenticationInfo get(boolean retry, Frame parent, char target, URL url, String realm, char auth) {
    // The lock is held across the cache check, the modal dialog and put, so a second caller waits
    // and can then find the first caller's answer in the cache.
    synchronized (AuthenticationInfo.urlCache) {
      AuthenticationInfo authn = AuthenticationInfo.get(target, url, realm, auth);
      if (authn != null) { // not null - cache hit
        return authn;
      }
      authn = AuthorizationDialog.show(parent, url.getHost(), realm, auth, target == AuthenticationInfo.SERVER ? AuthorizationDialog.SERVER : AuthorizationDialog.PROXY);
      if (authn != null) { // not null - put cache
        AuthenticationInfo.put(target, authn, url);
        return authn;
      }
      if (!retry && realm != null) { // retry == false
        StringBuffer sb = AuthenticationInfo.getKey(target, url);
        sb.append(':');
        sb.append(realm);
        realmCache.remove(sb.toString());
      }
      return null; // user cancel
    }
  }

  /**
   * Drops the realm entry when it is authn, an answer the server refused (null: none was sent).
   */
  static void remove(char target, URL url, String realm, AuthenticationInfo authn) {
    StringBuffer sb = AuthenticationInfo.getKey(target, url);
    sb.append(':');
    sb.append(realm);
    if (authn != null) {
      // The two-argument Hashtable remove deletes the entry only while it still maps to authn, so
      // an entry replaced in the meantime is kept.
      realmCache.remove(sb.toString(), authn);
    }
  }

  static void put(char target, AuthenticationInfo authn, URL url) {
    StringBuffer sb = AuthenticationInfo.getKey(target, url);
    String key = sb.toString();
    if (!authn.hasCache) {
      sb.append(':');
      sb.append(authn.realm);
      realmCache.put(sb.toString(), authn);
      authn.hasCache = true;
    }
    synchronized (urlCache) {
      Path path = new Path(AuthenticationInfo.getPath(url), authn);
      Host host = (Host)urlCache.get(key);
      if (host != null) {
        host.add(path);
      } else {
        host = new Host(path);
        urlCache.put(key, host);
      }
    }
  }

  private static StringBuffer getKey(char target, URL url) {
    StringBuffer sb = new StringBuffer(256);
    sb.append(target);
    sb.append(':');
    sb.append(url.getProtocol().toLowerCase());
    sb.append(':');
    sb.append(url.getHost().toLowerCase());
    sb.append(':');
    sb.append(url.getPort());
    return sb;
  }

  private static String getPath(URL url) {
    String path = url.getFile();
    if (path == null || path.length() == 0 || path.charAt(0) == '?') {
      return "/";
    }
    int queryIndex = path.indexOf('?');
    // Example: "/a/b/c.html?x" has its query at 11 and the last '/' before that at 4, so the path
    // is "/a/b/".
    return AuthenticationInfo.cutPath(path, queryIndex == -1 ? path.length() : queryIndex);
  }
  // directory part (up to and including the last '/') before index
  private static String cutPath(String s, int index) {
    if (index <= 0) {
      return null;
    }
    int slashIndex = s.lastIndexOf('/', index - 1);
    if (slashIndex < 0) {
      return null;
    }
    return s.substring(0, slashIndex + 1);
  }

  // paths of one host, deepest first
  private static final class Host {
    private Path top;
    private Path last;
    private Host(Path path) {
      this.last = path;
      this.top = path;
    }
    private synchronized AuthenticationInfo find(String path, char auth) {
      // The list runs deepest first, so the first prefix match is the most specific directory.
      for (Path p = this.top; p != null; p = p.next) {
        if (path.startsWith(p.path) && (auth == (char)0 || auth == p.auth.atype)) {
          return p.auth;
        }
      }
      return null;
    }
    private synchronized void add(Path path) {
      Path p = this.top;
      int depth = path.depth;
      // The new path goes before the first node of equal or smaller depth, so equal-depth entries
      // stay newest first; if every node is deeper, it is appended at the tail.
      while (p != null) {
        if (p.depth <= depth) {
          if (p.prev == null) {
            p.prev = path;
            path.next = p;
            this.top = path;
          } else {
            path.prev = p.prev;
            path.next = p;
            p.prev.next = path;
            p.prev = path;
          }
          return;
        }
        p = p.next;
      }
      if (this.top == null) {
        this.last = path;
        this.top = path;
      } else {
        this.last.next = path;
        path.prev = this.last;
        this.last = path;
      }
    }
  }

  private static final class Path {
    private String path;
    private int depth;
    private AuthenticationInfo auth;
    private Path next;
    private Path prev;
    private Path(String path, AuthenticationInfo auth) {
      this.path = path;
      this.auth = auth;
      int p = -1;
      int depth = 0;
      // Depth is the count of '/' characters: "/a/b/" has depth 3 and "/" has depth 1.
      while ((p = path.indexOf('/', p + 1)) != -1) {
        ++depth; 
      }
      this.depth = depth;
    }
  }

}
