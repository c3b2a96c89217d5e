package net.melvorix.kagetaka.viewer.cookie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.addin.cookie.Cookie;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class CookieManager extends net.melvorix.kagetaka.addin.cookie.CookieManager {

  private static final String ENCODING = "UTF-8";
  private static final int LF = '\n';

  public static final String YES = "yes";
  public static final String ASC = "asc";
  public static final String NO  = "no";

  private ViewerOption option;
  private File cookieFile;

  public CookieManager(ViewerOption option) {
    super();
    this.option = option;
    strict = option.getPropertyBoolean("cookie.accept.strict", false);
    load(option.getPropertyFile("cookie.path"));
  }

  private synchronized void load(File file) {
    BufferedReader br;
    String line;

    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING));
      cookieFile = file;
      try {
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) {
          continue;
        }
        try {
          appendCookie(new Cookie(line));
        } catch (InvalidObjectException ioe) {
          ;
        }
      }
      } finally {
        br.close();
      }
    } catch (FileNotFoundException fnfe) {
      // do nothing.
    } catch (IOException ioe) {
      Debug.out.println(ioe);
      ioe.printStackTrace(Debug.out);
    }
  }

  public synchronized void save() {
    if (!option.getPropertyBoolean("cookie.save", true))  return;

    File file = option.getPropertyFile("cookie.path");

    if (!ViewerOption.ensureDirectory(file.getParent())) {
      Debug.out.println("Can not create parent dir ("+file+")");
      return;
    }

    BufferedWriter bw;
    Cookie cookie;
    long now;

    try {
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
      try {
      now = System.currentTimeMillis();

      // header
      bw.write("# HTTP Cookie File");
      bw.write(LF);
      bw.write("# http://www.netscape.com/newsref/std/cookie_spec.html");
      bw.write(LF);
      bw.write("# This is a generated file!  Do not edit.");
      bw.write(LF);
      bw.write("# To delete cookies, use the Cookie Manager.");
      bw.write(LF);
      bw.write(LF);  // blank line

      // main
      Enumeration e = hash.keys();
      for (; e.hasMoreElements(); ) {
        cookie = (Cookie)hash.get(e.nextElement());
        while (cookie != null) {
          if (cookie.getExpires() != -1 && cookie.getExpires() > now) {
            cookie.write(bw);
            bw.write(LF);
          }
          cookie = cookie.getNext();
        }
      }
      bw.flush();
      } finally {
        bw.close();
      }

    } catch (IOException ioe) {
      Debug.out.println(ioe);
      ioe.printStackTrace(Debug.out);
    }
  }


  public Cookie createCookie(String data, URL url) {
    return super.createCookie(data, url);
  }

  public void setCookie(Cookie cookie) {
    appendCookie(cookie);
  }

  public synchronized Cookie[] getCookies(boolean reverse) {
    return null;
  }

  public synchronized void showEditor() {
  }
}
