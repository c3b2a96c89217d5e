package net.melvorix.kagetaka.awt;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Something that can make offscreen images, such as a component.
 */
public interface ImageCreator {

    public Toolkit getToolkit();

    /**
     * May return null while the underlying component cannot make images yet.
     */
    public Image createImage(int width, int height);

}
