package net.melvorix.kagetaka.addin.form;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Vector;

/**
 * フォームの送信データ。
 * <p>
 * Either an application/x-www-form-urlencoded body, already encoded by Form, or a
 * multipart/form-data body built from Items when it is sent. The multipart layout must stay in
 * step with the length Form counts ahead: per part "--boundary\r\n", the Content-Disposition line
 * (with "; filename=" and a Content-Type line for a file), an empty line, the value or the file's
 * bytes and "\r\n"; at the end "--boundary--\r\n".
 */
class PostData implements net.melvorix.kagetaka.rendering.PostData {
  private String query;
  private Vector items;
  private String boundary;
  private int length;
  private String encoding;

  /**
   * @param query URL エンコード済みの name=value の並び
   */
  PostData(String query) {
    this.query = query;
  }

  /**
   * @param items 送信する Item の並び
   * @param boundary 区切り文字列
   * @param length 本体のバイト数
   * @param encoding 名前と値の文字コード。null なら既定
   */
  PostData(Vector items, String boundary, int length, String encoding) {
    this.items = items;
    this.boundary = boundary;
    this.length = length;
    this.encoding = encoding;
  }

  public void send(URLConnection connection) throws IOException {
    byte[] body = null;
    connection.setDoOutput(true);
    if (boundary == null) {
      body = query.getBytes("ISO-8859-1");
      connection.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Length", String.valueOf(body.length));
    }
    else {
      connection.setRequestProperty("Content-Type",
                                    "multipart/form-data; boundary=" + boundary);
      connection.setRequestProperty("Content-Length", String.valueOf(length));
    }
    OutputStream out = connection.getOutputStream();
    try {
      if (body != null) {
        out.write(body);
      }
      else {
        writeParts(out);
      }
      out.flush();
    }
    finally {
      out.close();
    }
  }

  private void writeParts(OutputStream out) throws IOException {
    for (int i = 0; i < items.size(); i++) {
      Item item = (Item)items.elementAt(i);
      write(out, "--" + boundary + "\r\n");
      write(out, "Content-Disposition: form-data; name=\"");
      write(out, item.name);
      write(out, "\"");
      if (item.contentType == null) {
        write(out, "\r\n\r\n");
        write(out, item.value);
      }
      else {
        // The value is the path of the file; only its name is sent, then its bytes.
        File file = new File(item.value);
        write(out, "; filename=\"");
        write(out, file.getName());
        write(out, "\"\r\nContent-Type: " + item.contentType + "\r\n\r\n");
        if (file.isFile()) {
          InputStream in = new FileInputStream(file);
          try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
              out.write(buf, 0, n);
            }
          }
          finally {
            in.close();
          }
        }
      }
      write(out, "\r\n");
    }
    write(out, "--" + boundary + "--\r\n");
  }

  /**
   * Writes s in the form's encoding, or in the platform default when it is null.
   */
  private void write(OutputStream out, String s) throws IOException {
    out.write(encoding == null ? s.getBytes() : s.getBytes(encoding));
  }

  /**
   * マルチパートの 1 項目。
   */
  static class Item {
    final String name;
    final String value;
    final String contentType;

    /**
     * @param name 名前
     * @param value 値。ファイルならそのパス
     * @param contentType ファイルの Content-Type。ファイルでなければ null
     */
    Item(String name, String value, String contentType) {
      this.name = name;
      this.value = value;
      this.contentType = contentType;
    }
  }
}
