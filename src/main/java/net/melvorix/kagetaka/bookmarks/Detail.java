/*
 * Shows a modal dialog that edits one bookmark's text, URL and shortcut, or a new empty bookmark
 * when none is given. The fields are filled from the bookmark in show. They are written back only
 * when the dialog closes with action 0, through saveBookmark, which checks the shortcut with the
 * BookmarkManager and then the URL before the text is stored. The static show returns the edited
 * bookmark, or null for any other result.
 */
package net.melvorix.kagetaka.bookmarks;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.net.MalformedURLException;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.awt.MessageBox;

/**
 * Bookmarkの詳細を設定する.
 *
 */
public class Detail extends DialogBox {

    private static final String RESOURCE =
        "net.melvorix.kagetaka.bookmarks.Resource";

    private static final int MARGIN = 3;

    private Frame owner;
    private BookmarkManager bm;
    private TextField text;
    private TextField urlText;
    private TextField shorCut;
    private Bookmark bookmark;

    /**
     * A non-null b is changed in place and the same object is returned; for null, the new bookmark
     * made by setBookmark comes back.
     */
    public static Bookmark show(Frame owner, BookmarkManager bm,
                                Bookmark b) {
        Detail dialog = new Detail(owner, bm);
        dialog.setBookmark(b);
        dialog.show();
        if (dialog.getResult() != 0)
            return null;
        return dialog.getBookmark();
    }

    public Detail(Frame owner, BookmarkManager bm) {

        super(owner, 1);

        setResizable(false);
        setModal(true);

        this.owner = owner;
        this.bm = bm;

        GridBagLayout gbl = new GridBagLayout();
        Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

        mainPanel.setLayout(gbl);

        addToPanel(new Label(getMessage("label.text")), gbl,
            0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.WEST, insets);
        addToPanel(text = new TextField(40), gbl,
            1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER, insets);

        addToPanel(new Label(getMessage("label.url")), gbl,
            0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.WEST, insets);
        addToPanel(urlText = new TextField(40), gbl,
            1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER, insets);

        addToPanel(new Label(getMessage("label.sc")), gbl,
            0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
            GridBagConstraints.WEST, insets);
        addToPanel(shorCut = new TextField(40), gbl,
            1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER, insets);

        // Sets a blank bookmark and the new-bookmark title before pack, so show can fill the
        // fields even if setBookmark is never called again.
        setBookmark(null);

        pack();

    }

    private String getMessage(String key) {
        return getMessage(key, null);
    }

    private String getMessage(String key, String[] vals) {
        if (key == null)
            return "";
        return Resource.getMessage(
            RESOURCE,
            "detail." + key,
            vals);
    }

    /**
     * Copies the current bookmark into the fields each time the dialog opens, so they reflect
     * whatever was passed last to setBookmark.
     */
    public void show() {
        text.setText(bookmark.getText());
        urlText.setText(bookmark.getURLText());
        shorCut.setText(bookmark.getShortcutURL());
        super.show();
    }

    public synchronized Bookmark getBookmark() {
        return this.bookmark;
    }

    public synchronized void setBookmark(Bookmark b) {
        if (b == null) {
            this.bookmark = new Bookmark("", "");
            setTitle(getMessage("title.new"));
        } else {
            this.bookmark = b;
            setTitle(getMessage("title.edit"));
        }
    }

    /**
     * Only action 0 runs the save and returns its result; every other action returns true without
     * changing the bookmark.
     */
    protected boolean dialogClosing(int action) {
        if (action == 0)
            return saveBookmark();
        return true;
    }

    /**
     * The shortcut is claimed first, because the manager refuses one already held by another
     * bookmark; the URL is checked next, and text and shortcut are stored only after both succeed.
     */
    private boolean saveBookmark() {
        if (!this.bm.changeShortcut(this.bookmark.getShortcutURL(),
                                    this.shorCut.getText(),
                                    this.bookmark)) {
            MessageBox.show(
                this.owner,
                getMessage("message.invalidsc.text"),
                getMessage("message.invalidsc.title"),
                65536);
            return false;
        }
        try {
            this.bookmark.setURLText(this.urlText.getText());
        } catch (MalformedURLException e) {
            // Undoes the earlier shortcut change by swapping old and new; for example, after the
            // manager's entry moved from g to gg, this call moves it back from gg to g.
            this.bm.changeShortcut(this.shorCut.getText(),
                                   this.bookmark.getShortcutURL(),
                                   this.bookmark);
            MessageBox.show(
                this.owner,
                getMessage(
                    "message.invalidurl.text",
                    new String[] {
                        this.urlText.getText(),
                        e.toString()
                    }),
                getMessage("message.invalidurl.title"),
                65536);
            return false;
        }
        // The bookmark's own shortcut is updated last, because the undo above reads the old value
        // through getShortcutURL.
        this.bookmark.setText(this.text.getText());
        this.bookmark.setShortcutURL(this.shorCut.getText());
        return true;
    }

}
