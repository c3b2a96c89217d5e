package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;

//==========================================================
/**
 *  TableFactoryインタフェースです。
 */
public interface TableFactory {

    //======================================================
    /**
     *  Tableを生成します。
     *
     *  @param dk Drawkit
     *  @param status Status
     *  @param anchor アンカーのContainerBlock
     *  @param parent 親ブロック
     *  @return Block
     */
    Block createBlock(Drawkit dk, Status status, ContainerBlock anchor, Block parent);

}
// TableFactory
