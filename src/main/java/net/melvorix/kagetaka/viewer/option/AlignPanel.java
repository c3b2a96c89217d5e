/*
 * Lays out two or three components in one GridBagLayout row, in the order they were given. A
 * weight above zero stretches a component horizontally and gives it a share of the spare width; a
 * weight of zero keeps it at its preferred size.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.QuietPanel;

/**
 * オプション項目の部品を横一列に並べるパネル
 * <p>
 * 各部品の横の重みを指定します。重みが 0 の部品は推奨サイズのままになります。
 */
class AlignPanel extends QuietPanel {

    private static final int MARGIN = 3;

    private GridBagLayout gbl = new GridBagLayout();
    private int count;

    AlignPanel(Component c1, double w1, Component c2, double w2) {
        setLayout(gbl);
        add(c1, w1);
        add(c2, w2);
    }

    AlignPanel(Component c1, double w1, Component c2, double w2, Component c3, double w3) {
        this(c1, w1, c2, w2);
        add(c3, w3);
    }

    private void add(Component c, double weight) {
        // The column is count before the increment. After it, count > 1 marks every component but
        // the first, which gets MARGIN on its left; for example the third goes in column 2 with a
        // 3-pixel inset.
        LayoutUtils.addGridBag(this, c, gbl, count++, 0, 1, 1, weight, 0d,
                weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
                GridBagConstraints.WEST, new Insets(0, count > 1 ? MARGIN : 0, 0, 0));
    }

}
