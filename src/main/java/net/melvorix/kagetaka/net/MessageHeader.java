/*
 * Keeps an ordered list of header lines as key and value pairs. Lookups by key ignore case, and a
 * null key marks a line with no usable colon, such as a status line. parse and merge read lines
 * from a byte stream up to the first empty line and append each through add. write emits the list
 * back with CRLF endings and a closing blank line. Methods that look up a key act on its first
 * occurrence; later duplicates are kept and still appear in getHeaders and by index. Every public
 * method except parse and merge is synchronized; those two lock only while clearing or appending.
 */
package net.melvorix.kagetaka.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.io.TextOutputStream;

public class MessageHeader
{
	private Entry top;


	public synchronized Hashtable getHeaders()
	{
		return getHeaders(null);
	}
	
	/**
	 * Groups values under their exact key in list order, e.g. two Set-Cookie lines give one Vector
	 * holding both values. Entries with a null key, or with a key matching excludeList while
	 * ignoring case, are left out.
	 */
	public synchronized Hashtable getHeaders(String[] excludeList)
	{
		Hashtable hash = new Hashtable();
		Vector v;
		boolean skipIt = false;
		for (Entry entry = top; entry != null; entry = entry.next) {
			if (excludeList != null) {
				for (int i = 0; i < excludeList.length; i++) {
					if (excludeList[i] != null && excludeList[i].equalsIgnoreCase(entry.key) == true) {
						skipIt = true;
						break;
					}
				}
			}
			if (skipIt == false && entry.key != null) {
				if ((v = (Vector)hash.get(entry.key)) == null) {
					hash.put(entry.key, v = new Vector());
				}
				v.addElement(entry.value);
			}
			else {
				// Clears the flag after an excluded or null-key entry so the next entry is tested
				// afresh.
				skipIt = false;
			}
		}
		return hash;
	}


	public synchronized void prepend(String key, String value)
	{
		Entry entry = new Entry(key, value);
		entry.next = top;
		top = entry;
	}


	public synchronized void reset()
	{
		top = null;
	}
	
	
	/**
	 * Overwrites the value of the first entry whose key matches while ignoring case, otherwise
	 * appends a new entry; key must not be null once the list has entries.
	 */
	public synchronized void set(String key, String value)
	{
		if (top == null) {
			top = new Entry(key, value);
			return;
		}
		
		// 最初に見つかった場所を適用する
		if (key.equalsIgnoreCase(top.key)) {
			top.value = value;
		}
		else {
			Entry entry;
			for (entry = top; entry.next != null; entry = entry.next) {
				if (key.equalsIgnoreCase(entry.next.key)) {
					entry.next.value = value;
					return;
				}
			}
			entry.next = new Entry(key, value);
		}
	}


	public synchronized void set(int index, String key, String value)
	{
		if (top == null) {
			return;
		}
		// index counts down as the list is walked; a negative or past-end index changes nothing.
		for (Entry entry = top; entry != null; entry = entry.next, --index) {
			if (index == 0) {
				entry.key = key;
				entry.value = value;
				return;
			}
		}
	}
	
	/**
	 * Appends only when no entry has the key, ignoring case; an existing entry keeps its value.
	 */
	public synchronized void setIfNotSet(String key, String value)
	{
		if (top == null) {
			top = new Entry(key, value);
		}
		else {
			if (key.equalsIgnoreCase(top.key) == false) {
				Entry entry;
				for (entry = top; entry.next != null; entry = entry.next) {
					if (key.equalsIgnoreCase(entry.next.key) == true) {
						return;
					}
				}
				entry.next = new Entry(key, value);
			}
		}
	}


	public synchronized void add(String key, String value)
	{
		if (top == null) {
			top = new Entry(key, value);
		}
		else {
			Entry entry = top;
			while (entry.next != null) {
				entry = entry.next;
			}
			entry.next = new Entry(key, value);
		}
	}


	public synchronized String get(String key)
	{
		// 最初に見つかった場所を適用する
		if (top == null) {
			return null;
		}
		else if (key.equalsIgnoreCase(top.key) == true) {
			return top.value;
		}
		else {
			for (Entry entry = top; entry.next != null; entry = entry.next) {
				if (key.equalsIgnoreCase(entry.next.key) == true) {
					return entry.next.value;
				}
			}
		}
		return null;
	}


	/**
	 * Returns null for a negative or past-end index.
	 */
	public synchronized String get(int index)
	{
		if (top == null) {
			return null;
		}
		else {
			for (Entry entry = top; entry != null; entry = entry.next, --index) {
				if (index == 0) {
					return entry.value;
				}
			}
		}
		return null;
	}


	public synchronized String keyAt(int index)
	{
		if (top == null) {
			return null;
		}
		else {
			for (Entry entry = top; entry != null; entry = entry.next, --index) {
				if (index == 0) {
					return entry.key;
				}
			}
		}
		return null;
	}


	public synchronized void remove(int index)
	{
		if (top == null) {
			return;
		}
		Entry entry = top;
		if (index == 0) {
			top = entry.next;
		}
		else {
			// The countdown starts one short, so the loop stops on the entry before the target and
			// unlinks its successor. For example, remove(2) stops at the second entry and drops
			// the third.
			for (--index; entry != null; --index, entry = entry.next) {
				if (index == 0) {
					if (entry.next != null) {
						entry.next = entry.next.next;
					}
					break;
				}
			}
		}
		return;
	}


	public boolean parse(InputStream is)
		throws
			IOException
	{
		// Only the clearing is locked; lines are then appended one by one through merge.
		synchronized (this) {
			top = null;
		}
		return merge(is);
	}


	/**
	 * Returns true when an empty line ended the header and false when the stream ended first.
	 */
	public boolean merge(InputStream is)
		throws
			IOException
	{
		if (is == null) {
			throw new IllegalArgumentException("stream is null");
		}

		char[] buffer = new char[100];

		while (true) {
			int		c;
			boolean inKey = true;
			boolean cr = false;
			int		length = 0;
			int		colonPos = 0;
			while (true) {
				// Each byte becomes one char without any decoding.
				switch (c = is.read()) {
				case -1:
					break;
				// A CR is stored as a space, and if an LF follows, the length is cut by one to
				// drop it, so "\r\n" alone counts as an empty line.
				case '\r':
					c = ' ';
					cr = true;
					break;
				case ' ':
					inKey = false;
					break;
				case ':':
					// Only a colon seen before any space and after at least one character marks a
					// key, so "Host: x" gives key "Host" while "HTTP/1.1 200 OK" gets a null key.
					if (inKey == true && length > 0) {
						colonPos = length;
					}
					inKey = false;
					break;
				case '\n':
					if (cr == true) {
						--length;
					}
					break;
				default:
					if (c < 32) {
						c = ' ';
					}
					break;
				}

				if ((c == -1) || (c == '\n')) {
					break;
				}

				// The buffer doubles whenever it fills, so lines of any length are kept whole.
				if (length >= buffer.length) {
					char[] newCs = new char[buffer.length * 2];
					System.arraycopy(buffer, 0, newCs, 0, length);
					buffer = newCs;
				}
				buffer[length++] = (char)c;
			}

			if (length == 0) {
				return c != -1;
			}
			// Trailing spaces, including those that replaced CR or control characters, are trimmed
			// before the key and value are cut.
			while (length > 0 && buffer[length - 1] == ' ') {
				--length;
			}

			String key;
			if (colonPos == 0) {
				key = null;
			}
			else {
				key = new String(buffer, 0, colonPos);
				// The colon itself is still in the buffer, so it and any whitespace after it are
				// skipped to reach the value; "Accept:" yields an empty value.
				if (colonPos < length && buffer[colonPos] == ':') {
					colonPos++;
				}
				while (colonPos < length && buffer[colonPos] <= ' ') {
					++colonPos;
				}
			}

			String value;
			if (colonPos >= length) {
				value = new String();
			}
			else {
				value = new String(buffer, colonPos, length - colonPos);
			}

			add(key, value);

			// A last line cut off by the end of the stream is still added before returning false.
			if (c == -1) {
				return false;
			}
		}
	}

	
	public synchronized void write(TextOutputStream os)
		throws
			IOException
	{
		for (Entry entry = top; entry != null; entry = entry.next) {
			// A null key writes the line alone, and a null value writes the key alone.
			if (entry.key != null) {
				os.write(entry.key);
				if (entry.value != null) {
					os.write(": ");
				}
			}
			if (entry.value != null) {
				os.write(entry.value);
			}
			os.write("\r\n");
		}
		// The blank line ends the header block, and the stream is flushed so it is sent at once.
		os.write("\r\n");
		os.flush();
	}


	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		for (Entry entry = top; entry != null; entry = entry.next) {
			sb.append(entry.toString());
		}
		return sb.toString();
	}


	private final class Entry
	{
		private String key;
		private String value;
		private Entry next;


		private Entry(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
		
		public String toString()
		{
			return "{" + key + ": " + value + "}";
		}
		
	}

}
