/*
 * Crash report that posts itself over a URLConnection. The constructor stores the page URL, a
 * title and the throwable's printed stack trace in a Hashtable, and send writes that table as one
 * serialized Java object.
 */
package net.melvorix.kagetaka.viewer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLConnection;
import java.util.Hashtable;

import net.melvorix.kagetaka.rendering.PostData;

public class Bug implements PostData {

  private Hashtable hash = new Hashtable();

  /**
   * Hashtable rejects null values, so url and title must be non-null.
   */
  public Bug(String url, String title, Throwable throwable) {
    this.hash.put("report.crash.data.url", url);
    this.hash.put("report.crash.data.message", title);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    throwable.printStackTrace(pw);
    pw.flush();
    pw.close();
    this.hash.put("report.crash.data.throwable", sw.toString());
  }

  public void send(URLConnection uc) throws IOException {
    uc.setDoOutput(true);
    // The ObjectOutputStream constructor already writes the stream header, so a failure there
    // reaches the caller, unlike failures inside the try block.
    ObjectOutputStream oos = new ObjectOutputStream(uc.getOutputStream());
    try {
      oos.writeObject(this.hash);
      oos.flush();
    } catch (IOException e) {
      // write failures are ignored
    } finally {
      try {
        oos.close();
      } catch (IOException e) {
      }
    }
  }

}
