/*
 * Modal dialog that edits a bookmark's text, URL and shortcut keyword in place, or fills a fresh
 * empty bookmark when given null. show copies the bookmark's values into the fields each time it
 * opens. Closing with result 0 runs saveBookmark, which first registers the keyword with the
 * BookmarkManager and then sets the URL. Text and keyword are written to the bookmark only after
 * both steps succeed.
 */
package net.melvorix.kagetaka.viewer.bookmark;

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
 * Bookmark detail
 */
public class Detail
	extends DialogBox
{
	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.bookmark.Resources";

	private static final int MARGIN = 3;

	private Frame owner;
	private BookmarkManager bm;

	private TextField text;
	private TextField urlText;
	private TextField shorCut;
	private Bookmark bookmark;

	/**
	 * Returns the very object passed in, now edited, or the new bookmark when null was given; null
	 * for any result other than 0.
	 */
	public static Bookmark show( Frame owner, BookmarkManager bm, Bookmark bookmark )
	{
		Detail dialog = new Detail(owner, bm);
		dialog.setBookmark(bookmark);
		dialog.show();
		if ( dialog.getResult() != 0 )
			return null;

		return dialog.getBookmark();
	}

	/**
	 * @param owner     Owner frame
	 * @param bm        BookmarkManager
	 */
	public Detail( Frame owner, BookmarkManager bm )
	{
		super(owner, 1);
		setResizable(false);
		setModal(true);

		this.owner = owner;
		this.bm = bm;

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
		mainPanel.setLayout(gbl);

		addToPanel(new Label(getMessage("label.text")), gbl, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		addToPanel(text = new TextField(40), gbl, 1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

		addToPanel(new Label(getMessage("label.url")), gbl, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		addToPanel(urlText = new TextField(40), gbl, 1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

		addToPanel(new Label(getMessage("label.sc")), gbl, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		addToPanel(shorCut = new TextField(40), gbl, 1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

		// Gives show a bookmark to read from even if setBookmark is never called.
		setBookmark(null);
		pack();
	}

	private String getMessage( String key ) { return getMessage(key, null); }

	private String getMessage( String key, String[] args )
	{
		if ( key == null )
			return "";

		return Resource.getMessage(RESOURCE, "detail." + key, args);
	}

	public void show()
	{
		text.setText(bookmark.getText());
		urlText.setText(bookmark.getURLText());
		shorCut.setText(bookmark.getShortcutURL());
		super.show();
	}

	public synchronized Bookmark getBookmark() { return bookmark; }

	public synchronized void setBookmark( Bookmark bookmark )
	{
		if ( bookmark == null ) {
			this.bookmark = new Bookmark("", "");
			setTitle(getMessage("title.new"));

		} else {
			this.bookmark = bookmark;
			setTitle(getMessage("title.edit"));
		}
	}

	/**
	 * Only result 0 checks and saves; any other result leaves the bookmark untouched.
	 */
	protected boolean dialogClosing( int result )
	{
		if ( result == 0 )
			return saveBookmark();

		return true;
	}

	private boolean saveBookmark()
	{
		// This has to run before setShortcutURL, because the old keyword is read from the
		// bookmark. It fails when another bookmark in the tree already holds the new keyword.
		if ( bm.changeShortcut(bookmark.getShortcutURL(), shorCut.getText(), bookmark) == false ) {
			MessageBox.show(owner, getMessage("message.invalidsc.text"), getMessage("message.invalidsc.title"), 65536);
			return false;
		}

		try {
			bookmark.setURLText(urlText.getText());

		} catch ( MalformedURLException ex )
		{
			// Swapping the arguments undoes the registration. Example: with old "g" and new "gg",
			// the first call dropped "g" and mapped "gg". This call finds the bookmark still
			// holding "g", so it drops "gg" and maps "g" back. With no old keyword, it just
			// removes "gg".
			bm.changeShortcut(shorCut.getText(), bookmark.getShortcutURL(), bookmark);
			MessageBox.show(owner, getMessage("message.invalidurl.text", new String[]{urlText.getText(), ex.toString()}), getMessage("message.invalidurl.title"), 65536);
			return false;
		}

		// Reached only when both the keyword and the URL were accepted.
		bookmark.setText(text.getText());
		bookmark.setShortcutURL(shorCut.getText());
		return true;
	}
}
