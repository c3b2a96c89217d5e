/*
 * A Properties table with optional parent defaults and a backing file, adding typed getters and
 * put overloads that convert values to and from strings. The constructor records the file's
 * canonical directory and loads the file when it is a readable regular file; File values are
 * stored relative to that directory and resolved against it on read. save rewrites the file via a
 * .bak copy, keeping its layout, replacing values of keys in this table and appending the
 * remaining listed keys.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.io.EolInputStream;
import net.melvorix.kagetaka.io.PathAbsoluter;
import net.melvorix.kagetaka.util.CharList;

/*
 * The key and value pattern is: "key=value".
 */
public class ExProperties extends Properties
										  implements PathAbsoluter {
	private static final char[] HEX_DIGIT = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Loaded by the constructor and rewritten by save, which throws when it is null.
	 */
	private File propertiesFile;
	/**
	 * Canonical directory of propertiesFile, the base of both path conversions.
	 */
	private String propertiesParent;

	public ExProperties() {}

	public ExProperties(ExProperties parent) {
		super(parent);
	}

	public ExProperties(File file) throws IOException {
		this(null, file);
	}

	public ExProperties(ExProperties parent, File file) throws IOException {
		this(parent, file, false);
	}

	/**
	 * With force, a FileNotFoundException while loading is swallowed; other IOExceptions
	 * propagate.
	 */
	public ExProperties(ExProperties parent, File file, boolean force) throws IOException {
		super(parent);
		this.propertiesFile = file;
	
		// If the canonical path fails, propertiesParent stays null and file paths are stored
		// and returned unconverted. A file not written yet still gives its directory.
		if (file != null) {
			try {
				this.propertiesParent = new File(
									propertiesFile.getCanonicalPath()).getParent();
			} catch (IOException e) {}
		}
		// A missing, unreadable or directory path leaves the table empty without error, and save
		// can create the file later.
		if (file != null && file.exists() &&
									file.canRead() && !file.isDirectory()) {
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(propertiesFile));
				super.load(is);
			} catch (FileNotFoundException e) {
				if (!force) {
					throw e;
				}
			} finally {
				if (is != null)
					is.close();
			}
		}
	}

	/**
	 * Keeps the file's comments, blank lines and order, and appends keys of keylist the file
	 * lacked, in list order; the caller's Vector is not changed.
	 */
	public synchronized void save(Vector keylist) throws IOException {
		if (this.propertiesFile == null)
			throw new IOException("file is null");

		Writer writer = null;
		String eol = null;
		boolean needEol = false;
		try {
			if (propertiesFile.exists()) {
				// A read-only file makes save return with nothing written.
				if (!propertiesFile.canWrite())
					return;
				// Any old backup is deleted and the file renamed to name.bak, which is read while
				// the original name is written anew.
				File backup = new File(propertiesFile.getCanonicalPath() + ".bak");
				backup.delete();
				propertiesFile.renameTo(backup);

				EolInputStream eis = new EolInputStream(new FileInputStream(backup));
				InputStream is = new BufferedInputStream(eis);
				// ISO-8859-1 matches Properties.load(InputStream), and encode escapes every
				// character above 127.
				writer = new OutputStreamWriter(new BufferedOutputStream(
										  new FileOutputStream(propertiesFile)), "ISO-8859-1");
				// Keys written in place are nulled in this shallow copy so the append loop skips
				// them.
				keylist = (Vector)keylist.clone();
				StringBuffer sb = new StringBuffer();
				int c = is.read();
				try{
					scan:
					while (c >= 0) {
						switch (c) {
						  // Whitespace is copied as is; ending the file without a terminator sets
						  // needEol so appended keys start on a new line.
						  case ' ':
						  case '\t':
							writer.write(c);
							if ((c = is.read()) == -1) {
								needEol = true;
								break scan;
							}
							break;
						  case '\r':
						  case '\n':
							writer.write(c);
							c = is.read();
							break;
						  // Comment lines are copied up to their terminator, which the next loop
						  // turn copies.
						  case '!':
						  case '#': // comment
							do {
								writer.write(c);
								if ((c = is.read()) == -1) {
									needEol = true;
									break scan;
								}
							} while (c != '\n' && c != '\r');
							break;
						  default:
							// sb collects the key exactly as written, without unescaping, while
							// copying it out.
							sb.setLength(0);	// clear buffer
							while (c >= 0   &&
							c != '=' && c != ':' &&
							c != ' ' && c != '\t' &&
							c != '\r' && c != '\n') {
								sb.append((char)c);
								writer.write(c);
								c = is.read();
							}
							// skip spaces 
							while (c == ' ' || c == '\t') {
								writer.write(c);
								c = is.read();
							}

							// Only a separator, or end of file right after the key, counts as a
							// value to replace; a line like key value with no separator is copied
							// unchanged. At end of file an = is supplied.
							if (c =='=' || c == ':' || c == -1) {
								if (c != -1) {
									writer.write(c);
									// skip spaces
									c = is.read();
									while (c == ' ' || c == '\t') {
										writer.write(c);
										c = is.read();
									}
								}
								else
									writer.write('=');

								// get original key string
								String key = sb.toString();
								// Hashtable.get ignores parent defaults, so keys found only there,
								// or removed, keep their old line.
								String value = (String)get(key);
								if (value != null) {
									// delete new value
									int index;
									// A repeated key line is also replaced, since indexOf then
									// just finds nothing.
									if ((index = keylist.indexOf(key)) != -1)
										keylist.setElementAt(null, index);
									// put this key and value
									encode(writer, value);
									// skip old value, including continued lines
									boolean escaped = false;
									// Skips the old value to an unescaped line end; a backslash
									// before CR, LF or CRLF continues it onto the next line, which
									// is skipped too.
									while (escaped || (c != '\n' && c != '\r')) {
										if (escaped && c == '\r') {
											c = is.read();
											if (c == '\n')
												c = is.read();
											escaped = false;
											if (c == -1) {
												needEol = true;
												break scan;
											}
											continue;
										}
										// Two backslashes cancel: the first sets escaped, the
										// second clears it, so the line ends normally.
										escaped = c == '\\' && !escaped;
										if ((c = is.read()) == -1) {
											needEol = true;
											break scan;
										}
									}
									break;
								}
							}

							// skip unknown property until EOL
							do {
								if (c == -1) {
									needEol = true;
									break scan;
								}
								writer.write(c);
								c = is.read();
							} while (c != '\n' && c != '\r');
							break;
					}
				}
				} finally {
					is.close();
					// Appended lines reuse the terminator the EolInputStream reports; LF is used
					// when it reports none or the file is new.
					eol = eis.getEol();
				}
			}
			else { // propertiesFile is not exists
				// With no file, every keylist key with a value is written; this writer uses the
				// platform default charset.
				writer = new OutputStreamWriter(new BufferedOutputStream(
										  new FileOutputStream(propertiesFile)));
			}

			if (eol == null)
				eol = "\n";
			if (needEol)
				writer.write(eol);

			// write remaining new properties
			int size = keylist.size();
			for (int i = 0; i < size; i++) {
				String key;
				String value; // reget properties value
				// get is called again so the current value is written; keys without one are
				// skipped.
				if ((key = (String)keylist.elementAt(i)) != null &&
									(value = (String)get(key)) != null) {
					writer.write(key);
					writer.write('=');
					encode(writer, value);
					writer.write(eol);
				}
			}
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * Writes value in the escaped form load reads back and returns it unchanged.
	 */
	private String encode(Writer writer, String value) throws IOException {
		int c;
		boolean empty = true;
		int length = value.length();

		for (int i = 0; i < length; i++) {
			c = value.charAt(i);
			switch (c) {
			case '\\':
				writer.write('\\');
				writer.write('\\');
				break;
			case '\n':
				writer.write('\\');
				writer.write('n');
				break;
			case '\r':
				writer.write('\\');
				writer.write('r');
				break;
			case '\t':
				writer.write('\\');
				writer.write('t');
				break;
			default:
				if (c < 32 || 127 < c || (empty && c == ' ')) {
					writer.write('\\');
					writer.write('u');
					writer.write(HEX_DIGIT[c >> 12 & 0x0f]);
					writer.write(HEX_DIGIT[c >>  8 & 0x0f]);
					writer.write(HEX_DIGIT[c >>  4 & 0x0f]);
					writer.write(HEX_DIGIT[c >>  0 & 0x0f]);
				}
				else {
					writer.write(c);
				}
			}
			// Only the first character can take the leading-space escape.
			empty = false;
		}
		return value;
	}

	public Boolean getPropertyBoolean(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// Only true, in any case, gives TRUE; yes gives FALSE.
		return Boolean.valueOf(value);
	}

	public Integer getPropertyInteger(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// Non-numeric text throws NumberFormatException here, whereas the Dimension and Point
		// getters return null.
		return Integer.valueOf(value);
	}

	public Double getPropertyDouble(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		return Double.valueOf(value);
	}

	public String getPropertyString(String key) {
		return getProperty(key);
	}

	public String[] getPropertyStrings(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// StringTokenizer skips empty parts and each part is trimmed, so a, b,,c gives a, b, c; an
		// empty value gives an empty array.
		StringTokenizer st = new StringTokenizer(value, ",");
		String[] values = new String[st.countTokens()];
		int index = 0;
		while (st.hasMoreTokens())
			values[index++] = st.nextToken().trim();
		return values;
	}

	public Dimension getPropertyDimension(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// Split at the first comma: 640,480 gives 640 by 480; no comma, or spaces as in 640, 480,
		// give null.
		int p = value.indexOf(',');
		if (p == -1)
			return null;
		try {
			return new Dimension(Integer.parseInt(value.substring(0, p)),
						 		  Integer.parseInt(value.substring(p + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Font getPropertyFont(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		return Font.decode(value);
	}

	public Point getPropertyPoint(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		int p = value.indexOf(',');
		if (p == -1)
			return null;
		try {
			return new Point(Integer.parseInt(value.substring(0, p)),
						 		  Integer.parseInt(value.substring(p + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public File getPropertyFile(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// An empty value also counts as unset; relative paths resolve against the properties
		// directory.
		if (value == null || value.length() == 0)
			return null;
		return convertRelativeToCanonical(new File(value));
	}

	public CharList getPropertyCharList(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		return new CharList(value);
	}

	public Object put(String key, Boolean value) {
		// Each typed put removes the key for null and returns what remove returns.
		if (value == null)
			return remove(key);
		return super.put(key, value.toString());
	}

	public Object put(String key, Integer value) {
		if (value == null)
			return remove(key);
		return super.put(key, value.toString());
	}

	public Object put(String key, Double value) {
		if (value == null)
			return remove(key);
		return super.put(key, value.toString());
	}

	public Object put(String key, String value) {
		if (value == null)
			return remove(key);
		return super.put(key, value);
	}

	public Object put(String key, String[] value) {
		if (value == null)
			return remove(key);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			sb.append(value[i]);
			sb.append(',');
		}
		// Drops the trailing comma: {a, b} is stored as a,b, and an empty array as an empty
		// string.
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return super.put(key, sb.toString());
	}

	public Object put(String key, Dimension value) {
		if (value == null)
			return remove(key);
		return super.put(key, new StringBuffer().append(value.width)
												 .append(",")
												 .append(value.height)
												 .toString());
	}

	public Object put(String key, Font value) {
		if (value == null)
			return remove(key);
		String style = "plain";
		int code = value.getStyle();
		// A bold italic 14 point Serif font is stored as Serif-bolditalic-14, the form Font.decode
		// reads.
		if ((code & Font.BOLD) != 0 && (code & Font.ITALIC) != 0)
			style = "bolditalic";
		else if ((code & Font.BOLD) != 0)
			style = "bold";
		else if ((code & Font.ITALIC) != 0)
			style = "italic";
		return super.put(key, new StringBuffer().append(value.getName())
												 .append("-")
												 .append(style)
												 .append("-")
												 .append(value.getSize())
												 .toString());
	}

	public Object put(String key, Point value) {
		if (value == null)
			return remove(key);
		return super.put(key, new StringBuffer().append(value.x)
												 .append(",")
												 .append(value.y)
												 .toString());
	}

	public Object put(String key, File value) {
		if (value == null)
			return remove(key);
		return super.put(key, convertCanonicalToRelative(value).toString());
	}

	public Object put(String key, CharList value) {
		if (value == null)
			return remove(key);
		return super.put(key, value.toString());
	}

	public Object put(String key, Object value) {
		if (value == null)
			return remove(key);
		// The runtime class picks the typed overload; other values are stored as their toString
		// text.
		if (value instanceof Boolean)
			return put(key, (Boolean)value);
		if (value instanceof Integer)
			return put(key, (Integer)value);
		if (value instanceof Double)
			return put(key, (Double)value);
		if (value instanceof String)
			return put(key, (String)value);
		if (value instanceof String[])
			return put(key, (String[])value);
		if (value instanceof Dimension)
			return put(key, (Dimension)value);
		if (value instanceof Font)
			return put(key, (Font)value);
		if (value instanceof Point)
			return put(key, (Point)value);
		if (value instanceof File)
			return put(key, (File)value);
		if (value instanceof CharList)
			return put(key, (CharList)value);

		return super.put(key, value.toString());
	}

	/**
	 * Routes the Hashtable signature through the typed conversions; a non-String key is stored via
	 * toString.
	 */
	public Object put(Object key, Object value) {
		if (key instanceof String) {
			return put((String)key, value);
		}
		else {
			return put(key.toString(), value);
		}

	}

	// Makes the path relative to the directory of the properties file
	// when it lies below that directory.
	public File convertCanonicalToRelative(File path) {
		// With directory /data/conf, /data/conf/img/a.png becomes img/a.png; /data/confx/a.png
		// fails the separator check and /data/conf the length check, both returned as given.
		if (propertiesParent != null && path.isAbsolute()) {
			try {
				String target = path.getCanonicalPath();
				if (!target.startsWith(propertiesParent)
						|| target.length() <= propertiesParent.length()
						|| target.charAt(propertiesParent.length()) != File.separatorChar)
					return path;
				return new File(target.substring(propertiesParent.length() + 1));
			} catch (IOException e) {
				return path;
			}
		}
		return path;
	}

	public File convertRelativeToCanonical(File path) {
		// Relative paths are joined to the directory; absolute ones come back as given.
		if (propertiesParent != null && !path.isAbsolute())
			return new File(propertiesParent, path.toString());
		return path;
	}
}
