package net.melvorix.kagetaka.rendering.block;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;

/**
 * The marker of a list item: the text the status gives for its list type and number. MarkedBlock
 * lays it out above the item's first column, or inline at its start.
 */
public
class MarkerBlock
    extends ContainerBlock {

    //////////////////////////////////////////////////////////////////////////////
    // constructor

    MarkerBlock (Drawkit drawkit, Status status, Block parent) {
        super(drawkit, status, parent);
        appendString(status.getListMarker());
    }

} // class: MarkerBlock
