/*
 * Base class for frame items. It stores the width and height values, which setSize assigns
 * together, and leaves margins, border, scrolling, resizing, source, name and nested items to
 * subclasses.
 */
package net.melvorix.kagetaka.addin.frame;

import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.token.Value;

/**
 * フレーム用汎用アイテム。
 */
abstract class Item implements FrameItem {
    /**
     * Package-visible, so code in this package can set them directly as well as through the
     * setters.
     */
    Value width, height;

    public Value getWidth() {
        return width;
    }

    public void setWidth(Value width) {
        this.width = width;
    }

    public Value getHeight() {
        return height;
    }

    public void setHeight(Value height) {
        this.height = height;
    }

    void setSize(Value width, Value height) {
        this.width = width;
        this.height = height;
    }

    abstract public int getMargineHeight();
    abstract public int getMargineWidth();
    abstract public boolean getBorder();
    abstract public int getScrolling();
    abstract public boolean getResize();
    abstract public String getSrc();
    abstract public String getName();
    abstract public FrameItem[][] getItems();
}
