package net.melvorix.kagetaka.addin.table;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.token.Value;

/**
 * The cells of a table, carrying the table's own margin, border and background.
 * <p>
 * Axes are turned for vertical writing: the table's columns are stacked from top to bottom and
 * its rows advance from right to left. So a column has a height (from the cells' minimum and
 * maximum heights, their fixed or percent sizes and the table's size) and a row has a width (from
 * the widths the cells take once laid out in their columns).
 * <p>
 * Cells are placed in the slot grid of Row as they come; commitBlock ends the grid. Until then
 * the grid lays out as empty.
 */
class GridBlock extends Block {

    // slot grid while cells are added
    private Row current;
    private boolean rowUsed;
    private int rowCount;
    private boolean committed;

    private int cols;
    // cells spanning several columns (rows), by growing span
    private CellBlock colSpans;
    private CellBlock rowSpans;

    private int[] colMin;
    private int[] colMax;
    private int[] colFix;
    private int[] colPer;
    private int vSpacing;
    private int hSpacing;

    // size of the table along the columns: a fixed content height or a percentage, -1 if none
    private int fixHeight;
    private int perHeight;

    GridBlock(Drawkit drawkit, Status status, ContainerBlock container, Block parent) {
        super(drawkit, status, container, parent);
        current = new Row();
        fixHeight = perHeight = -1;
        Value v = status.height;
        if (v != null && v.getType() <= 0) {
            if (v.getUnit() == 9) {
                perHeight = Math.max(v.getNumber().intValue(), 0);
            } else {
                fixHeight = v.getValue(1, 0, status.fontData, Value.DATA_VERTICAL);
            }
        }
    }

    /**
     * Only a fixed width is kept; the height is worked out by the grid itself.
     */
    protected void calculatePreferred() {
        Value v = status.width;
        preferredWidth = (v == null || v.getType() > 0 || v.getUnit() == 9) ? -1
                : v.getValue(1, 0, status.fontData, Value.DATA_HORIZONTAL);
        preferredHeight = -1;
    }

    /**
     * Makes a cell in the next free slot of the current row. The cell's parent is the table, so
     * that the content goes on in the table when the cell ends.
     */
    public Block createBlock(Status status, Status markerStatus) {
        CellBlock cell = new CellBlock(drawkit, status, parent);
        cell.colSpan = Math.max(cell.colSpan, 1);
        cell.rowSpan = Math.max(cell.rowSpan, 1);
        current.add(cell);
        rowUsed = true;
        contents.addElement(cell);
        return cell;
    }

    /**
     * Ends the current row. A row with no cell of its own, nor any spanning into it, is not
     * counted.
     */
    public void commitRow() {
        if (committed || (!rowUsed && current.size == 0)) {
            return;
        }
        current = current.next();
        rowUsed = false;
        rowCount++;
    }

    /**
     * Ends the grid: row spans are cut at the last row, columns where no cell starts are dropped,
     * and the spanning cells are listed.
     */
    public Block commitBlock() {
        if (!committed) {
            commitRow();
            committed = true;
            current.cut();
            current = null;
            compactColumns();
            for (int i = contents.size() - 1; i >= 0; i--) {
                CellBlock cell = (CellBlock) contents.elementAt(i);
                if (cell.colSpan > 1) {
                    CellBlock p = null;
                    CellBlock q = colSpans;
                    for (; q != null && q.colSpan < cell.colSpan; q = q.nextColSpan) {
                        p = q;
                    }
                    cell.nextColSpan = q;
                    if (p == null) {
                        colSpans = cell;
                    } else {
                        p.nextColSpan = cell;
                    }
                }
                if (cell.rowSpan > 1) {
                    CellBlock p = null;
                    CellBlock q = rowSpans;
                    for (; q != null && q.rowSpan < cell.rowSpan; q = q.nextRowSpan) {
                        p = q;
                    }
                    cell.nextRowSpan = q;
                    if (p == null) {
                        rowSpans = cell;
                    } else {
                        p.nextRowSpan = cell;
                    }
                }
            }
        }
        return super.commitBlock();
    }

    /*
     * Columns that no cell starts in (reached only by spans) are dropped: with cells at 0 and
     * 1 and colspan 3 at 0, column 2 goes and the span becomes 2.
     */
    private void compactColumns() {
        int size = 0;
        for (int i = 0; i < contents.size(); i++) {
            CellBlock cell = (CellBlock) contents.elementAt(i);
            size = Math.max(size, cell.col + cell.colSpan);
        }
        int[] index = new int[size + 1];
        for (int i = 0; i < contents.size(); i++) {
            index[((CellBlock) contents.elementAt(i)).col] = 1;
        }
        // index[c] becomes the number of kept columns before c
        int n = 0;
        for (int c = 0; c <= size; c++) {
            int live = index[c];
            index[c] = n;
            n += live;
        }
        cols = n;
        for (int i = 0; i < contents.size(); i++) {
            CellBlock cell = (CellBlock) contents.elementAt(i);
            cell.colSpan = index[cell.col + cell.colSpan] - index[cell.col];
            cell.col = index[cell.col];
        }
    }

    /**
     * The column sizes: each column takes the largest minimum, maximum, fixed size and
     * percentage of the cells starting in it alone; spanning cells then widen the columns they
     * cover.
     */
    public void analyze(int minParentHeight, int maxParentHeight) {
        calculateFrame(minParentHeight);
        vSpacing = getSpacing(status.borderVerticalSpacing, minParentHeight, Value.DATA_VERTICAL);
        hSpacing = getSpacing(status.borderHorizontalSpacing, minParentHeight, Value.DATA_HORIZONTAL);
        colMin = new int[cols];
        colMax = new int[cols];
        colFix = new int[cols];
        colPer = new int[cols];
        if (committed) {
            for (int i = 0; i < contents.size(); i++) {
                CellBlock cell = (CellBlock) contents.elementAt(i);
                cell.analyze(minParentHeight - frameHeight, maxParentHeight - frameHeight);
                if (cell.colSpan == 1) {
                    int c = cell.col;
                    colMin[c] = Math.max(colMin[c], cell.min);
                    colMax[c] = Math.max(colMax[c], cell.max);
                    colFix[c] = Math.max(colFix[c], cell.fix);
                    colPer[c] = Math.max(colPer[c], cell.per);
                }
            }
        }
        // a fixed column keeps its size, never below its minimum
        for (int c = 0; c < cols; c++) {
            if (colFix[c] > 0) {
                colMax[c] = colFix[c];
            }
            colMax[c] = Math.max(colMax[c], colMin[c]);
        }
        for (CellBlock cell = colSpans; cell != null; cell = cell.nextColSpan) {
            int gaps = (cell.colSpan - 1) * vSpacing;
            spread(colMin, cell.col, cell.colSpan, cell.min - gaps);
            spread(colMax, cell.col, cell.colSpan, Math.max(cell.max, cell.min) - gaps);
            for (int c = cell.col + cell.colSpan - 1; c >= cell.col; c--) {
                colMax[c] = Math.max(colMax[c], colMin[c]);
            }
        }
        int min = 0;
        int max = 0;
        if (cols > 0) {
            min = max = vSpacing * (cols + 1);
            for (int c = 0; c < cols; c++) {
                min += colMin[c];
                max += colMax[c];
            }
        }
        if (fixHeight >= 0) {
            min = max = Math.max(min, fixHeight);
        } else if (perHeight >= 0) {
            max = Math.max(min, (maxParentHeight - frameHeight) * perHeight / 100);
        }
        minHeight = min + frameHeight;
        maxHeight = max + frameHeight;
    }

    /**
     * The height the grid takes (frame included) out of parentHeight: a fixed size, a percentage
     * of it, or its maximum when that fits; never less than the minimum.
     */
    int getHeight(int parentHeight) {
        int h;
        if (fixHeight >= 0) {
            h = fixHeight + frameHeight;
        } else if (perHeight >= 0) {
            h = (parentHeight - frameHeight) * perHeight / 100 + frameHeight;
        } else {
            h = Math.min(maxHeight, parentHeight);
        }
        return Math.max(h, minHeight);
    }

    /**
     * Shares newHeight out among the columns, lays every cell out in its columns, then sizes the
     * rows from the cells' widths and places the cells in them.
     */
    protected void layoutBlock(int newHeight, int containerX, int containerY) {
        int[] colHeight = getColumnHeights(newHeight - vSpacing * (cols + 1));
        int[] colTop = new int[cols];
        int y = vSpacing;
        for (int c = 0; c < cols; c++) {
            colTop[c] = y;
            y += colHeight[c] + vSpacing;
        }
        height = (cols > 0) ? Math.max(newHeight, y) : newHeight;

        int[] rowWidth = new int[rowCount];
        if (committed) {
            for (int i = 0; i < contents.size(); i++) {
                CellBlock cell = (CellBlock) contents.elementAt(i);
                if (cell.rowSpan == 1) {
                    int w = cell.validateHeight(colHeight, vSpacing, colTop[cell.col]);
                    rowWidth[cell.row] = Math.max(rowWidth[cell.row], w);
                }
            }
            for (CellBlock cell = rowSpans; cell != null; cell = cell.nextRowSpan) {
                int w = cell.validateHeight(colHeight, vSpacing, colTop[cell.col]);
                spread(rowWidth, cell.row, cell.rowSpan, w - (cell.rowSpan - 1) * hSpacing);
            }
        }
        // a fixed width widens the rows
        if (rowCount > 0 && preferredWidth >= 0) {
            spread(rowWidth, 0, rowCount, preferredWidth - hSpacing * (rowCount + 1));
        }
        int[] rowRight = new int[rowCount];
        int x = hSpacing;
        for (int r = 0; r < rowCount; r++) {
            rowRight[r] = x;
            x += rowWidth[r] + hSpacing;
        }
        width = (rowCount > 0) ? x : 0;

        int dTop = 0;
        int dRight = 0;
        int dBottom = 0;
        int dLeft = 0;
        if (committed) {
            for (int i = 0; i < contents.size(); i++) {
                CellBlock cell = (CellBlock) contents.elementAt(i);
                cell.validateWidth(rowWidth, hSpacing, rowRight[cell.row]);
                dTop = Math.min(dTop, cell.drawTop);
                dRight = Math.min(dRight, cell.drawRight);
                dBottom = Math.max(dBottom, cell.drawBottom);
                dLeft = Math.max(dLeft, cell.drawLeft);
            }
        }
        setExtent(dTop, dRight, dBottom, dLeft);
    }

    /*
     * Percent columns take their part of avail first. The others get their maximum when it all
     * fits (what is left widens the columns with no fixed size, by their maximum), their minimum
     * plus a share by (max - min) when avail lies between, else their minimum.
     */
    private int[] getColumnHeights(int avail) {
        int[] h = new int[cols];
        int[] weight = new int[cols];
        int rest = avail;
        int sumMin = 0;
        int sumMax = 0;
        for (int c = 0; c < cols; c++) {
            if (colPer[c] > 0) {
                h[c] = Math.max(colMin[c], avail * colPer[c] / 100);
                rest -= h[c];
            } else {
                sumMin += colMin[c];
                sumMax += colMax[c];
            }
        }
        if (rest >= sumMax) {
            boolean free = false;
            for (int c = 0; c < cols; c++) {
                if (colPer[c] == 0) {
                    h[c] = colMax[c];
                    if (colFix[c] == 0) {
                        weight[c] = Math.max(colMax[c], 1);
                        free = true;
                    }
                }
            }
            // with no free column every column widens
            for (int c = 0; c < cols && !free; c++) {
                weight[c] = Math.max(h[c], 1);
            }
            share(h, weight, rest - sumMax);
        } else {
            for (int c = 0; c < cols; c++) {
                if (colPer[c] == 0) {
                    h[c] = colMin[c];
                    weight[c] = colMax[c] - colMin[c];
                }
            }
            if (rest > sumMin) {
                share(h, weight, rest - sumMin);
            }
        }
        return h;
    }

    /*
     * Adds extra to sizes by weight; the last weighted one takes what rounding leaves.
     */
    private static void share(int[] sizes, int[] weight, int extra) {
        int sum = 0;
        for (int i = 0; i < weight.length; i++) {
            sum += weight[i];
        }
        for (int i = 0; i < sizes.length && sum > 0; i++) {
            int n = (int) ((long) extra * weight[i] / sum);
            sizes[i] += n;
            extra -= n;
            sum -= weight[i];
        }
    }

    /*
     * Widens sizes[from .. from + span - 1] to need in all, by their shares (evenly when all are
     * 0). For example, 10 and 30 widened to 60 become 15 and 45.
     */
    private static void spread(int[] sizes, int from, int span, int need) {
        int end = from + span;
        int sum = 0;
        for (int i = from; i < end; i++) {
            sum += sizes[i];
        }
        int extra = need - sum;
        for (int i = from; i < end && extra > 0; i++) {
            int n = (i == end - 1) ? extra
                    : (sum > 0) ? (int) ((long) extra * sizes[i] / sum)
                    : extra / (end - i);
            sum -= sizes[i];
            sizes[i] += n;
            extra -= n;
        }
    }

    /*
     * Cell spacing in pixels; 2 when the table gives none.
     */
    private int getSpacing(Value v, int parentHeight, int sense) {
        return (v == null) ? 2 : Math.max(v.getValue(1, parentHeight, status.fontData, sense), 0);
    }
}
