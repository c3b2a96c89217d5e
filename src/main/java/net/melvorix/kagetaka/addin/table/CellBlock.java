/*
 * A table cell whose size requests come from analyze and which is then placed by two calls:
 * validateHeight lays out its content along the summed extent of the columns it spans, and
 * validateWidth sets its horizontal edges from the summed rows it spans. analyze must run first,
 * because validate reads minHeight and frameHeight. validateWidth should follow validateHeight,
 * because drawContent shifts content by the difference between the width set by validateWidth and
 * the content width saved by validate.
 */
package net.melvorix.kagetaka.addin.table;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.rendering.block.FloatManager;

/**
 * テーブルのセルを表す block。
 *
 */
class CellBlock extends ContainerBlock {

    CellBlock nextCol;
    CellBlock nextRow;
    CellBlock nextColSpan;
    CellBlock nextRowSpan;

    boolean isVertical = true;

    int col;
    int row;
    int colSpan;
    int rowSpan;

    /**
     * analyze sets min and max from minHeight and maxHeight; fix is set only when a fixed height
     * is given; per holds a non-negative number when the height uses unit 9.
     */
    int min;
    int max;
    int fix;
    int per;
    /**
     * Stays 0 when the height is absent or uses unit 9, so analyze skips its fixed-size branch.
     */
    private int fixHeight;

    private int contentWidth;

    CellBlock(Drawkit kit, Status status, Block parent) {
        super(kit, status, parent);
        colSpan = status.colSpan;
        rowSpan = status.rowSpan;
    }

    void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }

    protected void calculatePreferred() {
        preferredWidth = (status.width==null)?-1
                :(status.width.getUnit()==9)?-1
                :status.width.getValue(1,0,status.fontData,1);
        preferredHeight = -3;
        if (status.height != null) {
            if (status.height.getUnit() == 9) {
                per = Math.max(status.height.getNumber().intValue(), 0);
            } else {
                fixHeight = status.height.getValue(1, 0, status.fontData, 2);
            }
        }
    }

    public void analyze(int parent_width_min, int parent_width_max) {
        // 子要素のFLOATを処理
        int floatHeight = 0;
        // Floats are analyzed last to first, and the tallest float minHeight is passed to the
        // content analysis so the content accounts for it.
        if (floatBlocks != null) {
            for (int i = floatBlocks.size() - 1; i >= 0; --i) { // 逆順
                Block b = (Block) floatBlocks.elementAt(i);
                b.analyze(parent_width_min, parent_width_max);
                floatHeight = Math.max(floatHeight, b.minHeight);
            }
        }
        // 内容の長さを計算
        analyze(parent_width_min, parent_width_max, floatHeight);
        // 外枠の長さを計算
        calculateFrame(minHeight);
        min = minHeight;
        //確定サイズを補正
        if (fixHeight > 0) {
            // With fixHeight 40, frameHeight 6 and min 30, max and fix become 46; with min 50 they
            // become 50.
            max = fix = Math.max(fixHeight + frameHeight, min);
            maxHeight = Math.max(maxHeight, max);
        } else {
            max = maxHeight;
        }
    }

    public void validate(int parent_width, int margin_block, int offset_x, int offset_y,
                         int border_offset_x, int border_offset_y) {
        // 浮遊要素をリセット
        if(floatBlocks != null) {
            floatManager = new FloatManager(0, parent_width);
        }
        // 垂直方向に配置
        top = offset_y;
        // The extent is never below minHeight before the frame is removed: with parent_width 100,
        // minHeight 120 and frameHeight 8, the height becomes 112.
        int w = (parent_width >= minHeight) ? parent_width : minHeight;
        w -= frameHeight;
        height = w;
        layoutBlock(w, 0, 0);
        // 浮遊要素を補正
        adjustInnerFloat();
        contentWidth = width;
    }

    int validateHeight(int[] colHeight, int spacing, int offset_y) {
        // With col 1, colSpan 3, spacing 4 and colHeight {10,20,30,40}, h = 20 + 30 + 40 + 2*4 =
        // 98.
        int h = colHeight[col];
        if (colSpan > 1) {
            h += (colSpan - 1) * spacing;
            int e = col + colSpan - 1;
            for (int i = col + 1; i <= e; ++i) {
                h += colHeight[i];
            }
        }
        // レイアウト
        validate(h, 0, 0, offset_y, 0, 0);
        // Returns the laid-out width plus the frame, which is the cell's full width.
        return width + frameWidth;
    }

    void validateWidth(int[] rowWidth, int spacing, int offset_x) {
        // Rows are summed the same way as columns in validateHeight, adding one spacing between
        // each pair of spanned rows.
        int w = rowWidth[row];
        // ROWSPAN
        if (rowSpan > 1) {
            w += (rowSpan - 1) * spacing;
            int e = row + rowSpan - 1;
            for (int i = row + 1; i <= e; ++i) {
                w += rowWidth[i];
            }
        }
        // 内部にセット
        width = w - frameWidth;
        // 絶対座標を設定
        right = drawRight = offset_x;
        // The right edge sits at offset_x and the left edge w further on, so left is the larger
        // coordinate.
        drawLeft = left = offset_x + w;
    }


    /**
     * 内容要素描画します。
     *
     * @param gc     グラフィックスコンテキスト
     * @param border_offset_x X方向アクセントオフセット
     * @param border_offset_y Y方向アクセントオフセット
     */
    protected void drawContent(Canvas gc,
            int border_offset_x, int border_offset_y) {
        // Case 44 draws with no shift, case 47 shifts by the whole slack between width and
        // contentWidth, and any other value shifts by half of it.
        switch(status.valign) {
        case 44:
            break;
        case 47:
            border_offset_x -= (width - contentWidth);
            break;
        default:
            border_offset_x -= (width - contentWidth)/2;
        }
        super.drawContent(gc, border_offset_x, border_offset_y);
    }
}
