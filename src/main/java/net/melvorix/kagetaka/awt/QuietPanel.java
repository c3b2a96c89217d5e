package net.melvorix.kagetaka.awt;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * No Background update Panel
 * 再描画によるチラツキの少ない Panel
 *
 */
public class QuietPanel extends Panel {

    /**
     * Contructor for QuietPanel
     */
    public QuietPanel() {
        super();
    }

    /**
     * Contructor for QuietPanel
     * @param lm Layout manager.
     */
    public QuietPanel(LayoutManager lm) {
        super(lm);
    }

    /**
     * 再描画イベント
     * @param g calling Graphics object.
     */
    public void update(Graphics g) {
        // Paints directly, skipping the default background clear, which is what reduces flicker on
        // redraw.
        paint(g);
    }

}
