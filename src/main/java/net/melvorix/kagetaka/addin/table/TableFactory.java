/*
 * Implements the addin table factory interface by building a new TableBlock from the given
 * drawkit, status, container and parent on each call.
 */
package net.melvorix.kagetaka.addin.table;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;

public class TableFactory implements net.melvorix.kagetaka.addin.TableFactory {

    public Block createBlock(Drawkit drawkit, Status status, ContainerBlock container, Block parent) {
        return new TableBlock(drawkit, status , container, parent);
    }

}
