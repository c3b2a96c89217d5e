/*
 * Base class for selection items. They start with no default value and are filled row by row
 * through addValue, which takes a submit value, a label and a preselect flag.
 */
package net.melvorix.kagetaka.addin.form;

import java.awt.Component;

import net.melvorix.kagetaka.rendering.Status;

/**
 * セレクション用アイテム(抽象クラス)
 */
abstract class ItemSelect extends Item {
    ItemSelect(Form form, int id, Status status, String name,
               Component component) {
        super(form, id, status, name, null, component);
    }

    abstract void addValue(String value, String label, boolean def);
}
