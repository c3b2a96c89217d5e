/*
 * Leaf item of a frameset tree that carries the settings of one FRAME element. The constructor
 * copies them from the parsed attributes, or keeps the field defaults when given none, which is
 * how Frameset.fill makes blank frames for empty slots. getItems returns null to mark the item as
 * a leaf.
 */
package net.melvorix.kagetaka.addin.frame;

import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.token.frame.FrameAttribute;

/**
 * FRAME 要素のアイテム。属性のない frame (または埋められなかった枠) は src を持たない。
 */
class Frame extends Item {

    private String src;
    private String name;
    private int scrolling = Value.TYPE_KEY_AUTO;
    private boolean resize = true;
    private boolean border = true;
    /** -1 while not given. */
    private int marginWidth = -1;
    private int marginHeight = -1;

    /**
     * @param attr FRAME の属性。null なら空のフレーム
     */
    Frame(FrameAttribute attr) {
        if (attr == null) {
            return;
        }
        src = attr.getSrc();
        name = attr.getName();
        scrolling = attr.getScrolling();
        // The attribute is stored as noresize, so it is inverted here.
        resize = !attr.getNoresize();
        border = attr.getFrameborder();
        // Margins stay -1 unless the attribute has a value, so an explicit 0 still counts as
        // given.
        if (attr.getMarginwidth() != null) {
            marginWidth = attr.getMarginwidth().intValue();
        }
        if (attr.getMarginheight() != null) {
            marginHeight = attr.getMarginheight().intValue();
        }
    }

    public int getMargineHeight() {
        return marginHeight;
    }

    public int getMargineWidth() {
        return marginWidth;
    }

    public boolean getBorder() {
        return border;
    }

    public int getScrolling() {
        return scrolling;
    }

    public boolean getResize() {
        return resize;
    }

    public String getSrc() {
        return src;
    }

    public String getName() {
        return name;
    }

    /**
     * A frame has no items.
     */
    public FrameItem[][] getItems() {
        return null;
    }
}
