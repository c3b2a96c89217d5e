/*
 * Text field, password or text area item whose value is the component's current text and whose
 * reset restores the initial text.
 */
package net.melvorix.kagetaka.form;

import net.melvorix.kagetaka.awt.tate.TextComponent;
import net.melvorix.kagetaka.awt.tate.TextField;

/**
 * テキストタグ
 */
class ItemText extends Item {

    private TextComponent text;

    // Constructor
    ItemText( Form form, int type, String name, String value, TextComponent c ) {
	super( form, type, name, value, c );
	this.text = c;
    }

    /**
     * 内部に保持する値を取得する
     */
    String getValue() {
	return text.getText();
    }

    /**
     * 内部に保持する値をリセットする
     */
    void reset() {
	text.setText( defaultValue );
    }

    /**
     * イベント処理の設定
     */
    void addAction( Action action ) {
	// Only a single-line field takes actions, so a text area ignores this call.
	if( !( text instanceof TextField ) ) return;
	TextField tf = (TextField)text;
	tf.addActionListener( action );
    }
}
