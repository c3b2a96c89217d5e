/*
 * Lays out a table made of a grid block, an optional caption block and a lazily created error
 * block that takes any child content that is neither grid nor caption. During building,
 * createBlock and the append methods route children, and commitBlock closes them. analyze then
 * combines the children's minimum and maximum heights. calculateFrame sets the right margin and
 * frame, and layoutBlock validates the children in an order chosen by captionSide, then derives
 * this block's size, offsets and draw extents from theirs.
 */
package net.melvorix.kagetaka.addin.table;

import java.awt.Dimension;
import java.awt.Insets;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.rendering.block.FloatManager;

class TableBlock extends Block {
    
    /**
     * Also stored as defaultBlock; created only by ensureDefaultBlock.
     */
    private ErrorBlock errorBlock;
    private CaptionBlock captionBlock;
    private GridBlock gridBlock;
    /**
     * Set once, by the first caption, to 31, 32 or 47, with any other value becoming 44. It stays
     * 0 without a caption, so layout uses only the default paths and getMarginRight returns the
     * grid's margin.
     */
    private int captionSide;
    /**
     * Set only for sides 31 and 32, and taken off the width given to calculateFrame and to the
     * grid height in layoutBlock.
     */
    private int captionHeight;
    
    TableBlock(Drawkit drawkit, Status status, ContainerBlock container, Block parent) {
        // The field status is a new child status, while the grid receives the status passed in,
        // because the parameter hides the field here.
        super(drawkit, status.createChild(), container, parent);
        this.status.type = 3191;
        this.gridBlock = new GridBlock(drawkit, status, container, this);
        contents.addElement(gridBlock);
    }

    protected void calculatePreferred() {
    }

    public Block createBlock(Status status, Status parentStatus) {
        switch (status.display) {
            case 155:
                return gridBlock.createBlock(status, parentStatus);
            case 156:
                // Only the first caption is stored and added to contents; a later one gets its own
                // CaptionBlock that this table does not track.
                if (captionBlock != null) {
                    return new CaptionBlock(drawkit, status, this);
                }
                captionBlock = new CaptionBlock(drawkit, status, this);
                captionSide = status.captionSide;
                switch (captionSide) {
                    case 31:
                    case 32:
                    case 47:
                        break;
                    default:
                        captionSide = 44;
                        break;
                }
                contents.addElement(captionBlock);
                return captionBlock;
        }
        // Any other display value goes to the error block, which is created on first use.
        ensureDefaultBlock();
        return errorBlock.createBlock(status, parentStatus);
    }

    /**
     * Children are committed before this block, error block first.
     */
    public Block commitBlock() {
        if (errorBlock != null) {
            errorBlock.commitBlock();
        }
        gridBlock.commitBlock();
        return super.commitBlock();
    }

    public void analyze(int parentWidth, int parentHeight) {
        int min = 0;
        int max = 0;
        
        gridBlock.analyze(parentWidth, parentHeight);
        min = gridBlock.minHeight;
        max = gridBlock.maxHeight;
        
        if (captionBlock != null) {
            captionBlock.analyze(parentWidth, parentHeight);
            int margin;
            switch (captionSide) {
                case 31:
                    margin = captionBlock.margin.bottom;
                    captionHeight = captionBlock.minHeight;
                    min += captionHeight + getMarginOffset(margin, gridBlock.getMargin(parentWidth, 0));
                    max += captionHeight + getMarginOffset(margin, gridBlock.getMargin(parentHeight, 0));
                    break;
                case 32:
                    margin = captionBlock.margin.top;
                    captionHeight = captionBlock.minHeight;
                    min += captionHeight + getMarginOffset(gridBlock.getMargin(parentWidth, 2), margin);
                    max += captionHeight + getMarginOffset(gridBlock.getMargin(parentHeight, 2), margin);
                    break;
                default:
                    min = Math.max(min, captionBlock.minHeight);
                    max = Math.max(max, captionBlock.minHeight);
                    break;
            }
        }
        
        // Error content can only raise the heights, never lower them.
        if (errorBlock != null) {
            errorBlock.analyze(parentWidth, parentHeight);
            int eheight = errorBlock.minHeight;
            min = Math.max(min, eheight);
            max = Math.max(max, eheight);
        }
        minHeight = min;
        maxHeight = max;
        
        Dimension dim = parent.getPreferredSize();
        preferredWidth = dim.width;
        preferredHeight = dim.height;
        // A preferred dimension of -2 makes this block copy the parent status's matching width or
        // height.
        if (preferredWidth == -2) {
            status.width = parent.status.width;
        }
        if (preferredHeight == -2) {
            status.height = parent.status.height;
        }
    }
    
    /**
     * The frame's right edge equals the right margin; its left edge is reset here and grows in
     * layoutBlock once the children's left margins are known.
     */
    protected void calculateFrame(int parentWidth) {
        parentWidth -= captionHeight;
        margin.right = getMarginRight(parentWidth);
        if (frame == null) {
            frame = new Insets(0, 0, 0, 0);
        }
        frameWidth = frame.right = margin.right;
        frame.left = 0;
    }
    
    protected void layoutBlock(int parentWidth, int offsetX, int offsetY) {
        if (container != null) {
            // Example: offsetY 10, parentWidth 100 and a trench from 30 to 80 give shift 20, so
            // top grows by 20 and parentWidth drops by max(110 - 80, 0) + 20 = 50, leaving 50.
            FloatManager.Trench trench = container.getFloatTrench(offsetX);
            if (trench != null) {
                int shift = Math.max(trench.top - offsetY, 0);
                top += shift;
                parentWidth -= Math.max(offsetY + parentWidth - trench.bottom, 0) + shift;
            }
        }
        int gridHeight = gridBlock.getHeight(parentWidth - captionHeight);
        
        int baseline = 0;
        int left = 0;
        int right = -margin.right;
        int height = 0;
        int drawTop = 0;
        int drawRight = 0;
        int drawBottom = 0;
        int drawLeft = 0;
        
        int index = 0;
        // Holds at most three blocks, because each path adds the error block, the caption and the
        // grid no more than once.
        Block[] list = new Block[3];
        Block block;
        int captionMargin = 0;
        
        // The error block is validated first across the full grid-plus-caption height, and its
        // edges bound the blocks placed after it.
        if (errorBlock != null) {
            block = errorBlock;
            list[index++] = block;
            block.validate(gridHeight + captionHeight, left, right, 0, offsetX, offsetY);
            left = block.margin.left;
            right = block.left;
        }

        // Before the grid: side 31 validates the caption first and puts the grid's baseline after
        // the caption plus the combined margin, and side 32 only reserves that margin. Side 44
        // validates the caption beside the grid first, and side 47 only makes sure the grid height
        // covers the caption.
        switch (captionSide) {
            case 31:
                block = captionBlock;
                list[index++] = block;
                block.validate(block.minHeight, left, right, 0, offsetX, offsetY);
                captionMargin = getMarginOffset(block.margin.bottom, gridBlock.getMargin(gridHeight, 0));
                gridHeight -= captionMargin;
                baseline = block.bottom + captionMargin;
                break;
            case 32:
                captionMargin = getMarginOffset(gridBlock.getMargin(gridHeight, 2), captionBlock.margin.top);
                gridHeight -= captionMargin;
                break;
            case 44:
                block = captionBlock;
                list[index++] = block;
                block.validate(gridHeight, left, right, 0, offsetX, offsetY);
                gridHeight = Math.max(gridHeight, captionBlock.minHeight);
                left = block.margin.left;
                right = block.left;
                break;
            case 47:
                gridHeight = Math.max(gridHeight, captionBlock.minHeight);
                break;
        }
        
        block = gridBlock;
        list[index++] = block;
        block.validate(gridHeight, left, right, baseline, offsetX, offsetY);
        
        // After the grid: sides 31 and 32 merge both blocks' edges. Side 32 first validates the
        // caption after the grid, and side 47 validates it beside the grid.
        switch (captionSide) {
            case 31:
                right = Math.max(captionBlock.left, block.left);
                left = Math.min(
                        block.margin.left + right - block.left,
                        captionBlock.margin.left + right - captionBlock.left);
                break;
            case 32:
                baseline = block.bottom + captionMargin;
                block = captionBlock;
                list[index++] = block;
                block.validate(block.minHeight, left, right, baseline, offsetX, offsetY);
                right = Math.max(gridBlock.left, block.left);
                left = Math.min(
                        gridBlock.margin.left + right - gridBlock.left,
                        block.margin.left + right - block.left);
                break;
            case 47:
                left = block.margin.left;
                right = block.left;
                block = captionBlock;
                list[index++] = block;
                block.validate(gridHeight, left, right, 0, offsetX, offsetY);
                right = block.left;
                left = block.margin.left;
                break;
            default:
                right = block.left;
                left = block.margin.left;
                break;
        }
        // From here right holds the content width rather than an edge.
        right -= left;
        margin.left = left;
        frame.left += left;
        frameWidth += left;

        // Extents start at 0, so drawTop and drawRight can only extend below 0, and drawBottom and
        // drawLeft only above it.
        for(int i = 0; i < index; i++) {
            block = list[i];
            height = Math.max(height, block.bottom);
            drawTop = Math.min(drawTop, block.drawTop);
            drawRight = Math.min(drawRight, block.drawRight);
            drawBottom = Math.max(drawBottom, block.drawBottom);
            drawLeft = Math.max(drawLeft, block.drawLeft);
        }
        
        // Extra room goes to top by the parent's align. Example: parentWidth 200, height 150 and
        // align 33 add 25; align 32 adds the full 50.
        int diff = parentWidth - height;
        if (diff > 0) {
            switch (parent.status.align) {
                case 32:
                    top += diff;
                    break;
                case 33:
                    top += diff / 2;
                    break;
            }
        }
        
        this.width = right;
        this.height = height;
        
        bottom = top + height;
        this.left = this.right + width + frameWidth;
        
        // Each draw edge is at least as far out as the block's own box, so child overflow can
        // widen the painted area but never shrink it.
        this.drawTop = this.top + Math.min(drawTop, 0);
        this.drawRight = this.right + Math.min(frame.right + drawRight, 0);
        this.drawBottom = this.top + height + Math.max(drawBottom - height, 0);
        this.drawLeft = this.right + frame.right + width + Math.max(drawLeft - width, frame.left);
    }
    
    protected void drawBackground(Canvas canvas, int offsetX, int offsetY) {
    }

    protected void drawBorder(Canvas canvas, int offsetX, int offsetY) {
    }

    protected void ensureDefaultBlock() {
        // The error block is the default block, so text and child blocks share one fallback.
        if (defaultBlock != null) {
            return;
        }
        defaultBlock = errorBlock = new ErrorBlock(drawkit, status, this);
        contents.addElement(defaultBlock);
    }

    public void appendString(String s) {
        // Whitespace-only text is dropped until a default block exists; after that, all text goes
        // to it.
        if(defaultBlock == null && s.trim().length() == 0) {
            return;
        }
        ensureDefaultBlock();
        defaultBlock.appendString(s);
    }

    public void appendNewLine() {
        // A new line is only passed on once text has created the default block.
        if (defaultBlock == null) {
            return;
        }
        ensureDefaultBlock();
        defaultBlock.appendNewLine();
    }
    
    public void commitRow() {
        gridBlock.commitRow();
    }
    
    protected int getFrameHeight(int parentHeight) {
        return 0;
    }

    /**
     * Only type 1 is supported; any other type throws IllegalArgumentException.
     */
    public int getMargin(int parentWidth, int type) {
        switch (type) {
            case 1:
                return getMarginRight(parentWidth);
            default:
                throw new IllegalArgumentException("TableBlock.getMargin(" + type + ")");
        }
    }
    
    private int getMarginRight(int parentWidth) {
        // When error content exists, its margin wins over the grid and caption.
        if (errorBlock == null) {
            switch (captionSide) {
                case 44:
                    return captionBlock.getMargin(parentWidth, 1);
                case 31:
                case 32:
                    return getAppendMargin(gridBlock.getMargin(parentWidth, 1), captionBlock.margin.right);
                default:
                    return gridBlock.getMargin(parentWidth, 1);
            }
        }
        else {
            return errorBlock.getMargin(parentWidth, 1);
        }
    }
    
    /**
     * Two non-negative margins give the smaller one, a single non-negative margin wins, and two
     * negatives give the one closer to zero. Examples: (5, 3) gives 3, (-4, 6) gives 6 and (-4,
     * -2) gives -2.
     */
    private int getAppendMargin(int left, int right) {
        return left >= 0 ?
                right >= 0 ? Math.min(left, right) : left :
                right >= 0 ? right : Math.max(left, right);
    }
}
