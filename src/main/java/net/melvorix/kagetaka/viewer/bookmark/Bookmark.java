package net.melvorix.kagetaka.viewer.bookmark;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.parser.Tag;

/**
 * A folder (type 1), a bookmark (type 2) or a separator (type 3) of the bookmark tree.
 */
public class Bookmark implements Cloneable
{
	private static final int LF = 10;

	Bookmark parent;

	private int type;
	private String text;
	private String urlText;
	private URL url;
	private String shortcutURL;
	private boolean personalToolbarFolder;
	private Vector bookmarks;

	/**
	 * A separator.
	 */
	public Bookmark()
	{
		type = 3;
	}

	/**
	 * A folder.
	 */
	public Bookmark( String text )
	{
		type = 1;
		this.text = text;
		bookmarks = new Vector();
	}

	/**
	 * A bookmark. A URL text that does not parse leaves getURL() null.
	 */
	public Bookmark( String text, String urlText )
	{
		type = 2;
		this.text = text;
		try {
			setURLText(urlText);
		} catch ( MalformedURLException ex )
		{
			this.urlText = urlText;
		}
	}

	/**
	 * A bookmark; without a title the URL stands for it.
	 */
	public Bookmark( String text, URL url )
	{
		type = 2;
		this.text = (text != null ? text : url.toString());
		this.url = url;
		urlText = url.toString();
	}

	/**
	 * Read from a bookmark file: target is the H3 (folder) or A (bookmark) start tag.
	 */
	Bookmark( String text, Tag target )
	{
		this(text);
		Hashtable param = target.getAttribute();
		if ( "H3".equals(target.getElement()) ) {
			personalToolbarFolder = "true".equalsIgnoreCase((String) param.get("PERSONAL_TOOLBAR_FOLDER"));
			return;
		}
		type = 2;
		bookmarks = null;
		String href = (String) param.get("HREF");
		try {
			setURLText(href);
		} catch ( MalformedURLException ex )
		{
			urlText = href;
		}
		setShortcutURL((String) param.get("SHORTCUTURL"));
	}

	public int getType() { return type; }

	public String getText() { return text; }

	public void setText( String text ) { this.text = text; }

	public String getURLText() { return urlText; }

	public URL getURL() { return url; }

	/**
	 * The text is kept only if it is a URL.
	 */
	public void setURLText( String urlText )
		throws MalformedURLException
	{
		url = new URL(urlText);
		this.urlText = urlText;
	}

	/**
	 * The keyword typed in the address field in place of the URL; null if none.
	 */
	public String getShortcutURL() { return shortcutURL; }

	/**
	 * An empty keyword removes it.
	 */
	public void setShortcutURL( String shortcutURL )
	{
		this.shortcutURL = (shortcutURL != null && shortcutURL.length() > 0 ? shortcutURL : null);
	}

	public boolean getPersonalToolbarFolder() { return personalToolbarFolder; }

	public void setPersonalToolbarFolder( boolean value ) { personalToolbarFolder = value; }

	/**
	 * The children of a folder; null for a bookmark or a separator.
	 */
	public Vector getBookmarks() { return bookmarks; }

	public void addBookmark( Bookmark bookmark )
	{
		addBookmark(bookmark, -1);
	}

	/**
	 * A negative index appends.
	 */
	public void addBookmark( Bookmark bookmark, int index )
	{
		if ( index < 0 )
			bookmarks.addElement(bookmark);
		else
			bookmarks.insertElementAt(bookmark, index);
		bookmark.parent = this;
	}

	public void removeBookmark( Bookmark bookmark )
	{
		if ( bookmarks.removeElement(bookmark) )
			bookmark.parent = null;
	}

	/**
	 * A deep copy without a parent. There is only one personal toolbar folder, so the copy is not
	 * one.
	 */
	public Object clone()
	{
		Bookmark b;
		try {
			b = (Bookmark) super.clone();
		} catch ( CloneNotSupportedException ex )
		{
			throw new InternalError(ex.toString());
		}
		b.parent = null;
		b.personalToolbarFolder = false;
		if ( bookmarks != null ) {
			b.bookmarks = new Vector();
			for ( int i = 0; i < bookmarks.size(); i++ )
				b.addBookmark((Bookmark) ((Bookmark) bookmarks.elementAt(i)).clone());
		}
		return b;
	}

	/**
	 * Writes the entry, and a folder's children one level deeper, in the bookmark file format.
	 */
	void write( BufferedWriter bw, int level )
		throws IOException
	{
		StringBuffer indent = new StringBuffer();
		for ( int i = 0; i < level; i++ )
			indent.append("    ");

		bw.write(indent.toString());
		if ( type == 3 ) {
			bw.write("<HR>");
			bw.write(LF);
			return;
		}
		if ( type == 1 ) {
			bw.write("<DT><H3" + (personalToolbarFolder ? " PERSONAL_TOOLBAR_FOLDER=\"true\"" : "") + ">");
			bw.write(escapeText());
			bw.write("</H3>");
			bw.write(LF);
			bw.write(indent.toString());
			bw.write("<DL><p>");
			bw.write(LF);
			for ( int i = 0; i < bookmarks.size(); i++ )
				((Bookmark) bookmarks.elementAt(i)).write(bw, level + 1);
			bw.write(indent.toString());
			bw.write("</DL><p>");
			bw.write(LF);
			return;
		}
		bw.write("<DT><A HREF=\"" + escape(urlText != null ? urlText : "") + "\"");
		if ( shortcutURL != null )
			bw.write(" SHORTCUTURL=\"" + escape(shortcutURL) + "\"");
		bw.write(">");
		bw.write(escapeText());
		bw.write("</A>");
		bw.write(LF);
	}

	/**
	 * The reader needs some text between the tags: an empty title is written as a space reference.
	 */
	private String escapeText()
	{
		if ( text == null || text.length() == 0 )
			return "&#32;";
		return escape(text);
	}

	private static String escape( String s )
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			switch ( c ) {
			  case '&': sb.append("&amp;"); break;
			  case '<': sb.append("&lt;"); break;
			  case '>': sb.append("&gt;"); break;
			  case '"': sb.append("&quot;"); break;
			  default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
