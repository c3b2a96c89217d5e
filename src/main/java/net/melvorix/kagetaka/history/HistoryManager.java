/*
 * Keeps the browsing history as a doubly linked list ordered from least recently visited (top) to
 * most recently visited (last), together with a Hashtable from URL text to entry for lookup. load
 * fills both at construction from the file named by the "history.path" option. visited moves or
 * appends entries to the last end, remove unlinks them, and save writes at most "history.save.num"
 * entries newest first. The file order matches the load order, so a save followed by a load keeps
 * the same sequence. All public methods synchronise on the manager, and showEditor opens a
 * HistoryEditor that takes a snapshot through getHistories.
 */
package net.melvorix.kagetaka.history;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import net.melvorix.kagetaka.option.ViewerOption;

public class HistoryManager {

	/**
	 * 今のところ History のファイルのエンコーディングは Unicode 16bit様式です。
	 */
	private static final String ENCODING = "Unicode";
	/**
	 * Written after each entry so every entry occupies one line, matching the readLine loop in
	 * load.
	 */
	private static final int LF = '\n';

	private ViewerOption option;
	private HistoryEditor editor;

	private File historyFile;

	/**
	 * top is the least recently visited entry and last the most recent; both are null when the
	 * history is empty.
	 */
	private History top;
	private History last;

	private Hashtable hash = new Hashtable();

	public HistoryManager(ViewerOption option) {
		this.option = option;
		load(option.getPropertyFile("history.path"));
	}

	/**
	 * The file lists entries newest first, so each line read is linked in front of top, and the
	 * first line read ends up as last. Lines that History rejects are skipped.
	 */
	private synchronized void load(File file) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING));
			try {
			historyFile = file;
			String line;
			while ((line = br.readLine()) != null) {
				try {
					History h = new History(line, true);
					hash.put(h.getURLText(), h);

					if (last == null) {
						last = h;
						top = h;
						continue;
					}

					top.prev = h;
					h.next = top;
					top = h;
				} catch (InvalidObjectException e) {
					continue;
				}
			}
			} finally {
				br.close();
			}
		} catch (FileNotFoundException e) {
			/* File not found of history.path, skipping. */
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Walks from last back toward top, so the newest entries survive the limit. With the default
	 * of 500, the loop stops once 500 entries are written, and a limit of 0 writes an empty file.
	 */
	public synchronized void save() {
		File file = option.getPropertyFile("history.path");
		int num = option.getPropertyInteger("history.save.num", 500);
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
			try {
			for (History h = last; h != null; h = h.prev) {
				if (num-- == 0) {
					break;
				}
				h.write(bw);
				bw.write(LF);
			}
			bw.flush();
			} finally {
				bw.close();
			}
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace(System.out);
		}
	}

	/**
	 * reverse がtrue なら 最終参照順に配列を返します。
	 * trueの場合、最後にアクセスされた順にインデクス番号 0 の History が入ります。
	 */
	public synchronized History[] getHistories(boolean reverse) {
		// The array length comes from the URL table, and each linked entry fills the next slot.
		History[] histories = new History[hash.size()];
		int index = 0;
		if (reverse) {
			for (History h = last; h != null; h = h.prev) {
				histories[index++] = h;
			}
		} else {
			for (History h = top; h != null; h = h.next) {
				histories[index++] = h;
			}
		}
		return histories;
	}

	/**
	 * A new URL gets a fresh entry. A known URL records the visit and is unlinked from the middle
	 * or from the top, then re-appended at last. An entry with no next is already last, which
	 * includes a sole entry, so it is returned unmoved.
	 */
	public synchronized History visited(String url) {
		History h = (History) hash.get(url);
		// get
		if (h == null) {
			h = new History(url);
			hash.put(url, h);
		} else {
			h.visited();
			if (h.prev != null && h.next != null) {
				h.prev.next = h.next;
				h.next.prev = h.prev;
			} else if (h.next != null) {
				h.next.prev = null;
				top = h.next;
			} else {
				// h is already last
				return h;
			}

			h.next = null;
			h.prev = null;
		}
		// add(last|top)
		if (top == null) {
			last = h;
			top = h;
		} else {
			h.prev = last;
			last.next = h;
			last = h;
		}
		return h;
	}
	
	public synchronized boolean contains(String url) {
		return hash.containsKey(url);
	}

	/**
	 * Entries whose URL is not in the table are ignored. The four branches cover a middle, top,
	 * last or sole entry, updating top and last where the removed entry was an end.
	 */
	public synchronized void remove(History h) {
		String url = h.getURLText();
		if (!hash.containsKey(url)) {
			return;
		}

		if (h == null) {
			return;
		}
		if (h.prev != null && h.next != null) {
			h.prev.next = h.next;
			h.next.prev = h.prev;
		} else if (h.next != null) {
			h.next.prev = null;
			top = h.next;
		} else if (h.prev != null) {
			h.prev.next = null;
			last = h.prev;
		} else {
			last = null;
			top = null;
		}
		h.next = null;
		h.prev = null;
		hash.remove(url);
	}

	/**
	 * A new editor is built when none exists or the previous one is hidden or disposed, so a fresh
	 * window always starts from the current history.
	 */
	public synchronized void showEditor() {
		if (editor == null || !editor.isVisible()) {
			editor = new HistoryEditor(option);
		}
		editor.show();
	}
}
