package net.melvorix.kagetaka.rendering.block;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Vector;

import net.melvorix.kagetaka.addin.Ruby;
import net.melvorix.kagetaka.addin.Table;
import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Constant;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Value;

/**
 * A block box of vertical writing. Columns run down and advance leftwards, so blocks stack from
 * right to left: x grows leftwards from the right edge of the parent's content, y downwards from
 * its top. right, left, top and bottom are the outer edges (margins included) in the parent's
 * content coordinates; frame holds margin, border and padding of each side.
 * <p>
 * Inline content is kept in wadges and laid out as lines. Once a child block exists, further
 * inline content goes to a default block (anonymous, or the list item's body in MarkedBlock).
 */
public
class Block {

    // instance property

    protected Drawkit drawkit;
    public Status status;
    /**
     * Block whose float manager the lines of this block use.
     */
    protected ContainerBlock container;
    protected Block parent;

    /**
     * Child blocks in order.
     */
    protected Vector contents = new Vector();
    /**
     * Takes the inline content once children exist.
     */
    protected Block defaultBlock;
    /**
     * True for a block made by its parent rather than for an element of its own; the parent
     * clears floats for it.
     */
    protected boolean isAdoptee;

    /**
     * Column length needed by the content, frame included: the tallest piece that cannot break,
     * and the content without any break.
     */
    public int minHeight;
    public int maxHeight;
    /**
     * Size asked by the status: -1 none, -2 a percentage, otherwise pixels of the content.
     */
    protected int preferredWidth;
    protected int preferredHeight;

    public Insets margin = new Insets(0, 0, 0, 0);
    protected Insets frame;
    protected int frameWidth;
    protected int frameHeight;

    /**
     * Content size.
     */
    protected int width;
    protected int height;

    public int right;
    public int left;
    public int top;
    public int bottom;
    /**
     * Drawn area, with what sticks out (floats, markers, overlong pieces).
     */
    public int drawTop;
    public int drawRight;
    public int drawBottom;
    public int drawLeft;

    // inline content
    private Vector wadges;
    private Wadge wadge;
    private Wadge ruby;
    private Status current;
    private Lines lines;
    private Vector ids;

    // line found last while drawing: the content edge and the advance up to that line
    private int lineOrigin;
    private int lineIndex;
    private int lineSum;


    //////////////////////////////////////////////////////////////////////////////
    // constructor

    protected Block (Drawkit drawkit, Status status,
                     ContainerBlock container, Block parent) {
        this.drawkit = drawkit;
        this.status = status;
        this.container = container;
        this.parent = parent;
        current = status;
        calculatePreferred();
    }


    //////////////////////////////////////////////////////////////////////////////
    // building

    /**
     * Opens a child block for an element. A floating status (31 top, 32 bottom) gives a float
     * anchored at the current inline place; markerStatus gives a list item.
     */
    public Block createBlock (Status status, Status markerStatus) {
        if (status.floatType == 31 || status.floatType == 32) {
            FloatBlock f;
            Block block = null;
            if (status.display == 147) {
                // the table keeps its own margins and border, the float only places it
                Status s = status.createChild();
                s.floatType = status.floatType;
                f = new FloatBlock(drawkit, s, this);
                block = Table.createBlock(drawkit, status, f, this);
            } else {
                f = new FloatBlock(drawkit, status, this);
            }
            if (block != null)
                f.contents.addElement(block);
            else
                block = f;
            appendFloat(f);
            return block;
        }
        commitDefaultBlock();
        if (wadge != null) {
            wadge.restore();
            closeWadge();
        }
        Block block = createBlockInternal(status, markerStatus);
        contents.addElement(block);
        return block;
    }

    protected Block createBlockInternal (Status status, Status markerStatus) {
        Block block = null;
        if (status.display == 147)
            block = Table.createBlock(drawkit, status, container, this);
        if (block == null)
            block = (markerStatus != null) ?
                new MarkedBlock(drawkit, status, container, this, markerStatus) :
                new Block(drawkit, status, container, this);
        return block;
    }

    /**
     * Ends the block and returns the block the content goes on in.
     */
    public Block commitBlock () {
        commitDefaultBlock();
        if (wadge != null) {
            wadge.restore();
            closeWadge();
        }
        return parent;
    }

    protected void ensureDefaultBlock () {
        if (defaultBlock != null)
            return;
        defaultBlock = createBlockInternal(status.createChild(), null);
        defaultBlock.isAdoptee = true;
        contents.addElement(defaultBlock);
    }

    protected void commitDefaultBlock () {
        if (defaultBlock != null) {
            defaultBlock.commitBlock();
            defaultBlock = null;
        }
    }

    /**
     * Ends a table row; only tables have rows.
     */
    public void commitRow () { }

    public void appendString (String s) {
        Block b = getInlineBlock();
        if (b != this)
            b.appendString(s);
        else
            getWadge().append(s, 0, s.length(), true);
    }

    public void appendNewLine () {
        Block b = getInlineBlock();
        if (b != this)
            b.appendNewLine();
        else
            getWadge().appendNewLine();
    }

    /**
     * Appends an image with the current inline status; a floating status floats it.
     */
    public void appendImage (String src, String alt,
                             Value width, Value height, int border) {
        Block b = getInlineBlock();
        if (b != this) {
            b.appendImage(src, alt, width, height, border);
        } else if (current.floatType == 31 || current.floatType == 32) {
            FloatBlock f = new FloatBlock(drawkit, current, this);
            ((Block) f).getWadge().append(src, alt, width, height, border);
            appendFloat(f);
        } else {
            getWadge().append(src, alt, width, height, border);
        }
    }

    public void appendFormItem (FormItem item) {
        Block b = getInlineBlock();
        if (b != this)
            b.appendFormItem(item);
        else
            getWadge().append(item);
    }

    /**
     * Names the current place for IdMap. Before any content the block itself is the place.
     */
    public void appendId (String id) {
        Block b = getInlineBlock();
        if (b != this) {
            b.appendId(id);
        } else if (wadges == null) {
            if (ids == null)
                ids = new Vector();
            ids.addElement(id);
        } else {
            getWadge().appendId(id);
        }
    }

    /**
     * Appends a block already laid out (an inline list marker) as one inline item.
     */
    protected void appendBlock (Block block) {
        Block b = getInlineBlock();
        if (b != this)
            b.appendBlock(block);
        else
            getWadge().append(block);
    }

    /**
     * The status of the inline content that follows (start or end of an inline element).
     */
    public void statusChanged (Status status) {
        current = status;
        if (defaultBlock != null)
            defaultBlock.statusChanged(status);
        else if (wadge != null)
            wadge.statusChanged(status);
    }

    /**
     * Ruby parts, as Constant.RUBY_*: start opens a ruby run made by the ruby add-in, rb, rp and
     * rt send the content to its parts, end closes it.
     */
    public void setRuby (int mode) {
        Block b = getInlineBlock();
        if (b != this) {
            b.setRuby(mode);
            return;
        }
        switch (mode) {
        case Constant.RUBY_START:
            Wadge w = Ruby.createWadge(drawkit, current, this);
            if (w != null) {
                closeWadge();
                wadges.addElement(wadge = ruby = w);
            }
            break;
        case Constant.RUBY_END:
            if (ruby != null && wadge == ruby)
                closeWadge();
            ruby = null;
            break;
        default:
            if (ruby != null && wadge == ruby)
                ruby.setRuby(mode);
        }
    }

    public Dimension getPreferredSize () {
        return new Dimension(preferredWidth, preferredHeight);
    }

    /* Inline content goes to the block itself until it has children. */
    private Block getInlineBlock () {
        if (contents.size() == 0)
            return this;
        if (defaultBlock == null) {
            ensureDefaultBlock();
            defaultBlock.statusChanged(current);
        }
        return defaultBlock;
    }

    private Wadge getWadge () {
        if (wadges == null)
            wadges = new Vector();
        if (wadge == null) {
            wadge = new Wadge(drawkit, current, this);
            // white space that opens the block is dropped
            wadge.space = wadges.isEmpty();
            wadges.addElement(wadge);
        }
        return wadge;
    }

    private void closeWadge () {
        if (wadge != null) {
            wadge.commit();
            wadge = null;
        }
        if (wadges == null)
            wadges = new Vector();
    }

    private void appendFloat (FloatBlock f) {
        container.addFloat(f);
        anchorFloat(f);
    }

    private void anchorFloat (FloatBlock f) {
        Block b = getInlineBlock();
        if (b != this)
            b.anchorFloat(f);
        else
            getWadge().append(f);
    }


    //////////////////////////////////////////////////////////////////////////////
    // layout

    protected void calculatePreferred () {
        preferredWidth = getPreferred(status.width, 1);
        preferredHeight = getPreferred(status.height, 2);
    }

    private int getPreferred (Value v, int sense) {
        if (v == null || v.getType() > 0)
            return -1;
        if (v.getUnit() == 9)
            return -2;
        return v.getValue(1, 0, status.fontData, sense);
    }

    /**
     * Works out minHeight and maxHeight; the parent heights are the range the block may get.
     */
    public void analyze (int minParentHeight, int maxParentHeight) {
        calculateFrame(minParentHeight);
        int min = 0;
        int max = 0;
        if (wadges != null) {
            int run = getIndent(minParentHeight);
            for (int i = 0; i < wadges.size(); i++) {
                Wadge w = (Wadge) wadges.elementAt(i);
                run = w.analyze(run);
                min = Math.max(min, w.minPiece);
                max = Math.max(max, w.maxRun);
            }
        }
        for (int i = 0; i < contents.size(); i++) {
            Block b = (Block) contents.elementAt(i);
            b.analyze(minParentHeight - frameHeight,
                      maxParentHeight - frameHeight);
            min = Math.max(min, b.minHeight);
            max = Math.max(max, b.maxHeight);
        }
        if (preferredHeight >= 0)
            min = max = Math.max(min, preferredHeight);
        minHeight = min + frameHeight;
        maxHeight = Math.max(max, min) + frameHeight;
    }

    /**
     * Places the block. parentHeight is the column length it gets, frame included; marginBlock
     * is the left margin of the block before, which collapses with this block's right margin;
     * offsetX and offsetY are where the block starts in the parent's content; containerX and
     * containerY are the container coordinates of the parent's content corner.
     */
    public void validate (int parentHeight, int marginBlock,
                          int offsetX, int offsetY,
                          int containerX, int containerY) {
        calculateFrame(parentHeight);
        int m = getMargin(parentHeight, 1);
        right = offsetX - marginBlock + getMarginOffset(marginBlock, m) - m;
        top = offsetY;
        int h = parentHeight - frameHeight;
        if (preferredHeight >= 0)
            h = preferredHeight;
        else if (preferredHeight == -2 && status.height != null)
            h = status.height.getValue(1, h, status.fontData, Value.DATA_VERTICAL);
        layoutBlock(Math.max(h, 0), containerX + right + frame.right,
                    containerY + top + frame.top);
    }

    /**
     * Lays the content out in newHeight; the container coordinates are those of this block's
     * content corner. The inline lines come first, the child blocks follow them leftwards.
     */
    protected void layoutBlock (int newHeight, int containerX, int containerY) {
        height = newHeight;
        int x = 0;
        int dTop = 0;
        int dRight = 0;
        int dBottom = 0;
        int dLeft = 0;
        if (wadges != null) {
            lines = new Lines(this, status.align, getIndent(newHeight));
            lines.setup(newHeight, containerX, containerY);
            for (int i = 0; i < wadges.size(); i++)
                ((Wadge) wadges.elementAt(i)).validate(lines, 0);
            lines.commit();
            x = dLeft = lines.totalWidth;
            dBottom = lines.totalHeight;
        }
        int marginLeft = 0;
        for (int i = 0; i < contents.size(); i++) {
            Block b = (Block) contents.elementAt(i);
            int clear = b.status.clearType;
            if (! b.isAdoptee && container != null
                && container.floatManager != null
                && (clear == 31 || clear == 32 || clear == 35)) {
                int cx = container.floatManager.clear(containerX + x, clear) - containerX;
                if (cx > x) {
                    x = cx;
                    marginLeft = 0;
                }
            }
            b.validate(newHeight, marginLeft, x, 0, containerX, containerY);
            x = b.left;
            marginLeft = b.margin.left;
            dTop = Math.min(dTop, b.drawTop);
            dRight = Math.min(dRight, b.drawRight);
            dBottom = Math.max(dBottom, b.drawBottom);
            dLeft = Math.max(dLeft, b.drawLeft);
        }
        width = (preferredWidth >= 0) ? preferredWidth : x;
        setExtent(dTop, dRight, dBottom, dLeft);
    }

    /**
     * Sets the outer and drawn edges from the content size and the drawn edges of the content.
     */
    protected void setExtent (int dTop, int dRight, int dBottom, int dLeft) {
        bottom = top + frameHeight + height;
        left = right + frameWidth + width;
        drawTop = Math.min(top, top + frame.top + dTop);
        drawRight = Math.min(right, right + frame.right + dRight);
        drawBottom = Math.max(bottom, top + frame.top + dBottom);
        drawLeft = Math.max(left, right + frame.right + dLeft);
    }

    void moveBy (int dx, int dy) {
        right += dx;
        left += dx;
        drawRight += dx;
        drawLeft += dx;
        top += dy;
        bottom += dy;
        drawTop += dy;
        drawBottom += dy;
    }

    /**
     * Sets margin, frame, frameWidth and frameHeight; percentages are of parentHeight.
     */
    protected void calculateFrame (int parentHeight) {
        if (frame == null)
            frame = new Insets(0, 0, 0, 0);
        Insets b = status.border.getWidths();
        margin.top = getLength(status.margin[1], parentHeight, 0);
        margin.right = getLength(status.margin[2], parentHeight, 1);
        margin.bottom = getLength(status.margin[3], parentHeight, 2);
        margin.left = getLength(status.margin[0], parentHeight, 3);
        frame.top = margin.top + b.top
            + getLength(status.padding[1], parentHeight, 0);
        frame.right = margin.right + b.right
            + getLength(status.padding[2], parentHeight, 1);
        frame.bottom = margin.bottom + b.bottom
            + getLength(status.padding[3], parentHeight, 2);
        frame.left = margin.left + b.left
            + getLength(status.padding[0], parentHeight, 3);
        frameWidth = frame.left + frame.right;
        frameHeight = frame.top + frame.bottom;
    }

    protected int getFrameHeight (int parentHeight) {
        calculateFrame(parentHeight);
        return frameHeight;
    }

    /**
     * Margin of a side: 0 top, 1 right, 2 bottom, 3 left.
     */
    public int getMargin (int parentHeight, int sense) {
        return getLength(status.margin[(sense + 1) % 4], parentHeight, sense);
    }

    /**
     * Space left between two adjoining margins: the larger of two positive ones, the smaller of
     * two negative ones, the sum otherwise.
     */
    protected int getMarginOffset (int margin1, int margin2) {
        if (margin1 >= 0 && margin2 >= 0)
            return Math.max(margin1, margin2);
        if (margin1 < 0 && margin2 < 0)
            return Math.min(margin1, margin2);
        return margin1 + margin2;
    }

    private int getLength (Value v, int parentHeight, int sense) {
        return (v == null) ? 0 :
            v.getValue(1, parentHeight, status.fontData,
                       ((sense & 1) != 0) ? Value.DATA_HORIZONTAL : Value.DATA_VERTICAL);
    }

    private int getIndent (int parentHeight) {
        return (status.textIndent == null) ? 0 :
            status.textIndent.getValue(1, parentHeight, status.fontData,
                                       Value.DATA_VERTICAL);
    }

    /**
     * The first line of the content; right is its offset from the block's outer right edge
     * (where MarkedBlock puts the marker).
     */
    Line getFirstLine () {
        Line line = (lines != null) ? lines.getLine(0) : null;
        if (line == null && contents.size() > 0) {
            Block b = (Block) contents.elementAt(0);
            line = b.getFirstLine();
            if (line != null)
                line = new Line(line.width, line.right + b.right);
        }
        return (line != null && frame != null) ? new Line(line.width, line.right + frame.right) : line;
    }


    //////////////////////////////////////////////////////////////////////////////
    // drawing

    /**
     * Draws the block; x and y are the canvas pixels of the parent's content corner (its top
     * right).
     */
    public void draw (Canvas canvas, int x, int y) {
        if (frame == null || x - drawLeft >= canvas.width || x - drawRight <= 0)
            return;
        x -= right;
        y += top;
        drawBackground(canvas, x, y);
        drawBorder(canvas, x, y);
        drawContent(canvas, x - frame.right, y + frame.top);
    }

    /**
     * x and y are the outer top right corner; the border box lies inside the margins.
     */
    protected void drawBackground (Canvas canvas, int x, int y) {
        if (status.background == null)
            return;
        int x2 = x - margin.right;
        int x1 = x - (left - right) + margin.left;
        int y1 = y + margin.top;
        int h = bottom - top - margin.top - margin.bottom;
        int vx1 = Math.max(x1, 0);
        int vx2 = Math.min(x2, canvas.width);
        if (vx2 > vx1 && h > 0)
            canvas.drawBackground(vx1, y1, vx2 - vx1, h,
                                  x2 - x1, x2 - vx2, status);
    }

    protected void drawBorder (Canvas canvas, int x, int y) {
        Insets b = status.border.getWidths();
        if (b.top <= 0 && b.right <= 0 && b.bottom <= 0 && b.left <= 0)
            return;
        status.border.draw(canvas.g,
                           x - (left - right) + margin.left, y + margin.top,
                           x - margin.right, y + (bottom - top) - margin.bottom,
                           status.foreColor);
    }

    /**
     * x and y are the top right corner of the content.
     */
    protected void drawContent (Canvas canvas, int x, int y) {
        if (ids != null)
            for (int i = 0; i < ids.size(); i++)
                addId(drawkit, canvas, (String) ids.elementAt(i), x);
        if (wadges != null) {
            if (lines != null && lines.getLine(0) != null) {
                lines.setup(x, y);
                lineOrigin = x;
                lineIndex = -1;
                lineSum = 0;
                for (int i = 0; i < wadges.size(); i++) {
                    Wadge w = (Wadge) wadges.elementAt(i);
                    if (w.lineBefore)
                        lines.newLine();
                    w.draw(canvas, lines);
                }
            } else {
                for (int i = 0; i < wadges.size(); i++)
                    ((Wadge) wadges.elementAt(i)).drawIds(canvas, x);
            }
        }
        for (int i = 0; i < contents.size(); i++)
            ((Block) contents.elementAt(i)).draw(canvas, x, y);
    }

    /**
     * Names for IdMap the place whose content edge is at canvas x: page x from the right edge.
     */
    static void addId (Drawkit drawkit, Canvas canvas, String id, int x) {
        drawkit.idMap.addId(id, Math.max(canvas.x + canvas.width - x - Constant.ID_GAP, 0), 0);
    }

    /**
     * Width of the line the lines are drawing now, found from how far it is from the content
     * edge.
     */
    int getLineWidth (Lines lines) {
        int rel = lineOrigin - lines.x;
        if (rel < lineSum) {
            lineIndex = -1;
            lineSum = 0;
        }
        Line line;
        while (lineSum < rel && (line = lines.getLine(lineIndex + 1)) != null) {
            lineIndex++;
            lineSum += line.right + line.width;
        }
        line = lines.getLine(lineIndex);
        return (line != null) ? line.width : 0;
    }

} // class: Block
