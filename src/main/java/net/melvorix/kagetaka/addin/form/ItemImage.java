/*
 * Makes an image button a submit control. The constructor registers an ActionSubmit for this form
 * and item as a mouse listener on the button. The item always reports the value it was built with.
 */
package net.melvorix.kagetaka.addin.form;

import net.melvorix.kagetaka.awt.ImageButton;
import net.melvorix.kagetaka.rendering.Status;

/**
 * イメージボタン用アイテム。
 */
class ItemImage extends Item {
    private String value;
    private ImageButton image;

    ItemImage(Form form, int id, Status status, String name, String value,
              ImageButton image) {
        super(form, id, status, name, value, image);
        this.value = value;
        this.image = image;
        addAction(new ActionSubmit(form, this));
    }

    String getValue() {
        return value;
    }

    Object getSnapshot() {
        return null;
    }

    void reset() {
    }

    void addAction(Action action) {
        image.addMouseListener(action);
    }
}
