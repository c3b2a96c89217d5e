package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.Wadge;

//==========================================================
/**
 *  RubyFactoryインタフェースです。
 */
public interface RubyFactory {

    //======================================================
    /**
     *  ルビのWadgeを生成します。
     *
     *  @param dk Drawkit
     *  @param status Status
     *  @param parent 親ブロック
     *  @return Wadge
     */
    Wadge createWadge(Drawkit dk, Status status, Block parent);

}
// RubyFactory
