/*
 * Wraps a checkbox as a form item that submits its value only while checked. The snapshot is the
 * checked state as a Boolean, and a snapshot passed to the constructor is applied at once. reset
 * returns the box to the state it had at construction. A background image given to setBackImage is
 * kept until dispose clears it from the checkbox and flushes it.
 */
package net.melvorix.kagetaka.addin.form;

import java.awt.Image;

import net.melvorix.kagetaka.awt.tate.Checkbox;
import net.melvorix.kagetaka.rendering.Status;

/**
 * チェックボックス用アイテム。
 */
class ItemCheckbox extends Item {
    private Checkbox checkbox;
    private String value;
    private boolean state;
    private Image image;

    ItemCheckbox(Form form, int id, Status status, String name, String value,
                 Checkbox checkbox, Object snapshot) {
        super(form, id, status, name, value, checkbox);
        this.checkbox = checkbox;
        this.value = value;
        // Read before the snapshot is applied, so reset goes back to the state the checkbox was
        // built with, not the restored one.
        state = checkbox.getState();
        if (snapshot != null) {
            checkbox.setState(((Boolean)snapshot).booleanValue());
        }
    }

    public boolean isNeedBackImage() {
        return true;
    }

    public void dispose() {
        if (image != null) {
            checkbox.setBackground((Image)null);
            image.flush();
            image = null;
        }
    }

    public void setBackImage(Image image) {
        this.image = image;
        checkbox.setBackground(image);
    }

    String getValue() {
        return checkbox.getState() ? value : null;
    }

    Object getSnapshot() {
        return new Boolean(checkbox.getState());
    }

    void reset() {
        value = defaultValue;
        checkbox.setState(state);
    }
}
