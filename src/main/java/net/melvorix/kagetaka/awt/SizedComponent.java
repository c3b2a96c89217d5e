/*
 * Abstract AWT component whose preferred, minimum and maximum sizes all come from one protected
 * Dimension, with each getter returning a new copy of it.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Sized component.
 *
 */
public abstract class SizedComponent extends Component {

    protected Dimension size = new Dimension(0, 0);

    public Dimension getPreferredSize() {
        return new Dimension(size);
    }

    public Dimension getMinimumSize() {
        return new Dimension(size);
    }

    public Dimension getMaximumSize() {
        return new Dimension(size);
    }
}
