/*
 * Keeps the visit history as a hash from URL text to History, plus a doubly linked list through
 * each History's prev and next fields, ordered from oldest at top to most recently visited at
 * last. Entries are read from the history file at construction, moved to the end on each visit,
 * and written back newest first by save. Every public method is synchronized on the manager, so
 * the hash and the links change together.
 */
package net.melvorix.kagetaka.viewer.history;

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
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class HistoryManager {

    /**
     * Hash 型 (LRU のような機能付き) 履歴管理
     */

    private static final String ENCODING = "Unicode";
    /**
     * Written after each entry; 10 is the line feed character.
     */
    private static final int LF = 10;

    private ViewerOption option;
    private HistoryEditor editor;

    private File historyFile;
    private History top, last;
    private Hashtable hash = new Hashtable();
    
    public HistoryManager(ViewerOption option) {
        this.option = option;
        load(option.getPropertyFile("history.path"));
    }

    /**
     * Each line is parsed into a History and put in front of top, so lines A,B,C give top C, then
     * B, then last A. Lines failing with InvalidObjectException are skipped, and a missing file
     * leaves the history empty.
     */
    private synchronized void load(File file) {
        try {
            BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), ENCODING));
            historyFile = file;
            try {
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    History h = new History(line, true);
                    hash.put(h.getURLText(), h);
                    if (last == null) {
                        last = h;
                        top = h;
                    }
                    else {
                        top.prev = h;
                        h.next = top;
                        top = h;
                    }
                }
                catch (InvalidObjectException e) {
                }
            }
            }
            finally {
                br.close();
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
            Debug.out.println(e);
            e.printStackTrace(Debug.out);
        }
    }

    /**
     * Walks from last back through prev, so the newest entry is written first and load restores
     * the same order. It writes at most num entries: the default 500 stops after 500 lines, and a
     * negative value never reaches zero, so every entry is written. Nothing is written if the
     * parent directory cannot be ensured.
     */
    public synchronized void save() {
        File file = option.getPropertyFile("history.path");
        int num = option.getPropertyInteger("history.save.num", 500);

        if (!ViewerOption.ensureDirectory(file.getParent())) {
            Debug.out.println("Can not create parent dir (" + file + ")");
            return;
        }

        try {
            BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), ENCODING));
            try {
            for (History h = last ; h != null ; h = h.prev) {
                if (num-- == 0) {
                    break;
                }
                h.write(bw);
                bw.write(LF);
            }
            bw.flush();
            }
            finally {
                bw.close();
            }
        }
        catch (IOException e) {
            Debug.out.println(e);
            e.printStackTrace(Debug.out);
        }
    }

    /**
     * With reverse true the array lists newest first, otherwise oldest first; entries marked
     * invisible are left out either way.
     */
    public synchronized History[] getHistories(boolean reverse) {
        Vector list = new Vector(hash.size());
        if (reverse) {
            for (History h = last ; h != null ; h = h.prev) {
                if (h.isVisible()) {
                    list.addElement(h);
                }
            }
        }
        else {
            for (History h = top ; h != null ; h = h.next) {
                if (h.isVisible()) {
                    list.addElement(h);
                }
            }
        }
        History[] histories = new History[list.size()];
        list.copyInto(histories);
        return histories;
    }

    /**
     * A new URL is appended at last; a known one is marked visited, given the new visibility, then
     * unlinked and appended again. E.g. A,B,C with B visited becomes A,C,B.
     */
    public synchronized History visited(String url, boolean list) {
        History h = (History) hash.get(url);
        if (h == null) {
            h = new History(url);
            h.setVisible(list);
            hash.put(url, h);
        }
        else {
            h.visited();
            h.setVisible(list);
            if (h.prev != null && h.next != null) {
                h.prev.next = h.next;
                h.next.prev = h.prev;
            }
            else if (h.next != null) {
                h.next.prev = null;
                top = h.next;
            }
            else {
                // With no next, h is already last and stays in place.
                return h;
            }
            h.next = null;
            h.prev = null;
        }

        if (top == null) {
            last = h;
            top = h;
        }
        else {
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
     * Ignores null and any History whose URL is not a key, otherwise unlinks it as a middle, top,
     * last or sole entry and drops its hash key.
     */
    public synchronized void remove(History h) {
        if (h == null) {
            return;
        }
        String url = h.getURLText();
        if (!hash.containsKey(url)) {
            return;
        }

        if (h.prev != null && h.next != null) {
            h.prev.next = h.next;
            h.next.prev = h.prev;
        }
        else if (h.next != null) {
            h.next.prev = null;
            top = h.next;
        }
        else if (h.prev != null) {
            h.prev.next = null;
            last = h.prev;
        }
        else {
            last = null;
            top = null;
        }

        h.next = null;
        h.prev = null;
        hash.remove(url);
    }

    /**
     * Reuses the editor while it is visible; otherwise builds a new one, which reads the current
     * histories.
     */
    public synchronized void showEditor() {
        if (editor == null || !editor.isVisible()) {
            editor = new HistoryEditor(option);
        }
        editor.show();
    }
}
