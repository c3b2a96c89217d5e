package net.melvorix.kagetaka.rendering.block;

import java.util.Vector;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;

/**
 * A block that holds the floats of its content (the page, floats, table cells and captions).
 * Its content is laid out in its own coordinates, the floats are placed and drawn there.
 */
public
class ContainerBlock
    extends Block {

    // instance property

    /**
     * Floats made inside this container, in order; null while there is none.
     */
    protected Vector floatBlocks;
    /**
     * Places taken by the floats; made anew by each validate.
     */
    protected FloatManager floatManager;


    //////////////////////////////////////////////////////////////////////////////
    // constructor

    public ContainerBlock (Drawkit drawkit, Status status, Block parent) {
        super(drawkit, status, null, parent);
        container = this;
    }


    //////////////////////////////////////////////////////////////////////////////
    // layout

    /**
     * The floats are analyzed first; the tallest of their minimum heights bounds the content.
     */
    public void analyze (int minParentHeight, int maxParentHeight) {
        int floatHeight = 0;
        if (floatBlocks != null) {
            for (int i = 0; i < floatBlocks.size(); i++) {
                Block b = (Block) floatBlocks.elementAt(i);
                b.analyze(minParentHeight, maxParentHeight);
                floatHeight = Math.max(floatHeight, b.minHeight);
            }
        }
        analyze(minParentHeight, maxParentHeight, floatHeight);
    }

    protected void analyze (int minParentHeight, int maxParentHeight,
                            int floatHeight) {
        super.analyze(minParentHeight, maxParentHeight);
        minHeight = Math.max(minHeight, floatHeight + frameHeight);
        maxHeight = Math.max(maxHeight, minHeight);
    }

    public void validate (int parentHeight, int marginBlock,
                          int offsetX, int offsetY,
                          int containerX, int containerY) {
        if (floatBlocks != null)
            floatManager = new FloatManager(0, parentHeight);
        super.validate(parentHeight, marginBlock, offsetX, offsetY,
                       containerX, containerY);
        adjustInnerFloat();
    }

    /**
     * The content is laid out in the container's own coordinates.
     */
    protected void layoutBlock (int newHeight, int containerX, int containerY) {
        super.layoutBlock(newHeight, 0, 0);
    }

    void addFloat (FloatBlock block) {
        if (floatBlocks == null)
            floatBlocks = new Vector();
        floatBlocks.addElement(block);
    }

    /**
     * Places a float met by the lines at x, within top and bottom: type 31 at the top of the
     * free range, 32 at its bottom, further left when x has no room for it.
     */
    void deployFloat (FloatBlock block, int x, int top, int bottom) {
        if (floatManager == null)
            floatManager = new FloatManager(top, bottom);
        int h = Math.max(block.minHeight,
                         Math.min(block.maxHeight, bottom - top));
        block.validate(h, 0, x, top, 0, 0);
        int fh = block.bottom - block.top;
        int nx = x;
        if (floatManager.move(fh, x, top, bottom)) {
            nx = Math.max(x, floatManager.current.right);
            top = floatManager.current.top;
            bottom = floatManager.current.bottom;
        }
        int side = block.status.floatType;
        block.moveBy(nx - x, ((side == 32) ? Math.max(top, bottom - fh) : top) - block.top);
        floatManager.add(block.right, block.left, block.top, block.bottom, side);
    }

    /**
     * The free range beside the floats at x, or null when no float is there.
     */
    public FloatManager.Trench getFloatTrench (int x) {
        return (floatManager != null) ? floatManager.getTrench(x) : null;
    }

    /**
     * Widens the container so that its floats lie inside it. Runs after the content is laid out.
     */
    protected void adjustInnerFloat () {
        if (floatBlocks == null || frame == null)
            return;
        int w = width;
        int dLeft = 0;
        int dBottom = 0;
        for (int i = 0; i < floatBlocks.size(); i++) {
            Block b = (Block) floatBlocks.elementAt(i);
            w = Math.max(w, b.left);
            dLeft = Math.max(dLeft, b.drawLeft);
            dBottom = Math.max(dBottom, b.drawBottom);
        }
        width = w;
        left = right + frameWidth + width;
        drawLeft = Math.max(drawLeft, Math.max(left, right + frame.right + dLeft));
        drawBottom = Math.max(drawBottom, top + frame.top + dBottom);
    }


    //////////////////////////////////////////////////////////////////////////////
    // drawing

    protected void drawContent (Canvas canvas, int x, int y) {
        super.drawContent(canvas, x, y);
        if (floatBlocks != null)
            for (int i = 0; i < floatBlocks.size(); i++)
                ((Block) floatBlocks.elementAt(i)).draw(canvas, x, y);
    }

} // class: ContainerBlock
