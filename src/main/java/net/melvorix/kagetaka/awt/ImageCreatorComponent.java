/*
 * Adapts an AWT Component to the ImageCreator interface by passing toolkit lookup and off-screen
 * image creation to the wrapped component.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Create an image from a component.
 */
public class ImageCreatorComponent implements ImageCreator {

    private Component component;

    public ImageCreatorComponent(Component c) {
        this.component = c;
    }

    public Toolkit getToolkit() {
        return component.getToolkit();
    }

    public Image createImage(int width, int height) {
        return component.createImage(width, height);
    }

}
