/*
 * Image submit button: a mouse listener submits the form with this item as origin and location
 * true, so the click's x and y are sent with the value; reset does nothing.
 */
package net.melvorix.kagetaka.form;

import net.melvorix.kagetaka.awt.ImageButton;

class ItemImage extends Item {

    private String value;
    private ImageButton image;

    // Constructor
    ItemImage( Form form, int type, String name, String value, ImageButton c ) {
	super( form, type, name, value, c );
	this.value  = value;
	this.image = c;
	addAction( new ActionSubmit( form, this, true ) );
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
	// 無動作
    }

    /**
     * イベント処理の設定
     */
    void addAction( Action action ) {
	image.addMouseListener( action );
    }
}
