package net.melvorix.kagetaka.rendering.block;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Constant;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.util.CharList;
import net.melvorix.kagetaka.util.IntBuffer;

/**
 * An inline run: characters, images, form items, inline blocks, status changes and the anchors
 * of floats, in order. Each item has a width across the column and a height down it. validate
 * hands the items to Lines, which makes the columns; draw walks the same columns again.
 */
public
class Wadge {

    // item types; the circled numbers 7 and up take no room
    static final char TYPE_TATE    = '\u2460';  // upright glyph
    static final char TYPE_RIGHT   = '\u2461';  // glyph turned right (half-width runs)
    static final char TYPE_LTRB    = '\u2462';  // glyph turned over its diagonal
    static final char TYPE_SPACE   = '\u2463';
    static final char TYPE_IMAGE   = '\u2464';
    static final char TYPE_ITEM    = '\u2465';  // form item
    static final char TYPE_STATUS  = '\u2466';
    static final char TYPE_NEWLINE = '\u2467';
    static final char TYPE_FLOAT   = '\u2468';
    static final char TYPE_ID      = '\u2469';
    static final char TYPE_BLOCK   = '\u246a';  // inline block (list marker)

    /*
     * item attributes: the low byte is the Canvas draw attribute (DRAW_SOKUYOU)
     */
    private static final char BREAK       = 0x100;  // a column may end before the item
    private static final char SAVED       = 0x200;  // kept by restore
    private static final char LINE_BEFORE = 0x400;  // validate began a column before the item
    private static final char LINE_AFTER  = 0x800;  // validate ended the column after the item


    // instance property

    protected Drawkit drawkit;
    protected Block parent;

    protected IntBuffer widths = new IntBuffer();
    protected IntBuffer heights = new IntBuffer();
    protected Chars types = new Chars();
    private Chars values = new Chars();
    private Chars attrs = new Chars();
    private Vector objects = new Vector();

    /**
     * Number of items that take room.
     */
    protected int valuesLength;
    /**
     * Height of the whole run, without breaks.
     */
    protected int maxHeight;
    /**
     * Shift down of every item when drawn.
     */
    protected int indent;
    /**
     * Shift right of the items within the column (ruby text beside its base).
     */
    protected int offset;

    private int maxWidth;
    private int awidth;
    private Status first;
    private Status status;
    private boolean breakNext = true;
    private boolean lastAlnum;

    private CharList spinRight;
    private CharList spinLtrb;
    private CharList kinsokuHead;
    private CharList kinsokuTail;

    /**
     * True after white space or where white space is dropped (start of a block or a line).
     */
    boolean space;
    /**
     * validate began a new column before the first item.
     */
    boolean lineBefore;
    /**
     * From analyze: the tallest piece that cannot break, the longest stretch without a new line.
     */
    int minPiece;
    int maxRun;


    //////////////////////////////////////////////////////////////////////////////
    // constructor

    protected Wadge (Drawkit drawkit, Status status, Block parent) {
        this.drawkit = drawkit;
        this.parent = parent;
        this.status = first = status;
        Option option = drawkit.option;
        spinRight = option.getCharsSpinRight();
        spinLtrb = option.getCharsSpinLtrb();
        kinsokuHead = option.getCharsKinsokuHead();
        kinsokuTail = option.getCharsKinsokuTail();
    }


    //////////////////////////////////////////////////////////////////////////////
    // building

    /**
     * Appends text. White space collapses unless the status keeps it (51 pre); only the text
     * appended with save is kept by restore.
     */
    protected void append (String text, int begin, int end, boolean save) {
        Status s = status;
        boolean pre = (s.whiteSpace == 51);
        boolean wrap = (s.whiteSpace != 51 && s.whiteSpace != 52);
        FontMetrics fm = s.fontData.getFontMetrics();
        Dimension full = s.fontData.getFullSize();
        int half = s.fontData.getHalfHeight();
        int ls = (s.letterSpacing != null) ?
            s.letterSpacing.getValue(1, 0, s.fontData, Value.DATA_VERTICAL) : 0;
        for (int i = begin; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\n' && pre) {
                appendNewLine();
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r') {
                lastAlnum = false;
                if (pre) {
                    if (c != '\r')
                        append(' ', TYPE_SPACE, 0, 0,
                               fm.charWidth(' ') * (c == '\t' ? 8 : 1),
                               false, false, save);
                } else if (! space) {
                    append(' ', TYPE_SPACE, 0, 0, fm.charWidth(' ') + ls,
                           false, wrap, false);
                    space = true;
                }
            } else if (c >= ' ') {
                space = false;
                char t;
                int w;
                int h;
                boolean before;
                boolean after;
                if (c < 128 && Character.isLetterOrDigit(c)) {
                    // a run of letters and digits is a word and does not break
                    t = TYPE_RIGHT;
                    w = half;
                    h = fm.charWidth(c);
                    before = ! lastAlnum;
                    after = true;
                    lastAlnum = true;
                } else {
                    lastAlnum = false;
                    boolean narrow = (c <= 0xff || ('\uff61' <= c && c <= '\uff9f'));
                    if (narrow || spinRight.contains(c))
                        t = TYPE_RIGHT;
                    else if (spinLtrb.contains(c))
                        t = TYPE_LTRB;
                    else
                        t = TYPE_TATE;
                    if (t == TYPE_TATE) {
                        w = fm.charWidth(c);
                        h = full.height;
                    } else {
                        w = narrow ? half : full.width;
                        h = fm.charWidth(c);
                    }
                    // no break around a no-break space
                    before = (c != '\u00a0' && ! kinsokuHead.contains(c));
                    after = (c != '\u00a0' && ! kinsokuTail.contains(c));
                }
                append(c, t, CharList.SOKUYOU.contains(c) ? Canvas.DRAW_SOKUYOU : 0,
                       w, h + ls, wrap && before, wrap && after, save);
            }
        }
    }

    /**
     * Appends one character of type t with draw attribute r. A column may end between two
     * items when the first allows it after and the second before.
     */
    protected void append (char c, char t, int r, int w, int h,
                           boolean before, boolean after, boolean save) {
        int a = r;
        if (before && breakNext)
            a |= BREAK;
        if (save)
            a |= SAVED;
        breakNext = after;
        add(c, t, a, w, h, null);
    }

    /**
     * Appends an image; width and height as given by the element, in pixels or percent.
     */
    protected void append (String src, String alt,
                           Value width, Value height, int border) {
        ImageHolder image = new ImageHolder(drawkit, status, src, alt,
                                            width, height, border);
        drawkit.addImage(image);
        appendBox(TYPE_IMAGE, image.size.width + border * 2,
                  image.size.height + border * 2, image);
    }

    protected void append (FormItem item) {
        Dimension d = item.getSize();
        appendBox(TYPE_ITEM, d.width, d.height, item);
    }

    protected void append (FloatBlock block) {
        add(' ', TYPE_FLOAT, SAVED, 0, 0, block);
    }

    /**
     * Appends a block laid out already.
     */
    void append (Block block) {
        appendBox(TYPE_BLOCK, block.left - block.right,
                  block.bottom - block.top, block);
    }

    /**
     * Ends the line.
     */
    void appendNewLine () {
        add('\n', TYPE_NEWLINE, SAVED, 0, 0, null);
        breakNext = true;
        space = true;
        lastAlnum = false;
    }

    void appendId (String id) {
        add(' ', TYPE_ID, SAVED, 0, 0, id);
    }

    private void appendBox (char t, int w, int h, Object o) {
        boolean wrap = (status.whiteSpace != 51 && status.whiteSpace != 52);
        add(' ', t, SAVED | ((wrap && breakNext) ? BREAK : 0), w, h, o);
        breakNext = wrap;
        space = false;
        lastAlnum = false;
    }

    private void add (char c, char t, int a, int w, int h, Object o) {
        values.append(c);
        types.append(t);
        attrs.append((char) a);
        widths.append(w);
        heights.append(h);
        objects.addElement(o);
        if (t < TYPE_STATUS || t == TYPE_BLOCK) {
            valuesLength++;
            maxHeight += h;
            maxWidth = Math.max(maxWidth, w);
        }
    }

    /**
     * The status of the items that follow.
     */
    protected void statusChanged (Status status) {
        this.status = status;
        add(' ', TYPE_STATUS, SAVED, 0, 0, status);
    }

    /**
     * A plain run has no ruby parts; the ruby add-in overrides this.
     */
    protected void setRuby (int mode) { }

    /**
     * Empties the trailing items not saved (white space at the end of the run).
     */
    protected void restore () {
        int[] h = heights.getInts();
        for (int i = types.length() - 1; i >= 0; i--) {
            char t = types.charAt(i);
            if (t >= TYPE_STATUS && t != TYPE_BLOCK)
                continue;
            if ((attrs.charAt(i) & SAVED) != 0)
                break;
            h[i] = 0;
        }
    }

    /**
     * Ends the run: sums its height and finds its widest item.
     */
    protected void commit () {
        int[] w = widths.getInts();
        int[] h = heights.getInts();
        maxHeight = 0;
        maxWidth = 0;
        for (int i = types.length() - 1; i >= 0; i--) {
            char t = types.charAt(i);
            if (t < TYPE_STATUS || t == TYPE_BLOCK) {
                maxHeight += h[i];
                maxWidth = Math.max(maxWidth, w[i]);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // layout

    /**
     * Measures the run for Block.analyze; run is the stretch carried from the run before, and
     * the stretch carried on is returned.
     */
    int analyze (int run) {
        char[] t = types.getChars();
        char[] a = attrs.getChars();
        int[] h = heights.getInts();
        int piece = 0;
        minPiece = 0;
        maxRun = 0;
        for (int i = 0, n = types.length(); i < n; i++) {
            if (t[i] == TYPE_NEWLINE) {
                maxRun = Math.max(maxRun, run);
                run = 0;
                piece = 0;
            } else {
                if ((a[i] & BREAK) != 0 || t[i] == TYPE_FLOAT)
                    piece = 0;
                piece += h[i];
                run += h[i];
                minPiece = Math.max(minPiece, piece);
            }
        }
        maxRun = Math.max(maxRun, run);
        return run;
    }

    /**
     * Lays the items into lines, piece by piece; a piece longer than a whole column is broken
     * between its items. awidth is added to the width of every item (room for ruby text).
     */
    protected void validate (Lines lines, int awidth) {
        this.awidth = awidth;
        lineBefore = false;
        char[] t = types.getChars();
        char[] a = attrs.getChars();
        int[] w = widths.getInts();
        int[] h = heights.getInts();
        Status s = first;
        int pitch = getPitch(s);
        int gap = getGap(s);
        boolean placed = false;
        int n = types.length();
        for (int i = 0; i < n; i++)
            a[i] &= ~(LINE_BEFORE | LINE_AFTER);
        for (int i = 0; i < n; ) {
            int tw = lines.totalWidth;
            switch (t[i]) {
            case TYPE_STATUS:
                s = (Status) objects.elementAt(i);
                pitch = getPitch(s);
                gap = getGap(s);
                i++;
                continue;
            case TYPE_ID:
                i++;
                continue;
            case TYPE_FLOAT:
                lines.append((FloatBlock) objects.elementAt(i), true);
                i++;
                continue;
            case TYPE_NEWLINE:
                lines.append(pitch + awidth, 0, gap, 0);
                if (lines.totalWidth != tw)
                    a[i] |= LINE_AFTER;
                placed = true;
                i++;
                continue;
            }
            int j = i + 1;
            int ph = h[i];
            while (j < n && t[j] != TYPE_NEWLINE && t[j] != TYPE_FLOAT
                   && (a[j] & BREAK) == 0) {
                ph += h[j];
                j++;
            }
            boolean split = (lines.reserve(ph) < ph);
            placed = markLine(lines, tw, i, placed);
            for (int k = i; k < j; k++) {
                if (t[k] == TYPE_STATUS) {
                    s = (Status) objects.elementAt(k);
                    pitch = getPitch(s);
                    gap = getGap(s);
                    continue;
                }
                if (t[k] == TYPE_ID || (t[k] == TYPE_SPACE && h[k] == 0))
                    continue;
                if (split && k > i) {
                    tw = lines.totalWidth;
                    lines.reserve(h[k]);
                    markLine(lines, tw, k, true);
                }
                lines.append(((t[k] <= TYPE_SPACE) ? Math.max(w[k], pitch) : w[k])
                             + awidth, h[k], gap);
            }
            i = j;
        }
    }

    /* Notes a column begun before item i, on the item or, before any item took room, on the run. */
    private boolean markLine (Lines lines, int tw, int i, boolean placed) {
        if (lines.totalWidth != tw) {
            if (placed)
                attrs.getChars()[i] |= LINE_BEFORE;
            else
                lineBefore = true;
        }
        return true;
    }

    /* Width of a column of the status: the line height, else the widest glyph. */
    private static int getPitch (Status s) {
        int p = 0;
        if (s.lineHeight != null) {
            int fw = s.fontData.getFullSize().width;
            p = s.lineHeight.getValue(fw, fw, s.fontData, Value.DATA_HORIZONTAL);
        }
        return (p > 0) ? p : s.fontData.getMaxHeight();
    }

    /* Space left of a column: none when the line height is given. */
    private static int getGap (Status s) {
        return (s.lineHeight != null) ? 0 : Constant.LINE_GAP;
    }


    //////////////////////////////////////////////////////////////////////////////
    // drawing

    /**
     * Draws the items along the lines as validate placed them. The items sit centred in the
     * column, the run's widest item setting the centre.
     */
    protected void draw (Canvas canvas, Lines lines) {
        int n = types.length();
        char[] v = values.getChars();
        char[] t = types.getChars();
        char[] a = attrs.getChars();
        int[] w = widths.getInts();
        int[] h = heights.getInts();
        Graphics g = canvas.g;
        Status s = first;
        g.setFont(s.font);
        g.setColor(s.foreColor);
        int lineWidth = parent.getLineWidth(lines);
        for (int i = 0; i < n; ) {
            if ((a[i] & LINE_BEFORE) != 0) {
                lines.newLine();
                lineWidth = parent.getLineWidth(lines);
            }
            char type = t[i];
            int j = i + 1;
            switch (type) {
            case TYPE_STATUS:
                s = (Status) objects.elementAt(i);
                g.setFont(s.font);
                g.setColor(s.foreColor);
                i = j;
                continue;
            case TYPE_ID:
                Block.addId(drawkit, canvas, (String) objects.elementAt(i),
                            lines.x + lineWidth);
                i = j;
                continue;
            case TYPE_FLOAT:
                i = j;
                continue;
            case TYPE_NEWLINE:
                if ((a[i] & LINE_AFTER) != 0)
                    lines.newLine();
                lineWidth = parent.getLineWidth(lines);
                i = j;
                continue;
            case TYPE_TATE:
            case TYPE_RIGHT:
                while (j < n && t[j] == type && (a[j] & LINE_BEFORE) == 0)
                    j++;
            }
            int rh = 0;
            int rw = 0;
            for (int k = i; k < j; k++) {
                rh += h[k];
                rw = Math.max(rw, w[k]);
            }
            // sub (42) and super (43) move the run to the left or the right of the column
            int x = lines.x + (lineWidth - (offset + maxWidth + awidth)) / 2
                + offset + ((s.valign == 43) ? 1 : (s.valign == 42) ? -1 : 0) * s.font.getSize() / 3;
            int y = lines.y + indent;
            int ix = x + (maxWidth - rw) / 2;
            boolean visible = (lines.x < canvas.width && lines.x + lineWidth > 0);
            Object o = objects.elementAt(i);
            // the background of an inline element (the block draws its own)
            if (visible && type <= TYPE_SPACE && s.background != null && s != parent.status) {
                canvas.drawBackground(x, y, maxWidth, rh, maxWidth, 0, s);
                g.setColor(s.foreColor);
            }
            switch (type) {
            case TYPE_TATE:
                if (visible)
                    canvas.drawTextTate(v, w, h, a, i, j, x, y, maxWidth, 0, s);
                break;
            case TYPE_RIGHT:
                if (visible)
                    canvas.drawTextWithRight(v, h, i, j, ix, y, rh, rw, 0, s);
                break;
            case TYPE_LTRB:
                if (visible)
                    canvas.drawCharWithLtrb(v[i], ix, y, rh, rw, s);
                break;
            case TYPE_IMAGE:
                if (visible)
                    ((ImageHolder) o).draw(canvas, ix, y);
                break;
            case TYPE_ITEM:
                drawItem(canvas, (FormItem) o, ix, y, rw, rh);
                break;
            case TYPE_BLOCK:
                if (visible)
                    ((Block) o).draw(canvas, ix + rw, y);
                break;
            }
            if (visible && type <= TYPE_SPACE && rh > 0)
                decorate(canvas, s, x, y, rh);
            lines.y += rh;
            i = j;
        }
    }

    /**
     * Places a form item at its page position; show hands it to the screen, which shows it over
     * the strips.
     */
    private void drawItem (Canvas canvas, FormItem item,
                           int x, int y, int w, int h) {
        item.show(canvas.x + canvas.width - (x + w), y);
        if (item.isNeedBackImage() && w > 0 && h > 0
            && x < canvas.width && x + w > 0) {
            Image image = drawkit.createImage(w, h);
            Graphics g = image.getGraphics();
            try {
                canvas.drawImageSync(g, canvas.image, 0, 0, w, h,
                                     x, y, x + w, y + h);
            } finally {
                g.dispose();
            }
            item.setBackImage(image);
        }
    }

    /**
     * Lines beside the text (underline on the right of the column, overline on the left, or the
     * other way round with the swap option; line-through in the middle) and the link and tip
     * areas.
     */
    private void decorate (Canvas canvas, Status s, int x, int y, int h) {
        int x2 = x + maxWidth;
        if (s.decoration != 0) {
            Graphics g = canvas.g;
            boolean swap = drawkit.option.getSwapDecoration();
            g.setColor(s.foreColor);
            if ((s.decoration & Value.TD_UNDERLINE) != 0) {
                int lx = swap ? x : x2 - 1;
                g.drawLine(lx, y, lx, y + h - 1);
            }
            if ((s.decoration & Value.TD_OVERLINE) != 0) {
                int lx = swap ? x2 - 1 : x;
                g.drawLine(lx, y, lx, y + h - 1);
            }
            if ((s.decoration & Value.TD_STRIKE) != 0) {
                int lx = (x + x2) / 2;
                g.drawLine(lx, y, lx, y + h - 1);
            }
        }
        if (s.anchor != null)
            canvas.itemMap.addLink(s.anchor, canvas.width - x2, y,
                                   canvas.width - x, y + h);
        if (s.tip != null)
            canvas.itemMap.addTip(s.tip, canvas.width - x2, y,
                                  canvas.width - x, y + h);
    }

    /**
     * Names the places of a run that got no column; x is the right edge of the content.
     */
    void drawIds (Canvas canvas, int x) {
        for (int i = 0; i < types.length(); i++)
            if (types.charAt(i) == TYPE_ID)
                Block.addId(drawkit, canvas, (String) objects.elementAt(i), x);
    }


    //////////////////////////////////////////////////////////////////////////////
    // inner classes

    /**
     * A growable list of chars.
     */
    protected static final
    class Chars {

        private char[] chars = new char[16];
        private int count;

        void append (char c) {
            if (count == chars.length) {
                char[] n = new char[count * 2];
                System.arraycopy(chars, 0, n, 0, count);
                chars = n;
            }
            chars[count++] = c;
        }

        char charAt (int index) {
            return chars[index];
        }

        public int length () {
            return count;
        }

        /**
         * The live array: only the first length() entries are valid.
         */
        public char[] getChars () {
            return chars;
        }
    }

} // class: Wadge
