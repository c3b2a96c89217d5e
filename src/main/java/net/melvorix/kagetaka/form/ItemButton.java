/*
 * Button item for submit, reset and plain buttons: its default value is the shown label, a submit
 * or reset action is attached by type, and getValue returns the value attribute rather than the
 * label.
 */
package net.melvorix.kagetaka.form;

import net.melvorix.kagetaka.awt.tate.Button;

class ItemButton extends Item {

    private Button button;
    private String value;

    // Constructor
    ItemButton( Form form, int type, String name, String value, Button c ) {
	super( form, type, name, c.getLabel(), c );
	this.button = c;
	this.value  = value;
	switch( type ) {
	case SUBMIT:
	    addAction( new ActionSubmit( form, this, false ) );
	    break;
	case RESET:
	    addAction( new ActionReset( form, this, false ) );
	    break;
	default:
	    // BUTTON
	    break;
	}
    }

    /**
     * 内部に保持する値を取得する
     */
    String getValue() {
	return value;
    }

    /**
     * 内部に保持する値をリセットする
     */
    void reset() {
	// Restores the label set at construction.
	button.setLabel( defaultValue );
    }

    /**
     * イベント処理の設定
     */
    void addAction( Action action ) {
	button.addActionListener( action );
    }
}
