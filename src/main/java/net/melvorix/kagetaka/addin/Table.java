/*
 * Static entry point for building table blocks. A TableFactory named by the resource key
 * table.factory is instantiated once at class load, and createBlock forwards the drawkit, status,
 * anchor and parent to it. The private constructor means no Table instance is ever made.
 */
package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;

//==========================================================
/**
 *  Tableを管理するクラスです。
 */
public abstract class Table {

    //======================================================
    /**
     *  TableFactoryクラス。
     */
    private static TableFactory tableFactory;

    //======================================================
    /**
     *  TableFactoryを設定します。
     */
    static {
        // Any exception or error while loading is caught, which leaves tableFactory null.
        try {
            tableFactory = (TableFactory)Class.forName(
                    Resource.getMessage("table.factory", null)).newInstance();
        } catch (Throwable t) {
        }
    }

    //======================================================
    /**
     *  コンストラクタ。
     */
    private Table() {
    }

    //======================================================
    /**
     *  Tableを生成します。
     *
     *  @param dk Drawkit
     *  @param status Status
     *  @param anchor アンカー
     *  @param parent 親ブロック
     *  @return Block
     */
    public static Block createBlock(Drawkit dk, Status status, ContainerBlock anchor, Block parent) {
        // Returns null when table support could not be loaded.
        return (tableFactory != null) ? tableFactory.createBlock(dk, status, anchor, parent) : null;
    }

}
// Table
