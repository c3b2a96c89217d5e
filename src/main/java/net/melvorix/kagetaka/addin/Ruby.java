/*
 * Static entry point for building ruby Wadge blocks. A RubyFactory named by the resource key
 * ruby.factory is instantiated once at class load, and createWadge forwards to it. The private
 * constructor means no Ruby instance is ever created.
 */
package net.melvorix.kagetaka.addin;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.Wadge;

//==========================================================
/**
 *  ルビを管理するクラスです。
 */
public abstract class Ruby {

    //======================================================
    /**
     *  RubyFactoryクラス。
     */
    private static RubyFactory rubyFactory;

    //======================================================
    /**
     *  RubyFactoryを設定します。
     */
    static {
        // On any loading failure the factory stays null and ruby support is off.
        try {
            rubyFactory = (RubyFactory)Class.forName(
                    Resource.getMessage("ruby.factory", null)).newInstance();
        } catch (Throwable t) {
        }
    }

    //======================================================
    /**
     *  コンストラクタ。
     */
    private Ruby() {
    }

    //======================================================
    /**
     *  ルビのWadgeを生成します。
     *
     *  @param dk Drawkit
     *  @param status Status
     *  @param parent 親ブロック
     *  @return Wadge
     */
    public static Wadge createWadge(Drawkit dk, Status status, Block parent) {
        // Callers get null when no factory is loaded and must check for it.
        return (rubyFactory != null) ? rubyFactory.createWadge(dk, status, parent) : null;
    }

}
// Ruby
