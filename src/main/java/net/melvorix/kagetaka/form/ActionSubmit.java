/*
 * Button action that submits its form, passing the originating item, click coordinates and
 * location flag.
 */
package net.melvorix.kagetaka.form;

/**
 * FORMタグの送信ボタンに反応する処理
 */
class ActionSubmit extends Action {

    // Constructor
    ActionSubmit( Form form, Item origin , boolean location ) {
	super( form, origin , location );
    }
    
    void doAction( int x, int y ) {
	form.submit( origin , x, y, location );
    }
}
