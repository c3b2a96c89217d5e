/*
 * Shows a modal dialog for adding a bookmark. The user edits its text and URL, picks a target
 * folder in a tree of existing folders, and may create new folders along the way. The tree is
 * built lazily from Item nodes that wrap folder bookmarks, and each new folder is both attached to
 * the tree and recorded as an Entry. On confirmation, show returns the recorded folder entries
 * with the bookmark's own entry last, so a folder always comes before any entry whose parent it
 * is.
 */
package net.melvorix.kagetaka.bookmarks;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.awt.InputBox;
import net.melvorix.kagetaka.awt.Tree;
import net.melvorix.kagetaka.awt.TreeItem;
import net.melvorix.kagetaka.option.ViewerOption;
import net.melvorix.kagetaka.theme.Theme;

/**
 * Adding bookmark dialog.
 * Bookmark登録ダイアログ.
 *
 */
public class BookmarkAs extends DialogBox {

    /**
     * Entry bookmark
     */
    public class Entry {
        public Bookmark parent;
        public Bookmark bookmark;

        /**
         * A null parent, meaning no folder was selected, falls back to the manager's root folder,
         * which matches createNewFolder falling back to the root item.
         */
        private Entry(Bookmark pb, Bookmark b) {
            if (pb == null)
                pb = bm.getRootBookmark();
            this.parent = pb;
            this.bookmark = b;
        }
    }

    private static final String RESOURCE = "net.melvorix.kagetaka.bookmarks.Resource";

    private static final int MARGIN = 3;

    private BookmarkManager bm;
    private Frame owner;
    private TextField text;
    private TextField urlText;
    private Tree tree;
    private Bookmark parent;
    private Item root;
    private Vector entries;
    private Image openfolderImage;
    private Image closefolderImage;

    /**
     * Returns null when the dialog ends with any result other than 0, so folders created before a
     * cancel are dropped along with the bookmark.
     */
    public static Entry[] show(
        Frame owner,
        ViewerOption option,
        String text,
        String url) {

        BookmarkAs dialog = new BookmarkAs(owner, option);
        dialog.setText(text);
        dialog.setURL(url);
        dialog.show();

        if (dialog.getResult() != 0)
            return null;

        return dialog.getAddedEntries();

    }

    /**
     * @param owner 親フレーム
     * @param option ビューアオプション
     */
    public BookmarkAs(Frame owner, ViewerOption option) {
        super(owner, 1);

        // ダイアログの属性の設定
        setTitle(getMessage("title"));
        setResizable(true);
        setModal(true);

        this.owner = owner;
        this.bm = option.getBookmarkManager();

        // Labels go in column 0 and inputs span columns 1 and 2; only the folder tree gets
        // vertical weight, so resizing the dialog grows the tree while the New button stays at its
        // top right.
        GridBagLayout gbl = new GridBagLayout();
        Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

        mainPanel.setLayout(gbl);

        addToPanel(new Label(getMessage("label.text")), gbl,
            0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.WEST, insets);
        addToPanel(text = new TextField(), gbl,
            1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER, insets);

        addToPanel(new Label(getMessage("label.url")), gbl,
            0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.WEST, insets);
        addToPanel(urlText = new TextField(), gbl,
            1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER, insets);

        addToPanel(new Label(getMessage("label.folder")), gbl,
            0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST, insets);
        addToPanel(tree = new Tree(10, 20), gbl,
            1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH,
            GridBagConstraints.CENTER, insets);

        Button folder;
        addToPanel(folder = new Button(getMessage("label.new")), gbl,
            2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.NORTHEAST, insets);

        folder.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    createNewFolder();
                }
        });

        Theme theme = option.getThemeManager().getTheme();
        this.openfolderImage = theme.getImage("bookmark.openfolder", getToolkit());
        this.closefolderImage = theme.getImage("bookmark.closefolder", getToolkit());

        // The root Item has no parent and wraps the manager's root folder; its children are not
        // read until the tree asks for them.
        tree.setRootTreeItem(root = new Item(null, bm.getRootBookmark()));
        tree.setBackground(SystemColor.window);

        pack();

    }

    private String getMessage(String key) {
        if (key == null)
            return "";
        return Resource.getMessage(
            RESOURCE,
            "bookmarkas." + key,
            null);
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public String getURL() {
        return urlText.getText();
    }

    public void setURL(String url) {
        this.urlText.setText(url);
    }

    public Bookmark getParentBookmark() {
        Item item = (Item)tree.getSelectedTreeItem();
        if (item == null)
            return null;
        return item.bookmark;
    }

    /**
     * ブックマークの親フォルダを設定する.
     *
     * @param b 親となるブックマークフォルダ
     */
    public void setParentBookmark(Bookmark b) {
        this.parent = b;
    }

    /**
     * Folder entries come first in creation order and the bookmark entry is appended last; if no
     * folder was created the vector is still null and a one-element array is returned. Example:
     * creating folders A then B and confirming yields [A, B, bookmark].
     */
    public synchronized Entry[] getAddedEntries() {
        Entry entry = new Entry(getParentBookmark(),
                                new Bookmark(getText(), getURL()));
        if (entries == null)
            return new Entry[] { entry };
        entries.addElement(entry);
        Entry[] es = new Entry[entries.size()];
        entries.copyInto(es);
        return es;
    }

    /**
     * すべてのブックマーク追加をリセットする.
     */
    public synchronized void removeAllAddedEntries() {
        this.entries = null;
    }

    private void createNewFolder() {
        String name = InputBox.show(
            owner,
            getMessage("newfolder.message"),
            getMessage("newfolder.title"),
            "");
        // Only a null name stops here; an empty string still creates a folder.
        if (name == null)
            return;

        // The entry list and the tree change together under the dialog's lock, which
        // getAddedEntries also takes; the tree is repainted only after the lock is released.
        synchronized (this) {
            if (entries == null)
                entries = new Vector();
            Bookmark b = new Bookmark(name);
            entries.addElement(new Entry(getParentBookmark(), b));
            Item item = (Item)tree.getSelectedTreeItem();
            if (item == null)
                item = root;
            item.addLastChild(new Item(item, b));
        }

        tree.refresh();
    }

    /**
     * Builds Items, all owned by the given parent, from the folder bookmarks in the list;
     * bookmarks of other types get no tree node.
     */
    private Vector createFolder(Item parent, Vector bookmarks) {
        Vector v = new Vector();
        Bookmark b;
        for (int i = 0; i < bookmarks.size(); i++) {
            b = (Bookmark)bookmarks.elementAt(i);
            // フォルダのみを対象とする
            if (b.getType() == 1)
                v.addElement(new Item(parent, b));
        }
        return v;
    }

    /**
     * Tree node for one folder bookmark; its icons come from the enclosing dialog's theme images.
     */
    private class Item implements TreeItem {
        private Item parent;
        private Bookmark bookmark;
        private Vector items;
        private Item(Item parent, Bookmark bookmark) {
            this.parent = parent;
            this.bookmark = bookmark;
        }
        public Image getTreeIcon(boolean opened) {
            return opened ? openfolderImage : closefolderImage;
        }
        public String getTreeLabel() {
            return bookmark.getText();
        }
        /**
         * The child list is built once and cached, so folders that addLastChild adds later stay in
         * it and are not rebuilt from the bookmark's own list.
         */
        public Vector getTreeItems() {
            if (this.items != null)
                return this.items;
            return this.items = createFolder(this, bookmark.getBookmarks());
        }
        /**
         * この子として追加する.
         */
        private void addLastChild(Item item) {
            // The children are loaded first, so the new item is appended after the existing
            // folders instead of going into an empty list that would hide them.
            Vector v = getTreeItems();
            if (v == null)
                return;
            v.addElement(item);
            item.parent = this;
        }
    }

}
