package net.melvorix.kagetaka.bookmarks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import net.melvorix.kagetaka.build.ParseException;
import net.melvorix.kagetaka.build.Tag;
import net.melvorix.kagetaka.build.TagReader;
import net.melvorix.kagetaka.option.ViewerOption;
import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.util.ContentType;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * Bookmark Manager.<br>
 * ブックマークはルートフォルダの配下にツリー状に構成される.
 *
 */
public class BookmarkManager {

    /**
     * ルートの名前
     */
    private final static String ROOT_NAME = "/";

    /**
     * 改行文字
     */
    private final static int LF = 10;

    private ViewerOption option;
    private BookmarkEditor editor;

    /**
     * ブックマーク:ルート
     */
    private Bookmark rootFolder = new Bookmark(ROOT_NAME);

    /**
     * ブックマークファイルの文字コードが確定しているか
     */
    private boolean commitEncoding;

    /**
     * ファイルを途中までしか読めなかった.
     */
    private boolean readFailed;

    /**
     * ブックマークファイルの encoding / charset
     */
    private String encoding;
    private String charset;

    private Hashtable shortcuts = new Hashtable();

    private Object ptFolderLock = new Object();
    private Bookmark ptFolder;

    /**
     * @param option ビューアオプション
     */
    public BookmarkManager(ViewerOption option) {
        this.option = option;
        load(option.getPropertyFile("bookmarks.path"));
    }

    /**
     * ブックマークファイルの読み込み.
     *
     * META タグで文字コードが指定されていた場合は, その文字コードで読み直す.
     */
    private synchronized void load(File file) {
        TagReader tagReader = null;
        this.commitEncoding = false;

        merge:
        for (;;) {
            String text = null;
            String element = null;
            int level = 0;

            Bookmark parent = this.rootFolder, b = parent;
            Vector bookmarks = this.rootFolder.getBookmarks();
            Stack stack = new Stack();

            if (tagReader != null) {
                try { tagReader.close(); } catch (IOException e) { }
            }

            // reset data
            bookmarks.removeAllElements();

            try {
                tagReader = createTagReader(file);
                Tag tag;

                loop:
                for (;;) {
                    if ((tag = tagReader.readTag()) == null)
                        break loop;
                    if (tag.getType() != 1 ||
                        (element = tag.getElement()) == null) {
                        continue loop;
                    }

                    // ===================================================
                    // check META HTTP-EQUIV tag.
                    // ===================================================

                    if (element.compareTo("META") == 0 && !commitEncoding) {
                        if (checkCharset(tag)) {
                            tagReader.close();
                            // re open file and re reading
                            continue merge;
                        }
                        continue loop;
                    }

                    // ===================================================
                    // check after header
                    // ===================================================

                    if (element.compareTo("DL") == 0) {
                        if (tag.isEndTag()) {
                            if (stack.empty())
                                continue loop;
                            parent = (Bookmark)stack.pop();
                            bookmarks = parent.getBookmarks();
                            b = null;
                            continue loop;
                        }
                        if (b != null && b.getType() == 1) {
                            stack.push(parent);
                            parent = b;
                            bookmarks = parent.getBookmarks();
                            b = null;
                            continue loop;
                        }
                        break loop;
                    }

                    if (element.compareTo("HR") == 0) {
                        if (bookmarks == null)
                            continue loop;
                        b = new Bookmark();
                        b.parent = parent;
                        bookmarks.addElement(b);
                        continue loop;
                    }

                    if (element.compareTo("DT") != 0)
                        continue loop;

                    // ===================================================
                    // bookmark text
                    // ===================================================

                    Tag target;
                    if ((target = tagReader.readTag()) == null)
                        break loop;
                    if ((tag = tagReader.readTag()) == null)
                        break loop;
                    text = TextFormat.convertXhtml(
                        tag.getText(),
                        true, true, true, true);
                    if ((tag = tagReader.readTag()) == null)
                        break loop;
                    if (!tag.isEndTag())
                        break loop;

                    b = new Bookmark(text, target);
                    b.parent = parent;
                    bookmarks.addElement(b);

                    if (b.getShortcutURL() != null)
                        this.shortcuts.put(b.getShortcutURL(), b);

                    if (b.getPersonalToolbarFolder() && ptFolder == null)
                        this.ptFolder = b;

                } // loop:

                this.commitEncoding = true;

            } catch (FileNotFoundException e) {
                // no bookmark file.
                return;
            } catch (ParseException e) {
                this.readFailed = true;
                System.out.println(e);
                e.printStackTrace(System.out);
            } catch (IOException e) {
                this.readFailed = true;
                System.out.println(e);
                e.printStackTrace(System.out);
            }

            if (tagReader != null) {
                try { tagReader.close(); } catch (IOException e) { }
            }
            break merge;
        } // merge
    }

    /**
     * ブックマークファイルに保存する.
     */
    public synchronized void save() {
        final String METAHEAD1 =
            "<!DOCTYPE NETSCAPE-Bookmark-file-1>"; //$NON-NLS-1$
        final String METAHEAD2 =
            "<!-- This is an automatically generated file.\n"; //$NON-NLS-1$
        final String METAHEAD3 =
            "It will be read and overwritten.\n"; //$NON-NLS-1$
        final String METAHEAD4 =
            "Do Not Edit! -->"; //$NON-NLS-1$
        final String METAHEAD5 =
            "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html"; //$NON-NLS-1$
        final String METAHEAD5LAST =
            "\">"; //$NON-NLS-1$
        final String METAHEAD6 =
            "<TITLE>Bookmarks</TITLE>\n" + //$NON-NLS-1$
            "<H1>Bookmarks</H1>\n\n" + //$NON-NLS-1$
            "<DL><p>"; //$NON-NLS-1$

        final String FOOTTAG =
            "</DL><p>"; //$NON-NLS-1$

        File file = option.getPropertyFile("bookmarks.path");
        BufferedWriter bw = null;

        if (this.readFailed) {
            // the tree holds only the first part of the file: keep the file as .bak
            File backup = new File(file.getPath() + ".bak");
            backup.delete();
            file.renameTo(backup);
            this.readFailed = false;
        }

        try {

            if (!this.commitEncoding) {
                this.charset = "UTF-8"; //$NON-NLS-1$
                this.encoding = Charset.toEncoding("UTF-8"); //$NON-NLS-1$
            }

            for (;;) {

                try {

                    FileOutputStream fos = new FileOutputStream(file);
                    OutputStreamWriter osw;

                    if (this.encoding != null)
                        osw = new OutputStreamWriter(fos, this.encoding);
                    else
                        osw = new OutputStreamWriter(fos);

                    bw = new BufferedWriter(osw);

                    String down = (this.charset != null) ?
                        METAHEAD5 + "; charset=" + this.charset :
                        METAHEAD5; //$NON-NLS-1$

                    bw.write(METAHEAD1);
                    bw.write(LF);
                    bw.write(METAHEAD2);
                    bw.write(METAHEAD3);
                    bw.write(METAHEAD4);
                    bw.write(LF);
                    bw.write(down + METAHEAD5LAST);
                    bw.write(LF);
                    bw.write(METAHEAD6);
                    bw.write(LF);

                    Vector bookmarks = getBookmarks();
                    if (bookmarks != null) {
                        for (int i = 0; i < bookmarks.size() ; i ++)
                            ((Bookmark)bookmarks.elementAt(i)).write(bw, 1);
                    }

                    bw.write(FOOTTAG);
                    bw.write(LF);
                    bw.flush();

                    break;

                } catch (CharConversionException e) {

                    if (this.commitEncoding)
                        throw e;

                    if (bw != null) {
                        try { bw.close(); } catch (IOException e2) { }
                        bw = null;
                    }

                    this.commitEncoding = true;
                    this.encoding = null;
                    this.charset = null;

                }

            } // for

        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace(System.out);
        }

        if (bw != null) {
            try { bw.close(); } catch (IOException e) { }
        }

        return;
    }

    /**
     * ルートフォルダを返す.
     */
    public Bookmark getRootBookmark() {
        return this.rootFolder;
    }

    /**
     * @return ブックマークの一覧 null/空リスト
     */
    public Vector getBookmarks() {
        if (this.rootFolder == null)
            return null;
        return this.rootFolder.getBookmarks();
    }

    /**
     * ブックマークエディタ画面を表示する.
     */
    public synchronized void showEditor() {
        if (this.editor == null || !this.editor.isVisible())
            this.editor = new BookmarkEditor(this.option);
        this.editor.show();
    }

    /**
     * ブックマークショートカットを解決する.
     *
     * @param shortcut ショートカット
     * @return URLまたはnull
     */
    public String resolveShortcut(String shortcut) {
        if (shortcut == null || shortcut.length() == 0)
            return null;
        if (shortcut.indexOf(':') != -1)
            return null;

        int p;

        p = shortcut.indexOf(' ');
        if (p == -1)
            p = shortcut.indexOf('\u3000');

        String key = shortcut;
        String option = null;
        if (p != -1) {
            key = shortcut.substring(0, p).trim();
            option = shortcut.substring(p + 1).trim();
        }

        Bookmark b = (Bookmark)this.shortcuts.get(key);
        if (b == null)
            return null;

        if (!checkInTree(b))
            return null;

        String url = b.getURLText();
        if (option != null && option.length() > 0) {
            option = URLEncoder.encode(option);
            // %s を引数で置き換える. 無い場合は末尾に付加する
            if ((p = url.lastIndexOf("%s")) != -1) { //$NON-NLS-1$
                url = url.substring(0, p) + option + url.substring(p + 2);
            } else {
                url = url + option;
            }
        }

        return url;
    }

    public Bookmark getPersonalToolbarFolder() {
        synchronized (this.ptFolderLock) {
            if (this.ptFolder == null)
                return null;
            if (!checkInTree(this.ptFolder))
                this.ptFolder = null;
            return this.ptFolder;
        }
    }

    void setPersonalToolbarFolder(Bookmark b) {
        if (b.getType() != 1)
            throw new IllegalArgumentException("not folder");
        if (!checkInTree(b))
            throw new IllegalArgumentException("invalid bookmark");
        synchronized (this.ptFolderLock) {
            if (this.ptFolder != null)
                this.ptFolder.setPersonalToolbarFolder(false);
            this.ptFolder = b;
            this.ptFolder.setPersonalToolbarFolder(true);
        }
    }

    boolean changeShortcut(String ov, String nv, Bookmark b) {
        if ((ov == null || ov.length() == 0) &&
            (nv == null || nv.length() == 0))
            return true;
        if (ov != null && nv != null && ov.compareTo(nv) == 0)
            return true;
        if (nv == null || nv.length() == 0) {
            this.shortcuts.remove(ov);
            return true;
        }
        synchronized (this.shortcuts) {
            if (this.shortcuts.containsKey(nv))
                return false;
            if (ov != null)
                this.shortcuts.remove(ov);
            this.shortcuts.put(nv, b);
            return true;
        }
    }

    private TagReader createTagReader(File file) throws IOException {
        final int closingCount = 2;
        for (int i = 0; i < closingCount; i ++) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                InputStreamReader isr;
                if (this.encoding != null)
                    isr = new InputStreamReader(fis, this.encoding);
                else
                    isr = new InputStreamReader(fis);
                return new TagReader(new BufferedReader(isr), null);
            } catch (UnsupportedEncodingException e) {
                if (fis != null) {
                    try { fis.close(); } catch (IOException e2) { }
                }
                this.encoding = null;
            }
        }
        throw new IOException("Can not open `" + file + "'");
    }

    /**
     * @return 新しい文字コードが検出された場合true
     */
    private boolean checkCharset(Tag tag) {
        Hashtable param = tag.getAttribute();
        String s;
        if ((s = (String)param.get("HTTP-EQUIV")) == null) //$NON-NLS-1$
            return false;
        if (s.toLowerCase().compareTo("content-type") != 0) //$NON-NLS-1$
            return false;
        if ((s = (String)param.get("CONTENT")) == null) //$NON-NLS-1$
            return false;
        String charset = null;
        try {
            charset =
                new ContentType(s).getParameter("charset"); //$NON-NLS-1$
        } catch (java.text.ParseException e) {
        }
        if (charset == null)
            return false;
        this.commitEncoding = true;
        if (this.charset != null && this.charset.compareTo(charset) == 0)
            return false;
        this.charset = charset;
        String encoding = Charset.toEncoding(charset);
        if (encoding == null)
            return false;
        if (this.encoding != null && this.encoding.compareTo(encoding) == 0)
            return false;
        this.encoding = encoding;
        return true;
    }

    private boolean checkInTree(Bookmark b) {
        for (b = b.parent; b != this.rootFolder; b = b.parent) {
            if (b == null)
                return false;
        }
        return true;
    }

}
