/*
 * Wraps a URL connection as viewer content, adding load-progress reporting, content-type sniffing
 * and cache bookkeeping. When the declared major type does not fit the requested type mask,
 * getObject reads the first eight bytes and picks an image type from their signature. It then
 * finds a content handler by turning that type into a class name under a list of package prefixes.
 * Handlers that are found go into a static table shared by every instance. An optional cache entry
 * counts how often validateExpiration checks the content, which limits reuse when only
 * Last-Modified or ETag is known; getCachePath and removeCache act only on caching connections or
 * file URLs.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.addin.java2.LangWrapper;
import net.melvorix.kagetaka.addin.java2.NETBWrapper;
import net.melvorix.kagetaka.io.MeteredInputStream;
import net.melvorix.kagetaka.net.HttpURLConnectionWrapper;
import net.melvorix.kagetaka.net.URLConnectionWrapper;
import net.melvorix.kagetaka.protocol.CacheSupported;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.util.ContentHeaderParser;
import net.melvorix.kagetaka.util.ContentType;
import net.melvorix.kagetaka.util.Environment;
import net.melvorix.kagetaka.util.StringUtils;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class ViewerContent extends Content {

  /**
   * Bundle name used by Chatty to build the load-progress message.
   */
  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";

  /**
   * The property is read as a pipe-separated list of package prefixes; the fixed prefix below is
   * always appended last, so configured packages are searched first.
   */
  private static final String CONTENT_PATH_PROPERTY = "java.content.handler.pkgs";
  private static final String CONTENT_CLASS_PREFIX = "sun.net.www.content";

  private static ContentHandlerFactory factory;

  /**
   * Maps a MIME type string to a handler instance across all ViewerContent objects; only
   * successful lookups are stored, so a type with no handler is searched again on every call.
   */
  private static Hashtable handlers = new Hashtable();

  private CacheEntry cacheEntry;
  private int validTimes = 1;

  /**
   * Content fetched fresh; ssl may be null when the connection carries no certificate.
   */
  public ViewerContent(URLConnection con,
      SSLCertification ssl) {
    super(con);
    this.sslCertification = ssl;
  }

  /**
   * Builds content from a cache entry, taking its stored certificate; cacheEntry must not be null,
   * and keeping it makes isCached true and lets validateExpiration count uses.
   */
  public ViewerContent(URLConnection con, CacheEntry cacheEntry) {
    this(con, cacheEntry.sslCertification);
    this.cacheEntry = cacheEntry;
  }

  public synchronized InputStream getInputStream(Reporter r)
      throws IOException {
    InputStream is = super.getInputStream(r);
    // Chatty divides by contentLength, so progress is only metered when a reporter exists and the
    // length is known and positive; otherwise the plain stream is returned.
    if (is != null && r != null && contentLength > 0) {
      is = new Chatty(this, is, r);
    }
    return is;
  }
  
  public synchronized Object getObject(int type) throws IOException {
    if (object != null) {
      return object;
    }
    // containsType answers true for major types other than image, text and audio, so sniffing only
    // runs when one of those three was declared and its bit is missing from the mask, e.g.
    // text/html requested with mask 2 gives 2 & 1 == 0.
    if (!containsType(type)) {
      Debug.out.println("### WARING ### : ViewerContent.getObject" +
          " : invalid content-type : " + type + ", " + contentType);
      if (connection instanceof HttpURLConnection) {
        int code = ((HttpURLConnection)connection).getResponseCode();
        // リダイレクトやエラー応答は判定の対象外
        if (code >= 300) {
          return null;
        }
      }
      // Marking needs a stream that supports it, so a plain stream is buffered first; the same
      // stream is later handed to the handler.
      InputStream is = connection.getInputStream();
      if (!is.markSupported()) {
        is = new BufferedInputStream(is);
      }
      // The mark allows the eight peeked bytes to be pushed back by reset, so the handler still
      // reads the data from its first byte; read gives -1 past the end, which matches no
      // signature.
      is.mark(8);
      int c1 = is.read();
      int c2 = is.read();
      int c3 = is.read();
      int c4 = is.read();
      int c5 = is.read();
      int c6 = is.read();
      int c7 = is.read();
      int c8 = is.read();
      is.reset();
      is.mark(-1);
      ContentType newContentType = null;
      // Each branch compares the leading bytes with a fixed signature for the type it sets: four
      // bytes for the first and third, three for the second, all eight for the last; with no match
      // newContentType stays null and the superclass path runs.
      if (c1 == 0x47 && c2 == 0x49 && c3 == 0x46 && c4 == 0x38) {
        newContentType = new ContentType("image", "gif");
      } else if (c1 == 0xFF && c2 == 0xD8 && c3 == 0xFF) {
        newContentType = new ContentType("image", "jpeg");
      } else if (c1 == 0x23 && c2 == 0x64 && c3 == 0x65 && c4 == 0x66) {
        newContentType = new ContentType("image", "x-xbitmap");
      } else if (c1 == 0x89 && c2 == 0x50 && c3 == 0x4E && c4 == 0x47 &&
          c5 == 0x0D && c6 == 0x0A && c7 == 0x1A && c8 == 0x0A) {
        newContentType = new ContentType("image", "png");
      } 
      Debug.out.println("### WARING ### : ViewerContent.getObject" +
        " : reset content-type : " + newContentType);
      if (newContentType != null) {
        ContentHandler ch = getContentHandler(newContentType.toString());
        if (ch != null) {
          // The handler reads through a wrapper connection built on the already peeked stream, so
          // no second request is made.
          object = ch.getContent(createURLConnection(is));
          if (object != null) {
            // An ImageProducer result becomes an Image through the default toolkit; contentType is
            // replaced only after a non-null result, so a failed sniff keeps the declared type.
            if (object instanceof ImageProducer) {
              object = Toolkit.getDefaultToolkit().
                  createImage((ImageProducer)object);
            }
            contentType = newContentType;
            return object;
          }
        }
      }
    }
    // Reached when the type already fits, when the response code is below 300 but no signature or
    // handler matched, or when the handler returned null.
    return super.getObject(type);
  }

  public boolean isCached() {
    return cacheEntry != null;
  }

  /**
   * The name comes from the Content-Disposition filename parameter, then the content type's
   * filename parameter, then the last part of the URL; an unparsable header is ignored and the
   * next source is used.
   */
  public String getFileName() {
    String name = null;
    String cd = connection.getHeaderField("Content-Disposition");
    if (cd != null) {
      try {
        ContentHeaderParser.Data d =
          ContentHeaderParser.parse(cd);
        name = (String)d.parameters.get("filename");
      } catch (ParseException pe) {
      }
    }
    if (name == null) {
      name = contentType.getParameter("filename");
    }
    if (name == null) {
      name = StringUtils.getFile(url);
    }
    return name;
  }

  private SSLCertification sslCertification;

  public SSLCertification getSSLCertification() {
    return sslCertification;
  }

  /**
   * The use counter is bumped before any branch, so every check counts even when an expiry time
   * decides. With cache.valid.times left at 1, a count of 1 passes and 2 fails until resetTimes;
   * without a cache entry the count stays 0 and the validator branch always passes.
   */
  boolean validateExpiration(ViewerOption option, Request request) {
    int times = 0;
    if( this.cacheEntry != null ){ times = this.cacheEntry.incrementTimes(); }

    if( this.expiration > 0L ){
      return (this.expiration > System.currentTimeMillis());
    }else if( request.parent != null ){
      // 親Request内のContent.
      return true;
    }else if( lastModified > 0L || eTag!=null ){
      return times <= option.getPropertyInteger("cache.valid.times", 1);
    }else{
      return false;
    }
  }

  String getCachePath(){
    // Connections with their own cache report its path; other protocols except file give null.
    if( this.connection instanceof CacheSupported ){
      return ((CacheSupported)this.connection).getCachePath();
    }else if( this.url.getProtocol().toLowerCase().compareTo("file") == 0 ){
      String path = this.url.getFile();
      // On Windows a URL file part such as /C:/dir/a.html loses its leading slash and becomes
      // C:\dir\a.html.
      if( Environment.isWindows ){
        path = path.substring(1);
        path = path.replace('/',File.separatorChar);
      }
      return path;
    }
    return null;
  }

  void removeCache(){
    // Does nothing for connections that keep no cache of their own.
    if( this.connection instanceof CacheSupported ){
      ((CacheSupported)this.connection).removeCache();
    }
  }

  void resetTimes(){
    // Restarts the use count that validateExpiration compares with cache.valid.times.
    if( this.cacheEntry != null ){ this.cacheEntry.resetTimes(); }
  }
  
  /*---------------
    inner facility
    --------------*/
  private boolean containsType(int type) {
    // Maps the major type to a mask bit (text 1, image 2, audio 4) and tests it against the
    // requested type.
    String t = contentType.getType();
    int res = 0;
    if (t.compareTo("image") == 0) {
      res = 2;
    } else if (t.compareTo("text") == 0) {
      res = 1;
    } else if (t.compareTo("audio") == 0) {
      res = 4;
    } else {
      return true;
    }
    return (type & res) != 0;
  }

  /**
   * Returns a handler from the shared table or loads one; null means no prefix gave a usable
   * class, and nothing is stored.
   */
  private ContentHandler getContentHandler(String type)
      throws UnknownServiceException {
    ContentHandler ch = (ContentHandler)handlers.get(type);
    if (ch != null) {
      return ch;
    }
    if ((ch = lookupContentHandlerClassFor(type)) == null) {
      return null;
    }
    handlers.put(type, ch);
    return ch;
  }

  private ContentHandler lookupContentHandlerClassFor(String type) {
    String typeName = convertTypeToPackageName(type);
    String packagePrefixList = getContentHandlerPkgPrefixes();
    StringTokenizer packagePrefixIter =
        new StringTokenizer(packagePrefixList, "|");
    while (packagePrefixIter.hasMoreTokens()) {
      String prefix = packagePrefixIter.nextToken().trim();
      try {
        String cname = prefix + "." + typeName;
        Class cls = null;
        try {
          cls = Class.forName(cname);
        } catch (ClassNotFoundException e) {
          LangWrapper lw = LangWrapper.getInstance();
          if (lw != null) {
            ClassLoader cl = lw.getSystemClassLoader();
            if (cl != null) {
              cls = cl.loadClass(cname);
            }
          }
        }
        if (cls == null) {
          continue;
        }
        return (ContentHandler)cls.newInstance();
      } catch (Exception e) {
        e.printStackTrace(Debug.out);
      }
    }
    return null;
  }

  /**
   * Lower-cases the type, turns the slash into a package dot and any other character that is not a
   * letter or digit into an underscore, e.g. image/x-xbitmap gives image.x_xbitmap.
   */
  private String convertTypeToPackageName(String type) {
    type = type.toLowerCase();
    int len = type.length();
    char[] nm = new char[len];
    type.getChars(0, len, nm, 0);
    for (int i = 0; i < len; i++) {
      char c = nm[i];
      if (c == '/') {
        nm[i] = '.';
      } else if (!( ('A' <= c && c <= 'Z') ||
                    ('a' <= c && c <= 'z') ||
                    ('0' <= c && c <= '9') )) {
        nm[i] = '_';
      }
    }
    return new String(nm);
  }

  private String getContentHandlerPkgPrefixes() {
    String packagePrefixList = System.getProperty(CONTENT_PATH_PROPERTY, "");
    if (packagePrefixList != "") {
      packagePrefixList += "|";
    }
    return packagePrefixList + CONTENT_CLASS_PREFIX;
  }

  /**
   * The HTTP wrapper keeps the HttpURLConnection type for handlers that check response details;
   * NETBWrapper, when present, takes precedence over both.
   */
  private URLConnection createURLConnection(InputStream is) {
    NETBWrapper nw = NETBWrapper.getInstance();
    if (nw != null) {
      return nw.getURLConnectionWrapper(url, connection, is);
    }
    if (connection instanceof HttpURLConnection) {
      return new HttpURLConnectionWrapper(url,
          (HttpURLConnection)connection, is);
    }
    return new URLConnectionWrapper(url, connection, is);
  }

  /**
   * Turns the byte count passed to changed into a percentage of contentLength and reports load
   * progress through the reporter.
   */
  private static final class Chatty extends MeteredInputStream {

    private Reporter reporter;
    private String name;
    private int percent;
    private final ViewerContent content;

    private Chatty(ViewerContent c, InputStream in, Reporter r) {
      super(in);
      this.content = c;
      this.percent = 0;
      this.reporter = r;
      this.name = content.url.toString();
    }

    protected void changed(long cl) {
      // For 512 of 2048 bytes n is 25; n is capped at 99, so progress never shows as finished from
      // this stream.
      int n = (int)(cl * 100 / content.contentLength);
      if (n >= 100) {
        n = 99;
      }
      // A message is sent only when the percentage changes and the stored value is above zero; it
      // carries the URL and the stored percent, which is then replaced by n.
      if (n != percent) {
        if (percent > 0) {
          reporter.report(801, 3, 3,
              content, 0, 0, "LOAD",
              Resource.getMessage(RESOURCE, "content.load.percent",
              new Object[] {name, new Integer(percent)}));
        }
        percent = n;
      }
    }
  }
}
