/*
 * Wraps a text component as a form item whose value and snapshot are its current text. reset puts
 * back the default text.
 */
package net.melvorix.kagetaka.addin.form;

import net.melvorix.kagetaka.awt.tate.TextComponent;
import net.melvorix.kagetaka.awt.tate.TextField;
import net.melvorix.kagetaka.rendering.Status;

/**
 * テキスト用アイテム。
 */
class ItemText extends Item {
    private TextComponent text;

    ItemText(Form form, int id, Status status, String name, String value,
             TextComponent text, Object snapshot) {
        super(form, id, status, name, value, text);
        this.text = text;
        if (snapshot != null) {
            text.setText((String)snapshot);
        }
    }

    String getValue() {
        return text.getText();
    }

    Object getSnapshot() {
        return text.getText();
    }

    void reset() {
        text.setText(defaultValue);
    }

    void addAction(Action action) {
        // Only a TextField gets the action listener. Any other text component is left without an
        // action.
        if (!(text instanceof TextField)) {
            return;
        }
        TextField tf = (TextField)text;
        tf.addActionListener(action);
    }
}
