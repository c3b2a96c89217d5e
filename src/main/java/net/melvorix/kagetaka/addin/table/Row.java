/*
 * Records which columns of each table row are taken by cell blocks, as a chain of rows linked
 * through next. add places a cell at the first free column at or after index and fills colSpan
 * slots. It then passes rowSpan on to following rows, creating those rows when needed. cut ends
 * spans at this row, and the copy methods move column arrays into a two-dimensional table.
 */
package net.melvorix.kagetaka.addin.table;

class Row {
    
    private static final int DEFAULT_SIZE = 16;
    
    private int row;
    
    private CellBlock[] cols;
    // column where the search for a free slot starts
    private int index;
    /**
     * One past the highest column filled in this row, counting slots filled by spans from rows
     * above.
     */
    int size;
    Row next;
    
    Row() {
        this(0, DEFAULT_SIZE);
    }
    
    private Row(int start, int size) {
        this.row = start;
        this.cols = new CellBlock[size];
    }
    
    /**
     * Example: with 16 slots, index 14 and colSpan 3, slot 14 is free but 16 <= 17, so the array
     * grows to max(32, 17) = 32. Slots 14 to 16 are filled, index and size become 17, and 14 is
     * returned.
     */
    int add(CellBlock cell) {
        int colSpan = cell.colSpan;
        int rowSpan = cell.rowSpan;
        
        for (;;) {
            if (cols.length <= index) {
                resize(index + colSpan);
                break;
            }
            if (cols[index] != null) {
                index++;
                continue;
            }
            if (cols.length <= index + colSpan) {
                resize(index + colSpan);
            }
            break;
        }
        
        final int beginIndex = this.index;
        do {
            
            // A slot already held by a span from an earlier row is left alone, but index still
            // moves past it.
            if (cols[index] == null) {
                cols[index] = cell;
            }
            index++;
        } while (--colSpan > 0);
        size = Math.max(size, index);
        // Each following row gets the same column range with rowSpan one lower, so a span of 3
        // reaches two more rows.
        if (rowSpan > 1) {
            next().set(cell, beginIndex, index, --rowSpan);
        }
        cell.setPosition(beginIndex, row);
        return beginIndex;
    }
    
    private void set(CellBlock cell, int beginIndex, int endIndex, int rowSpan) {
        if (cols.length < endIndex) {
            resize(endIndex);
        }
        for (int i = endIndex - 1; i >= beginIndex; i--) {
            if (cols[i] == null) {
                cols[i] = cell;
            }
        }
        size = Math.max(size, endIndex);
        if (rowSpan > 1) {
            next().set(cell, beginIndex, endIndex, --rowSpan);
        }
    }
    
    Row next() {
        if (next != null) {
            return next;
        }
        return next = new Row(row + 1, cols.length);
    }
    
    void cut() {
        for (int c = size - 1; c >= 0; c--) {
            CellBlock cell;
            if ((cell = cols[c]) != null) {
                if (cell.col == c) {
                    // Only the slot a cell reports as its own col counts, so a cell spanning
                    // several columns is changed once.
                    cell.rowSpan = row - cell.row;
                    continue;
                }
            }
        }
        size = 0;
        index = 0;
        cols = null;
        next = null;
    }
    
    /**
     * Shares cols when it already has copySize slots; otherwise copies it into a new array of that
     * size.
     */
    void copy(CellBlock[][] rows, int copySize) {
        if (cols.length >= copySize) {
            rows[row] = cols;
        }
        else {
            rows[row] = new CellBlock[copySize];
            System.arraycopy(cols, 0, rows[row], 0, cols.length);
        }
    }
    
    /**
     * After copying, the cell just past the range loses prevIndex from its colSpan, and cells
     * starting in the range get their col moved left by the shift.
     */
    void copy(CellBlock[][] rows, int oldColIndex, int newColIndex, int copySize, int prevIndex) {
        System.arraycopy(cols, oldColIndex, rows[row], newColIndex, copySize);
        if (prevIndex > 0) {
            CellBlock cell = cols[oldColIndex + copySize];
            if (cell != null) {
                cell.colSpan -= prevIndex;
            }
        }
        if (oldColIndex > newColIndex) {
            final int shift = oldColIndex - newColIndex;
            for (int c = oldColIndex + copySize - 1; c >= oldColIndex; c--) {
                CellBlock cell;
                if ((cell = cols[c]) != null && cell.col == c) {
                    cell.col -= shift;
                }
            }
        }
    }
    
    private void resize(int newSize) {
        // At least doubling keeps repeated growth cheap.
        newSize = Math.max(cols.length * 2, newSize);
        CellBlock[] copy = new CellBlock[newSize];
        System.arraycopy(cols, 0, copy, 0, cols.length);
        cols = copy;
    }
}
