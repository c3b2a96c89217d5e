/*
 * Pairs a block's content with a marker block built from a separate status. All content goes into
 * an adoptee default block. The constructor overrides several marker status fields and analyzes
 * the marker at once. At list level 0 the marker is validated and appended into the content flow
 * as an ordinary block, then dropped. Otherwise it stays separate: `layoutBlock` places it at the
 * default block's first line, ending just above that block's top margin, and `drawContent` paints
 * it after the content. Heights, margins and layout come from the default block; this block has a
 * zero frame and paints no background or border of its own.
 */
package net.melvorix.kagetaka.rendering.block;

import java.awt.Insets;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Value;

public
class MarkedBlock
    extends Block {

    // instance property

    private MarkerBlock markerBlock;

    
    //////////////////////////////////////////////////////////////////////////////
    // constructor

    protected MarkedBlock (Drawkit drawkit,
                           Status status,
                           ContainerBlock container, Block parent,
                           Status markerStatus) {
        super(drawkit, status, container, parent);

        // The adoptee default block holds all content, so `createBlock`, `commitBlock` and
        // `analyze` pass through to it.
        defaultBlock = createBlockInternal(status, null);
        defaultBlock.isAdoptee = true;
        contents.addElement(defaultBlock);

        // These marker fields are overwritten, so the caller's values for them never apply.
        markerStatus.align = 32;
        markerStatus.whiteSpace = 52;
        markerStatus.lineHeight = null;

        boolean isInline;
        if (isInline = (markerStatus.getListLevel() == 0)) {
            markerStatus.setList(91);
            markerStatus.height = new Value(1L, 1);
        } else {
            markerStatus.height = new Value(3L, 1);
            markerStatus.setMargin(4, new Value(5L, 3));
        }

        markerBlock = new MarkerBlock(drawkit, markerStatus, this);
        // The marker is committed and analyzed without limits so its heights are known. An inline
        // marker is validated at its minimum height, since `appendBlock` puts it into the normal
        // flow.
        markerBlock.commitBlock();
        markerBlock.analyze(Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (isInline) {
            markerBlock.validate(markerBlock.minHeight, 0,
                                 0, 0, 0, 0);
            appendBlock(markerBlock);
            markerBlock = null;
        }
    } // constructor


    //////////////////////////////////////////////////////////////////////////////
    // public methods

    protected void calculatePreferred () {
        // Preferred sizes are always -1 here.
        preferredWidth = -1;
        preferredHeight = -1;
    }

    public Block createBlock (Status status, Status markerStatus) {
        return defaultBlock.createBlock(status, markerStatus);
    }

    public Block commitBlock () {
        defaultBlock.commitBlock();
        return super.commitBlock();
    }

    /**
     * Only the default block is measured; a separate marker does not affect `minHeight` or
     * `maxHeight`.
     */
    public void analyze (int minParentHeight, int maxParentHeight) {
        defaultBlock.analyze(minParentHeight, maxParentHeight);
        minHeight = defaultBlock.minHeight;
        maxHeight = defaultBlock.maxHeight;
    }

    protected void calculateFrame (int parentHeight) {
        if (frame == null)
            frame = new Insets(0, 0, 0, 0);
    }

    protected void layoutBlock (int newHeight, int containerX, int containerY) {
        defaultBlock.validate
            (newHeight, 0, 0, 0, containerX, containerY);
        // The marker needs the first line's leading space; with no line it uses 0.
        Line line = defaultBlock.getFirstLine();
        if (markerBlock != null) {
            Block block = markerBlock;
            int h = block.maxHeight;
            // The marker's height includes its frame, and its top is set so its bottom meets the
            // default block's top margin.
            h += block.getFrameHeight(h);
            block.validate
                (h, 0, line != null ? line.right : 0,
                 defaultBlock.top + defaultBlock.margin.top - h,
                 containerX, containerY);
        }
        // Own bounds follow the default block, shifted by this block's top and right, and the
        // drawing bounds match them.
        width = defaultBlock.width;
        bottom = top + defaultBlock.bottom;
        left = right + defaultBlock.left;
        drawTop = top;
        drawRight = right;
        drawBottom = bottom;
        drawLeft = left;
    }

    protected void drawBackground (Canvas canvas, int x, int y) { }

    protected void drawBorder (Canvas canvas, int x, int y) { }

    protected void drawContent (Canvas canvas, int x, int y) {
        super.drawContent(canvas, x, y);
        // Drawn after the content, so the marker appears on top of it.
        if (markerBlock != null)
            markerBlock.draw(canvas, x, y);
    }

    /**
     * No-ops, because the constructor already creates the default block.
     */
    protected void ensureDefaultBlock () { }
    protected void commitDefaultBlock () { }


    protected int getFrameHeight (int parentHeight) {
        return 0;
    }

    public int getMargin (int parentHeight, int sense) {
        return defaultBlock.getMargin(parentHeight, sense);
    }

} // class: MarkedBlock
