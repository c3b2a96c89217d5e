package net.melvorix.kagetaka.viewer.bookmark;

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

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.parser.ParseException;
import net.melvorix.kagetaka.parser.Tag;
import net.melvorix.kagetaka.parser.TagReader;
import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.util.ContentType;
import net.melvorix.kagetaka.util.TextFormat;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * Bookmarks for Netscape, Mozilla
 */
public class BookmarkManager
{
	private static final String ROOT_NAME = "/";
	private static final int LF = 10;

	private ViewerOption option;
	private BookmarkEditor editor;
	private Bookmark rootFolder = new Bookmark(ROOT_NAME);

	private boolean commitEncoding; // encoding is fixed
	private boolean readFailed; // the file was read only in part
	private String encoding;
	private String charset;

	private Hashtable shortcuts = new Hashtable();

	private Object ptFolderLock = new Object();
	private Bookmark ptFolder;

	public BookmarkManager( ViewerOption option )
	{
		this.option = option;
		load(option.getPropertyFile("bookmarks.path"));
	}

	/*------------------------------------------
	 * IO
	 *------------------------------------------*/

	private synchronized void load( File file )
	{
		commitEncoding = false;
		TagReader reader = null;
		try {
			reload:
			while ( true ) {
				String text = null;
				String element = null;
				Bookmark parent = rootFolder, bookmark = parent;
				Vector bookmarks = rootFolder.getBookmarks();
				Stack stack = new Stack();

				if ( reader != null )
					try {
						reader.close();
					} catch ( IOException ex )
					{
					}

				bookmarks.removeAllElements();
				reader = createTagReader(file);
				Tag tag;
				while ( true ) {
					if ( (tag = reader.readTag()) == null )
						break;

					if ( tag.getType() != 1 )
						continue;

					if ( (element = tag.getElement()) == null )
						continue;

					if ( element.compareTo("META") == 0 ) {
						// charset changed, read again from the start
						if ( !commitEncoding && checkCharset(tag) ) {
							reader.close();
							continue reload;
						}
						continue;
					}
					if ( element.compareTo("DL") == 0 ) {
						if ( tag.isEndTag() ) {
							if ( stack.empty() )
								continue;
							parent = (Bookmark) (stack.pop());
							bookmarks = parent.getBookmarks();
							bookmark = null;
							continue;
						}
						if ( bookmark != null && bookmark.getType() == 1 ) {
							stack.push(parent);
							parent = bookmark;
							bookmarks = parent.getBookmarks();
							bookmark = null;
							continue;
						}
						break;
					}
					if ( element.compareTo("HR") == 0 ) {
						if ( bookmarks == null )
							continue;

						bookmark = new Bookmark();
						bookmark.parent = parent;
						bookmarks.addElement(bookmark);
						continue;
					}
					if ( element.compareTo("DT") == 0 ) {
						Tag target;
						if (
							     (target = reader.readTag()) == null
							  || (tag = reader.readTag()) == null
						) {
							commitEncoding = true;
							break;
						}

						text = TextFormat.convertXhtml(tag.getText(), true, true, true, true);
						if (
							     (tag = reader.readTag()) == null
							  || !tag.isEndTag()
						) {
							commitEncoding = true;
							break;
						}

						bookmark = new Bookmark(text, target);
						bookmark.parent = parent;
						bookmarks.addElement(bookmark);

						if ( bookmark.getShortcutURL() != null )
							shortcuts.put(bookmark.getShortcutURL(), bookmark);

						// Set Personal Toolbar Folder
						if (
							    bookmark.getPersonalToolbarFolder()
							 && ptFolder == null
						)
							ptFolder = bookmark;

						continue;
					}
				}
				commitEncoding = true;
				break;
			}
		} catch ( FileNotFoundException ex )
		{
			// ignore
			return;
		} catch ( ParseException ex )
		{
			readFailed = true;
			Debug.out.println(ex);
			ex.printStackTrace(Debug.out);
		} catch ( IOException ex )
		{
			readFailed = true;
			Debug.out.println(ex);
			ex.printStackTrace(Debug.out);
		}

		if ( reader != null )
			try {
				reader.close();
			} catch ( IOException ex )
			{
				// do nothing
			}
	}

	public synchronized void save()
	{
		File file = option.getPropertyFile("bookmarks.path");
		BufferedWriter bw = null;
		if ( !ViewerOption.ensureDirectory(file.getParent()) ) {
			Debug.out.println("Can not create parent dir (" + file + ")");
			return;
		}
		if ( readFailed ) {
			// the tree holds only the first part of the file: keep the file as .bak
			File backup = new File(file.getPath() + ".bak");
			backup.delete();
			file.renameTo(backup);
			readFailed = false;
		}

		try {
			if ( !commitEncoding ) {
				// set encoding and charset to UTF-8
				charset = "UTF-8";
				encoding = Charset.toEncoding(charset);
			}

			while ( true ) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					OutputStreamWriter osw = (encoding != null ? new OutputStreamWriter(fos, encoding) : new OutputStreamWriter(fos));
					bw = new BufferedWriter(osw);

					String charset = (this.charset != null ? "; charset=" + this.charset : "");
					bw.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>");
					bw.write(LF);
					bw.write("<!-- This is an automatically generated file.");
					bw.write(LF);
					bw.write("It will be read and overwritten.");
					bw.write(LF);
					bw.write("Do Not Edit! -->");
					bw.write(LF);
					bw.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html" + charset + "\">");
					bw.write(LF);
					bw.write("<TITLE>Bookmarks</TITLE>");
					bw.write(LF);
					bw.write("<H1>Bookmarks</H1>");
					bw.write(LF);
					bw.write(LF);
					bw.write("<DL><p>");
					bw.write(LF);
					Vector bookmarks = getBookmarks();
					if ( bookmarks != null )
						for ( int i = 0; i < bookmarks.size(); i++ )
							((Bookmark) (bookmarks.elementAt(i))).write(bw, 1);

					bw.write("</DL><p>");
					bw.write(LF);
					bw.flush();
					break;
				} catch ( CharConversionException ex )
				{
					if ( commitEncoding )
						throw ex;

					// set encoding to null, and try again
					commitEncoding = true;
					encoding = null;
					charset = null;
				}
			}
		} catch ( IOException ex )
		{
			Debug.out.println(ex);
			ex.printStackTrace(Debug.out);
		}

		if ( bw != null )
			try {
				bw.close();
			} catch ( IOException ex )
			{
				// ignore
			}
	}

	public Bookmark getRootBookmark() { return rootFolder; }

	public Vector getBookmarks()
	{
		if ( rootFolder == null )
			return null;

		return rootFolder.getBookmarks();
	}

	/*------------------------------------------
	 * Methods
	 *------------------------------------------*/

	public synchronized void showEditor()
	{
		if ( editor == null || !editor.isVisible() )
			editor = new BookmarkEditor(option);

		editor.show();
	}

	public String resolveShortcut( String shortcut )
	{
		if ( shortcut == null || shortcut.length() == 0 )
			return null;

		// contains scheme, not shortcut
		if ( shortcut.indexOf(':') != -1 )
			return null;

		int p = shortcut.indexOf(' ');
		if ( p == -1 )
			p = shortcut.indexOf((char) 12288);

		String key = shortcut, option = null;
		if ( p != -1 ) {
			key = shortcut.substring(0, p).trim();
			option = shortcut.substring(p + 1).trim();
		}

		Bookmark bookmark = (Bookmark) (shortcuts.get(key));
		if ( bookmark == null || checkInTree(bookmark) == false )
			// removed, or moved by cut and paste, which puts a copy in the tree
			bookmark = findShortcut(rootFolder.getBookmarks(), key);
		if ( bookmark == null )
			return null;

		String url = bookmark.getURLText();
		if ( option != null && option.length() > 0 ) {
			option = URLEncoder.encode(option);

			// append option
			if ( (p = url.lastIndexOf("%s")) != -1 )
				url = url.substring(0, p) + option + url.substring(p + 2);
			else
				url = url + option;
		}

		return url;
	}

	public Bookmark getPersonalToolbarFolder()
	{
		synchronized ( ptFolderLock ) {
			if ( ptFolder == null )
				return null;

			if ( checkInTree(ptFolder) == false )
				ptFolder = null;

			return ptFolder;
		}
	}

	void setPersonalToolbarFolder( Bookmark bookmark )
	{
		if ( bookmark.getType() != 1 )
			throw new IllegalArgumentException("not folder");
		if ( checkInTree(bookmark) == false )
			throw new IllegalArgumentException("invalid bookmark");

		synchronized ( ptFolderLock ) {
			if ( ptFolder != null )
				ptFolder.setPersonalToolbarFolder(false);

			ptFolder = bookmark;
			ptFolder.setPersonalToolbarFolder(true);
		}
	}

	boolean changeShortcut( String oldShortcut, String newShortcut, Bookmark bookmark )
	{
		if (
			    (oldShortcut == null || oldShortcut.length() == 0)
			 && (newShortcut == null || newShortcut.length() == 0)
		)
			// is not changed
			return true;

		if (
			     oldShortcut != null
			  && newShortcut != null
			  && oldShortcut.compareTo(newShortcut) == 0
		)
			// is not changed
			return true;

		if ( newShortcut == null || newShortcut.length() == 0 ) {
			// For remove
			shortcuts.remove(oldShortcut);
			return true;
		}

		synchronized ( shortcuts ) {
			// only a bookmark still in the tree keeps its keyword
			Bookmark other = findShortcut(rootFolder.getBookmarks(), newShortcut);
			if ( other != null && other != bookmark )
				return false;

			if ( oldShortcut != null )
				shortcuts.remove(oldShortcut);

			shortcuts.put(newShortcut, bookmark);
		}

		return true;
	}

	/**
	 * The first bookmark in the tree that has the keyword, or null.
	 */
	private Bookmark findShortcut( Vector bookmarks, String key )
	{
		for ( int i = 0; bookmarks != null && i < bookmarks.size(); i++ ) {
			Bookmark b = (Bookmark) (bookmarks.elementAt(i));
			if ( key.equals(b.getShortcutURL()) )
				return b;
			if ( (b = findShortcut(b.getBookmarks(), key)) != null )
				return b;
		}
		return null;
	}

	private TagReader createTagReader( File file )
		throws IOException
	{
		for ( int i = 0; i < 2; i++ ) {
			try {
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = (encoding != null ? new InputStreamReader(fis, encoding) : new InputStreamReader(fis));
				return new TagReader(null, null, new BufferedReader(isr));

			} catch ( UnsupportedEncodingException ex )
			{
				// retry after setting encoding null
				encoding = null;
				continue;
			}
		}
		throw new IOException("Can not open `" + file + "'");
	}

	private boolean checkCharset( Tag tag )
	{
		Hashtable param = tag.getAttribute();
		String s;
		if ( (s = (String) (param.get("HTTP-EQUIV"))) == null )
			return false;
		if ( s.toLowerCase().compareTo("content-type") != 0 )
			return false;
		if ( (s = (String) (param.get("CONTENT"))) == null )
			return false;

		String charset = null;
		try {
			charset = new ContentType(s).getParameter("charset");
		} catch ( java.text.ParseException ex )
		{
		}
		if ( charset == null )
			return false;

		// commit charset
		commitEncoding = true;

		if ( this.charset != null && this.charset.compareTo(charset) == 0 )
			return false;

		this.charset = charset;
		String encoding = Charset.toEncoding(charset);
		if ( encoding == null )
			return false;

		if ( this.encoding != null && this.encoding.compareTo(encoding) == 0 )
			return false;

		this.encoding = encoding;
		return true;
	}

	private boolean checkInTree( Bookmark bookmark )
	{
		Bookmark parent = bookmark.parent;
		while ( parent != rootFolder ) {
			if ( parent == null )
				return false;
			parent = parent.parent;
		}
		return true;
	}
}
