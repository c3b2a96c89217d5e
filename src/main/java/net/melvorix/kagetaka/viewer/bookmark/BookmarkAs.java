/*
 * Modal dialog that takes a title and URL for a new bookmark and lets the user pick a destination
 * folder from a tree of the manager's folders, creating new folders along the way. The tree is
 * built lazily from the root bookmark through Item nodes that list only folder-type bookmarks. New
 * folders go into the tree view only and are recorded as Entry pairs; the bookmark hierarchy
 * itself is not changed here. show returns these entries, with the new bookmark last, for the
 * caller to apply in order.
 */
package net.melvorix.kagetaka.viewer.bookmark;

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
import net.melvorix.kagetaka.viewer.option.ViewerOption;
import net.melvorix.kagetaka.viewer.theme.Theme;

public class BookmarkAs
	extends DialogBox
{
	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.bookmark.Resources";

	private static final int MARGIN = 3;

	private BookmarkManager bm;
	private Frame owner;
	private TextField text;
	private TextField urlText;
	private Tree tree;
	private Bookmark parent;
	/**
	 * Tree node for the manager's root bookmark; new folders attach here when nothing is selected.
	 */
	private Item root;
	/**
	 * Entries for folders made with the New button, in creation order; null until the first folder
	 * is made, and guarded by this dialog's monitor.
	 */
	private Vector entries;

	private Image openfolderImage;
	private Image closefolderImage;

	/**
	 * Any dialog result other than 0 yields null, so folders created before cancelling are dropped
	 * with the dialog.
	 */
	public static Entry[] show( Frame owner, ViewerOption option, String text, String url )
	{
		BookmarkAs dialog = new BookmarkAs(owner, option);
		dialog.setText(text);
		dialog.setURL(url);
		dialog.show();
		if ( dialog.getResult() != 0 ) {
			return null;
		}
		return dialog.getAddedEntries();
	}

	public BookmarkAs( Frame owner, ViewerOption option )
	{
		super(owner, 1);

		setTitle(getMessage("title"));
		setResizable(true);
		setModal(true);

		this.owner = owner;
		bm = option.getBookmarkManager();

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
		mainPanel.setLayout(gbl);

		addToPanel(new Label(getMessage("label.text")), gbl, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		addToPanel(text = new TextField(), gbl, 1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

		addToPanel(new Label(getMessage("label.url")), gbl, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		addToPanel(urlText = new TextField(), gbl, 1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

		addToPanel(new Label(getMessage("label.folder")), gbl, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, insets);
		addToPanel(tree = new Tree(10, 20), gbl, 1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);

		Button folder;
		addToPanel(folder = new Button(getMessage("label.new")), gbl, 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST, insets);
		folder.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				createNewFolder();
			}
		} );

		// Theme
		Theme theme = option.getThemeManager().getTheme();
		openfolderImage = theme.getImage("bookmark.openfolder", getToolkit());
		closefolderImage = theme.getImage("bookmark.closefolder", getToolkit());

		/*
		 * Tree
		 */
		tree.setRootTreeItem(root = new Item(null, bm.getRootBookmark()));
		tree.setBackground(SystemColor.window);

		pack();
	}

	private String getMessage( String key )
	{
		if ( key == null )
			return "";

		return Resource.getMessage(RESOURCE, "bookmarkas." + key, null);
	}

	public String getText()
	{
		return text.getText();
	}

	public void setText( String value )
	{
		text.setText(value);
	}

	public String getURL()
	{
		return urlText.getText();
	}

	public void setURL( String value )
	{
		urlText.setText(value);
	}

	/**
	 * The selected node's bookmark, or null with no selection; Entry turns null into the root
	 * folder.
	 */
	public Bookmark getParentBookmark()
	{
		Item item = (Item) (tree.getSelectedTreeItem());
		if ( item == null )
			return null;

		return item.bookmark;
	}

	public void setParentBookmark( Bookmark value )
	{
		parent = value;
	}

	/**
	 * The bookmark's entry goes after the folder entries, so a bookmark placed in a just-created
	 * folder follows the entry that creates that folder. With no new folders, a one-element array
	 * is returned and the vector stays null.
	 */
	public synchronized Entry[] getAddedEntries()
	{
		Entry entry = new Entry(getParentBookmark(), new Bookmark(getText(), getURL()));
		if ( entries == null )
			return new Entry[]{entry};

		entries.addElement(entry);

		Entry[] es = new Entry[entries.size()];
		entries.copyInto(es);
		return es;
	}

	public synchronized void removeAllAddedEntries() { entries = null; }

	/**
	 * A null name ends the method with no change; an empty name still creates a folder.
	 */
	private void createNewFolder()
	{
		String name = InputBox.show(owner, getMessage("newfolder.message"), getMessage("newfolder.title"), "", false);
		if ( name == null )
			return;

		Item item;
		synchronized ( this ) {
			if ( entries == null )
				entries = new Vector();

			Bookmark bookmark = new Bookmark(name);
			// The parent is the folder selected at this moment, so a folder made inside another
			// new folder points at that earlier entry's bookmark, which comes before it in the
			// vector.
			entries.addElement(new Entry(getParentBookmark(), bookmark));

			item = (Item) tree.getSelectedTreeItem();
			if ( item == null )
				item = root;

			// Only the tree gets the new node; the parent Bookmark's own child list is left as it
			// was.
			item.addLastChild(new Item(item, bookmark));
		}

		// Runs outside the lock, once the node is in place.
		tree.refresh();
	}

	/**
	 * Children whose type is not 1 are skipped, so the tree shows folders alone.
	 */
	private Vector createFolder( Item parent, Vector bookmarks )
	{
		Vector v = new Vector();
		for ( int i = 0; i < bookmarks.size(); i++ ) {
			Bookmark b = (Bookmark) (bookmarks.elementAt(i));
			// only folders are listed
			if ( b.getType() != 1 )
				continue;

			v.addElement(new Item(parent, b));
		}
		return v;
	}

	private final class Item
		implements TreeItem
	{
		private Item parent;
		private Bookmark bookmark;
		private Vector items;

		private Item( Item parent, Bookmark bookmark )
		{
			this.parent = parent;
			this.bookmark = bookmark;
		}

		public Image getTreeIcon( boolean opened )
		{
			return (opened ? openfolderImage : closefolderImage);
		}

		public String getTreeLabel()
		{
			return bookmark.getText();
		}

		/**
		 * Built once on first request and cached; later additions go into this cached vector.
		 */
		public Vector getTreeItems()
		{
			if ( items != null )
				return items;

			return items = createFolder(this, bookmark.getBookmarks());
		}

		private void addLastChild( Item item )
		{
			// Building the cache first matters: if it were built later from the bookmark's
			// children, it would miss the new item, which is not among them.
			Vector v = getTreeItems();
			if ( v == null )
				return;

			v.addElement(item);
			item.parent = this;
		}
	}

	public final class Entry
	{
		public final Bookmark parent;
		public final Bookmark bookmark;

		private Entry( Bookmark parent, Bookmark bookmark )
		{
			// A null parent, meaning no folder was selected, becomes the manager's root bookmark.
			if ( parent == null )
				parent = bm.getRootBookmark();

			this.parent = parent;
			this.bookmark = bookmark;
		}
	}
}
