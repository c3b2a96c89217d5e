/*
 * Button action that restores every item of its form, ignoring the click coordinates.
 */
package net.melvorix.kagetaka.form;

/**
 * FORMタグのリセットボタンに反応する処理
 */
class ActionReset extends Action {

    // Constructor
    ActionReset( Form form, Item origin , boolean location ) {
	super( form, origin , location );
    }
    
    void doAction( int x, int y ) {
	form.reset();
    }
}
