/*
 * Wraps a file-name field as a form item whose submitted value and snapshot are both the entered
 * path. getContentType works out a MIME type for that path.
 */
package net.melvorix.kagetaka.addin.form;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import net.melvorix.kagetaka.awt.tate.FileField;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.util.ContentType;

/**
 * ファイルフィールド用アイテム。
 */
class ItemFileField extends Item {
    private FileField file;

    ItemFileField(Form form, int id, Status status, String name, String value,
                  FileField file, Object snapshot) {
        super(form, id, status, name, value, file);
        this.file = file;
        if (snapshot != null) {
            file.setFile((String)snapshot);
        }
    }

    String getValue() {
        return file.getFile();
    }

    Object getSnapshot() {
        return file.getFile();
    }

    void reset() {
        file.setFile(defaultValue);
    }

    /**
     * Returns application/octet-stream when the file does not exist, when the detected type is
     * null or unknown, or when building the URL or resolving the path throws. Otherwise it returns
     * the detected type's string form.
     */
    String getContentType() {
        File f = new File(file.getFile());
        if (f.exists()) {
            try {
                // The canonical path turns a relative entry such as docs/a.txt into an absolute
                // path before the file: URL is built.
                URL url = new URL("file:" + f.getCanonicalPath());
                ContentType ct = ContentType.valueOf(null, url);
                if (ct != null &&
                    ct != ContentType.CT_CONTENT_UNKNOWN) {
                    return ct.toString();
                } else {
                    return "application/octet-stream";
                }
            } catch (ParseException e) {
                return "application/octet-stream";
            } catch (MalformedURLException e) {
                return "application/octet-stream";
            } catch (IOException e) {
                return "application/octet-stream";
            }
        } else {
            return "application/octet-stream";
        }
    }
}
