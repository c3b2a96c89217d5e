/*
 * A container block that lays out its children with little extra handling. Each validate starts a
 * fresh float manager before the parent's layout and adjusts inner floats afterwards. After layout
 * it copies the last child's left margin to itself, and it reports a margin only for id 1, taken
 * from its first child.
 */
package net.melvorix.kagetaka.addin.table;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.rendering.block.FloatManager;

/**
 * エラー表示用ブロック。
 * 表崩れを最小とするため、文字列内容に対し、
 * 最低限のレイアウト処理をする。
 */
class ErrorBlock extends ContainerBlock {

    /**
     * ERROR表示を行う Block を生成します。
     *
     * @param kit    Drawkit
     * @param status 要素の状態データ
     * @param parent 親となる Block
     */
    ErrorBlock(Drawkit kit, Status status, Block parent) {
        super(kit, status, parent);
        isAdoptee = true;
    }

    /**
     * 大きさを決定します。
     *
     * @param parent_width  テーブル幅(or セル幅)
     * @param margin_block  親ブロックのマージン
     * @param offset_x      基点(top)からのX方向オフセット値
     * @param offset_y      基点(top)からのY方向オフセット値
     * @param border_offset_x X方向アクセントオフセット
     * @param border_offset_y Y方向アクセントオフセット
     */
    public void validate(int parent_width,
            int margin_block,
            int offset_x, int offset_y,
            int border_offset_x, int border_offset_y) {
        // A new FloatManager on each validate keeps floats placed in an earlier pass from
        // affecting this one.
        if(floatBlocks != null) {
            floatManager = new FloatManager(0,parent_width);
        }
        super.validate(parent_width,
                       margin_block,
                       offset_x, offset_y,
                       border_offset_x, border_offset_y);
        adjustInnerFloat();
    }

    protected void layoutBlock(int parent_width,
            int border_offset_x,
            int border_offset_y) {
        super.layoutBlock(
                parent_width,
                border_offset_x,
                border_offset_y);
        // 最後の子要素の左マージンを引き継ぐ
        if(contents.size() > 0) {
            // With no children, margin.left keeps its previous value.
            margin.left  = ((Block)contents.elementAt(contents.size()-1)).margin.left;
        }
    }

    public int getMargin(int parent_height, int margin_id) {
        // With no children, every margin id gives 0.
        if(contents.size()==0) {
            return 0;
        }
        switch(margin_id) {
        // Only id 1 is passed on to the first child; every other id gives 0.
        case 1:
            return ((Block)contents.elementAt(0)).getMargin(parent_height,margin_id);
        }
        return 0;
    }
}
