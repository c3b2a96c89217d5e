package net.melvorix.kagetaka.addin.frame;

import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.token.Value;

/**
 * FRAMESET 要素のアイテム。items[col][row] に子を持つ。
 * <p>
 * Axes are swapped for vertical writing as FramesetLayout reads them: the length of column c
 * (cols) is the height of its items, the length of row r (rows) their width.
 */
class Frameset extends Item {

    /** The enclosing frameset, or null for the root. */
    final Frameset parent;
    private FrameItem[][] items;
    private Value[] cols;
    private Value[] rows;
    /** number of slots filled so far, in document order (row by row). */
    private int count;

    /**
     * @param cols cols の長さ。null は一列
     * @param rows rows の長さ。null は一行
     */
    Frameset(Frameset parent, Value[] cols, Value[] rows) {
        this.parent = parent;
        this.cols = (cols != null && cols.length > 0) ? cols : new Value[] {new Value(1L, Value.UNIT_ASTERISK)};
        this.rows = (rows != null && rows.length > 0) ? rows : new Value[] {new Value(1L, Value.UNIT_ASTERISK)};
        items = new FrameItem[this.cols.length][this.rows.length];
    }

    /**
     * Puts the item in the next free slot: left to right, then top to bottom. An item beyond the
     * last slot is dropped and false returned.
     */
    boolean add(Item item) {
        if (count >= cols.length * rows.length) {
            return false;
        }
        int c = count % cols.length;
        int r = count / cols.length;
        count++;
        item.setSize(rows[r], cols[c]);
        items[c][r] = item;
        return true;
    }

    /**
     * Fills the slots left empty with frames that show nothing.
     */
    void fill() {
        while (add(new Frame(null))) {
        }
    }

    public FrameItem[][] getItems() {
        return items;
    }

    /**
     * True when any item shows a border.
     */
    public boolean getBorder() {
        for (int c = 0; c < items.length; c++) {
            for (int r = 0; r < items[c].length; r++) {
                if (items[c][r] != null && items[c][r].getBorder()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMargineHeight() {
        return -1;
    }

    public int getMargineWidth() {
        return -1;
    }

    public int getScrolling() {
        return Value.TYPE_KEY_AUTO;
    }

    /**
     * False when any item is not to be resized.
     */
    public boolean getResize() {
        for (int c = 0; c < items.length; c++) {
            for (int r = 0; r < items[c].length; r++) {
                if (items[c][r] != null && !items[c][r].getResize()) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getSrc() {
        return null;
    }

    public String getName() {
        return null;
    }
}
