package net.melvorix.kagetaka.rendering.block;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;

/**
 * A floating block (status.floatType 31 to the top of the columns, 32 to the bottom). It is
 * anchored in the inline content where it was met; the lines place it through the container it
 * belongs to, and the columns beside it keep clear of it.
 */
public
class FloatBlock
    extends ContainerBlock {

    //////////////////////////////////////////////////////////////////////////////
    // constructor

    public FloatBlock (Drawkit drawkit, Status status, Block parent) {
        super(drawkit, status, parent);
    }

} // class: FloatBlock
