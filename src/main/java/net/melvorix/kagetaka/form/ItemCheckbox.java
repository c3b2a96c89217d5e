/*
 * Checkbox or radio item that sends its value only while checked; it asks for a background image,
 * which is handed to the checkbox, and reset returns the box to its first state.
 */
package net.melvorix.kagetaka.form;

import java.awt.Image;

import net.melvorix.kagetaka.awt.tate.Checkbox;

/**
 * CHECKBOX/RADIOタグ
 */
class ItemCheckbox extends Item {

    private Checkbox  checkbox;
    private String    value;
    private boolean   state;

    // Constructor
    ItemCheckbox( Form form, int type, String name, String value, Checkbox c ) {
	super( form, type, name, value, c );
	this.checkbox = c;
	this.value    = value;
	// The checked state at construction is kept so reset can restore it.
	this.state    = c.getState();
    }

    /**
     * 背景画像を必要とするか
     * @return 必要とする場合はtrue
     */
    public boolean isNeedBackImage() {
	return true;
    }

    /**
     * 背景画像を設定する
     */
    public void  setBackImage(Image image) {
	checkbox.setBackground( image );
    }

    /**
     * チェックボックスがオンになっていれば値を、そうでなければnullを返す。
     */
    String getValue() {
	return checkbox.getState() ? value : null;
    }

    /**
     * 内部に保持する値をリセットする
     */
    void reset() {
	this.value = defaultValue;
	checkbox.setState( this.state );
    }
}
