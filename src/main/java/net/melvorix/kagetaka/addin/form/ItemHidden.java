/*
 * Holds a hidden field's name and value with no on-screen component. It keeps no snapshot, and its
 * enabled flag is fixed at construction.
 */
package net.melvorix.kagetaka.addin.form;

import net.melvorix.kagetaka.rendering.Status;

/**
 * 隠しフィールド用アイテム。
 */
class ItemHidden extends Item {
    private String value;
    private boolean enabled;

    ItemHidden(Form form, int id, Status status, String name, String value,
               boolean enabled) {
        super(form, id, status, name, value, null);
        this.value = value;
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getValue() {
        return value;
    }

    Object getSnapshot() {
        return null;
    }

    void reset() {
        value = defaultValue;
    }
}
