package net.melvorix.kagetaka.viewer.history;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One visited URL, an entry of the doubly linked list kept by HistoryManager.
 * <p>
 * In the history file an entry is one line: URL, first visit, last visit (milliseconds), visit
 * count and title, separated by tabs.
 */
public class History {

    private static final char SEPARATOR = '\t';

    History prev, next;

    private String urlText;
    private String title;
    private long firstVisit;
    private long lastVisit;
    private int count;
    private boolean visible;

    /**
     * A first visit now.
     */
    History(String urlText) {
        this.urlText = urlText;
        firstVisit = lastVisit = System.currentTimeMillis();
        count = 1;
        visible = true;
    }

    /**
     * Reads the line form that write gives.
     *
     * @throws InvalidObjectException the line is not an entry
     */
    History(String line, boolean visible) throws InvalidObjectException {
        String[] fields = new String[4];
        int p = 0;
        for (int i = 0; i < fields.length; i++) {
            int q = line.indexOf(SEPARATOR, p);
            if (q == -1) {
                throw new InvalidObjectException("invalid history: " + line);
            }
            fields[i] = line.substring(p, q);
            p = q + 1;
        }
        urlText = fields[0];
        try {
            firstVisit = Long.parseLong(fields[1]);
            lastVisit = Long.parseLong(fields[2]);
            count = Integer.parseInt(fields[3]);
        } catch (NumberFormatException e) {
            throw new InvalidObjectException("invalid history: " + line);
        }
        if (urlText.length() == 0) {
            throw new InvalidObjectException("invalid history: " + line);
        }
        // The title is the rest of the line.
        title = line.substring(p);
        this.visible = visible;
    }

    public String getURLText() {
        return urlText;
    }

    /**
     * null if the text is not a URL.
     */
    public URL getURL() {
        try {
            return new URL(urlText);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The title, or the URL for a page without one.
     */
    public String getTitle() {
        return (title != null && title.length() > 0 ? title : urlText);
    }

    /**
     * Tabs and line breaks become spaces, which keeps the entry on one line.
     */
    public void setTitle(String title) {
        this.title = (title != null ? title.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ') : null);
    }

    public long getFirstVisit() {
        return firstVisit;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public int getVisitCount() {
        return count;
    }

    /**
     * Counts one more visit, now.
     */
    void visited() {
        lastVisit = System.currentTimeMillis();
        count++;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes the line form without the line end.
     */
    void write(BufferedWriter bw) throws IOException {
        bw.write(urlText);
        bw.write(SEPARATOR);
        bw.write(String.valueOf(firstVisit));
        bw.write(SEPARATOR);
        bw.write(String.valueOf(lastVisit));
        bw.write(SEPARATOR);
        bw.write(String.valueOf(count));
        bw.write(SEPARATOR);
        if (title != null) {
            bw.write(title);
        }
    }

}
