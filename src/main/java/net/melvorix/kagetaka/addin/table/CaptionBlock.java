package net.melvorix.kagetaka.addin.table;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.ContainerBlock;
import net.melvorix.kagetaka.rendering.block.FloatManager;

/**
 * Block representing TABLE CAPTION.
 */
class CaptionBlock extends ContainerBlock {

    /**
     * TABLE CAPTION を表す Block を生成します。
     *
     * @param kit    Drawkit
     * @param status 要素の状態データ
     * @param parent 親となる Block
     */
    CaptionBlock(Drawkit kit, Status status, Block parent) {
        super(kit, status, parent);
        isAdoptee = true;
    }

    /**
     * 長さ要求を解析します。
     *
     * @param parent_width_min  最小幅値
     * @param parent_width_max  最大幅値
     */
    public void analyze(int parent_width_min, int parent_width_max) {
        // 左右配置のキャプションは外枠を先に計算
        switch (status.captionSide) {
        // For caption sides 31 and 32 the frame is sized from the minimum width before the content
        // is analyzed, so it is already set when super.analyze runs.
        case 31:
        case 32:
            calculateFrame(parent_width_min);
        }
        super.analyze(parent_width_min, parent_width_max);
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
        // A new FloatManager covering 0 to parent_width is made on every validate, so floats
        // placed in an earlier pass do not carry over.
        if(floatBlocks != null) {
            floatManager = new FloatManager(0,parent_width);
        }
        super.validate(parent_width,
                       margin_block,
                       offset_x, offset_y,
                       border_offset_x, border_offset_y);
        // Runs only after super.validate, once the children have their positions.
        adjustInnerFloat();
    }
}
