/*
 * Lays out a block's content as a run of lines, then steps through them while drawing. During
 * layout, `reserve` and the `append` variants stack items into the current line and close it. Each
 * closed line stores its width, height, move (leading space plus width) and top offset in four
 * parallel IntBuffers, while `totalWidth` sums the moves and `totalHeight` keeps the tallest line.
 * When the parent's container has a FloatManager, `moveNext` takes each line's top and free height
 * from the current trench, and floats met mid-line are deployed when the line closes. `clear` and
 * then `setup(blockHeight, ...)` must come before layout, and `commit` ends it. For drawing,
 * `setup(x, y)` and `newLine` move a cursor along the lines, with x decreasing by each line's
 * move.
 */
package net.melvorix.kagetaka.rendering.block;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.util.IntBuffer;

public
class Lines {

    // instance property

    private Block parent;
    private int blockAlign;
    private int blockIndent;
    private int blockHeight;

    int totalWidth;
    int totalHeight;

    /**
     * Number of closed lines; it indexes all four lists together.
     */
    private int length;
    private IntBuffer widthList = new IntBuffer();
    private IntBuffer heightList = new IntBuffer();
    private IntBuffer moveList = new IntBuffer();
    private IntBuffer topList = new IntBuffer();

    /**
     * Open-line state: widest item, summed item heights, largest left space, leading space, top
     * offset within the block, and `odd`, the height left in the line.
     */
    private int width;
    private int height;
    private int left;
    private int move;
    /**
     * Left space carried into a line that starts from an empty state.
     */
    private int pendingLeft;
    private int top;
    private int odd;
    /**
     * Block indent, consumed by the first line that `reserve` starts.
     */
    private int indent;

    /**
     * Floats met while the current line holds items; they wait here until the line closes.
     */
    private Queue floatQueue;

    private FloatManager floatManager;
    private boolean hasFloat;
    private int containerRight;
    private int containerTop;
    private int containerBottom;

    private int drawIndex;
    private int drawY;
    private int saveDrawIndex;
    private int saveX;
    private int saveY;

    public int x;
    public int y;


    //////////////////////////////////////////////////////////////////////////////
    // constructor

    public Lines (Block parent, int align, int indent) {
        this.parent = parent;
        blockAlign = align;
        blockIndent = indent;
    }

    //////////////////////////////////////////////////////////////////////////////
    // public methods

    public void clear () {
        totalWidth = 0;
        totalHeight = 0;
        if (floatQueue != null)
            floatQueue.clear();
        length = 0;
        widthList.clear();
        heightList.clear();
        moveList.clear();
        topList.clear();
        width = 0;
        height = 0;
        left = 0;
        move = 0;
        pendingLeft = 0;
        top = 0;
        odd = 0;
    } // clear ()

    public void setup (int blockHeight,
                       int containerX, int containerY) {
        this.blockHeight = blockHeight;

        floatManager =
            parent.container != null ?
            parent.container.floatManager : null;
        hasFloat = (floatManager != null);

        containerRight = containerX;
        containerTop = containerY;
        containerBottom = containerY + blockHeight;
        indent = blockIndent;
    }


    // return remaining height (odd)

    int reserve (int nextHeight) {
        // Returns the remaining height when it already fits. An empty line restarts with the
        // indent added to the request, then gives that indent back: indent 10 and request 30 ask
        // for 40, then top moves down 10 and `odd` drops by 10.
        if (odd >= nextHeight)
            return odd;

        if (height <= 0 && width <= 0) {
            moveNext(nextHeight + indent, pendingLeft);
            if (indent > 0) {
                top += indent;
                odd -= indent;
                indent = 0;
            }
        } else {
            // A non-empty line is closed, and its largest left space becomes the leading space of
            // the next line.
            commitLine();
            moveNext(nextHeight, left);
            width = 0;
            height = 0;
            left = 0;
        }
        return odd;
    } // reserve ()

    /**
     * Adds the last item and closes the line in one step. The top offset uses the leftover `odd`
     * minus this item's own height: case 32 shifts by all of it and case 33 by half.
     */
    int append (int width, int height, int left, int nextHeight) {
        int top;
        switch (blockAlign) {
        case 32:
            top = this.top + (odd - height); break;
        case 33:
            top = this.top + (odd - height) / 2; break;
        default:
            top = this.top; break;
        }
        width = Math.max(this.width, width);
        height += this.height;
        left = Math.max(this.left, left);
        widthList.append(width);
        heightList.append(height);
        moveList.append(move + width);
        topList.append(top);
        length++;
        totalWidth += move + width;
        totalHeight = Math.max(totalHeight, height);
        commitFloat();
        moveNext(nextHeight, left);
        this.width = 0;
        this.height = 0;
        this.left = 0;
        return this.odd;
    } // append ()

    /**
     * Stacks an item into the open line; `odd` shrinks by its height.
     */
    void append (int width, int height, int left) {
        this.width = Math.max(this.width, width);
        this.height += height;
        this.left = Math.max(this.left, left);
        this.odd -= height;
    } // append (width, height, left)

    /**
     * A float met on an empty current line is deployed at once at the current horizontal position,
     * and the line restarts beside it; otherwise it waits for the line to close.
     */
    void append (FloatBlock block, boolean current) {
        if (current && height == 0 && width == 0) {
            parent.container.deployFloat
                (block, containerRight + totalWidth,
                 containerTop, containerBottom);
            moveNext(0, 0);
        } else {
            if (floatQueue == null)
                floatQueue = new Queue();
            floatQueue.put(block);
        }
    } // append (FloatBlock)

    private void commitLine () {
        int top;
        switch (blockAlign) {
        case 32:
            // Without an item height, the shift uses the whole leftover `odd`, or half of it for
            // case 33.
            top = this.top + odd; break;
        case 33:
            top = this.top + odd / 2; break;
        default:
            top = this.top; break;
        }
        widthList.append(width);
        heightList.append(height);
        moveList.append(move + width);
        topList.append(top);
        length++;
        totalWidth += move + width;
        totalHeight = Math.max(totalHeight, height);
        commitFloat();
    } // commitLine ()

    private void commitFloat () {
        if (floatQueue != null) {
            while (! floatQueue.isEmpty())
                parent.container.deployFloat
                    ((FloatBlock) floatQueue.get(),
                     containerRight + totalWidth,
                     containerTop, containerBottom);
        }
    } // commitFloat ()

    private void moveNext (int nextHeight, int left) {
        move = left;
        pendingLeft = left;
        // If the float manager finds a trench, the line moves past the trench's right edge and
        // takes the trench's vertical overlap with the container. For a container spanning 0..300
        // and a trench spanning 50..200, top is 50 and `odd` is 150.
        if (hasFloat &&
            floatManager.move
            (nextHeight,
             containerRight + totalWidth,
             containerTop, containerBottom)) {
            FloatManager.Trench t = floatManager.current;
            move += t.right > (containerRight + totalWidth) ?
                t.right - (containerRight + totalWidth) : 0;
            top = Math.max(t.top - containerTop, 0);
            odd = Math.min(containerBottom, t.bottom) -
                Math.max(containerTop, t.top);
        } else {
            // With no floats, every line gets the full block height.
            top = 0;
            odd = blockHeight;
        }
    } // moveNext ()

    void commit () {
        if (height <= 0 && width <= 0) {
            if (floatQueue != null && ! floatQueue.isEmpty())
                commitFloat();
        } else {
            commitLine();
        }
        // Trailing left space of the last line also counts toward the total width.
        totalWidth += left;
    }

    void setup (int x, int y) {
        drawIndex = 0;
        drawY = y;
        this.x = x - moveList.get(drawIndex);
        this.y = y + topList.get(drawIndex);
    }

    int getWidth () {
        return moveList.get(drawIndex);
    }
        
    int getHeight () {
        // Height of the current line remaining below the cursor's y.
        return heightList.get(drawIndex) - y + drawY + topList.get(drawIndex);
    }

    int newLine () {
        if (drawIndex >= length)
            Debug.out.println
                ("## Postion.newLine: what ?? [" + drawIndex + "," + length + "]");

        // Past the last line, returns a height so large that callers never wrap again; subtracting
        // y keeps y plus the result from overflowing.
        if (++drawIndex >= length)
            return Integer.MAX_VALUE - y;

        x -= moveList.get(drawIndex);
        y = drawY + topList.get(drawIndex);
        return heightList.get(drawIndex);
    }

    /**
     * Saves the cursor so a tentative pass can return to it with `rollbackDrawPosition`.
     */
    public void saveDrawPosition () {
        saveDrawIndex = drawIndex;
        saveX = x;
        saveY = y;
    }

    public void rollbackDrawPosition () {
        drawIndex = saveDrawIndex;
        x = saveX;
        y = saveY;
    }

    public Line getLine (int num) {
        int w;
        try {
            w = widthList.get(num);
            // `right` receives move minus width, that is, the leading space recorded for the line.
            // An index out of range yields null.
            return new Line(w, moveList.get(num) - w);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    } // getLine ()

} // class: Lines
