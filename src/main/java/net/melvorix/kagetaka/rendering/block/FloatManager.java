package net.melvorix.kagetaka.rendering.block;

import java.util.Vector;

/**
 * Keeps the places taken by the floats of one container. Positions are container coordinates:
 * x grows leftwards from the content's right edge, y downwards from its top. A float takes the
 * range right..left across and top..bottom down; the columns beside it use what is left free.
 */
public
class FloatManager {

    // instance property

    /**
     * Free range found by the last move.
     */
    public Trench current;

    private int top;
    private int bottom;

    /**
     * One int[] {right, left, top, bottom, side} per placed float.
     */
    private Vector floats = new Vector();


    //////////////////////////////////////////////////////////////////////////////
    // constructor

    /**
     * top and bottom bound the container's content, e.g. 0 and the height given to validate.
     */
    public FloatManager (int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }


    //////////////////////////////////////////////////////////////////////////////
    // methods

    /**
     * Records a float; side is its float type (31 top, 32 bottom).
     */
    void add (int right, int left, int top, int bottom, int side) {
        if (left > right && bottom > top)
            floats.addElement(new int[] { right, left, top, bottom, side });
    }

    /**
     * Looks for the first column at x or further left where height fits between top and bottom.
     * Returns false when no float touches x, so the whole range is free. Otherwise current holds
     * the range, and its right is the x where the column may start.
     */
    boolean move (int height, int x, int top, int bottom) {
        if (floats.isEmpty())
            return false;
        boolean touched = false;
        for (;;) {
            int next = Integer.MAX_VALUE;
            int[] busy = new int[floats.size() * 2];
            int n = 0;
            for (int i = floats.size() - 1; i >= 0; i--) {
                int[] f = (int[]) floats.elementAt(i);
                if (f[0] <= x && x < f[1] && f[3] > top && f[2] < bottom) {
                    busy[n++] = f[2];
                    busy[n++] = f[3];
                    next = Math.min(next, f[1]);
                }
            }
            if (n == 0) {
                if (! touched)
                    return false;
                current = new Trench(x, top, bottom);
                return true;
            }
            touched = true;
            // free segments from the top down: each start is the lowest float end above it
            int y = top;
            for (;;) {
                int end = bottom;
                boolean inside = false;
                for (int i = 0; i < n; i += 2) {
                    if (busy[i] <= y && y < busy[i + 1]) {
                        y = busy[i + 1];
                        inside = true;
                    } else if (busy[i] > y) {
                        end = Math.min(end, busy[i]);
                    }
                }
                if (inside)
                    continue;
                if (y >= bottom)
                    break;
                if (end - y >= height) {
                    current = new Trench(x, y, end);
                    return true;
                }
                y = end;
            }
            x = next;
        }
    }

    /**
     * The largest free range at x (or where the column must go when x is all taken), or null when
     * no float touches x.
     */
    Trench getTrench (int x) {
        if (! move(0, x, top, bottom))
            return null;
        // the largest free range at this x
        Trench best = current;
        for (int y = current.bottom; y < bottom; ) {
            if (! move(0, x, y, bottom) || current.right != x)
                break;
            if (current.bottom - current.top > best.bottom - best.top)
                best = current;
            y = current.bottom;
        }
        current = best;
        return best;
    }

    /**
     * The x past every float of the given clear type (31 top, 32 bottom, 35 both) placed before.
     */
    int clear (int x, int type) {
        for (int i = floats.size() - 1; i >= 0; i--) {
            int[] f = (int[]) floats.elementAt(i);
            if (type == 35 || type == f[4])
                x = Math.max(x, f[1]);
        }
        return x;
    }


    //////////////////////////////////////////////////////////////////////////////
    // inner class: Trench

    /**
     * A free vertical range beside the floats.
     */
    public static final
    class Trench {

        public final int right;
        public final int top;
        public final int bottom;

        Trench (int right, int top, int bottom) {
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

} // class: FloatManager
