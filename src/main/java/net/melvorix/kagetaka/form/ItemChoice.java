package net.melvorix.kagetaka.form;

import java.util.Vector;

import net.melvorix.kagetaka.awt.tate.Choice;

class ItemChoice extends ItemSelect {

    private Choice choice;
    private Vector values = new Vector();
    /**
     * Index of the last option marked selected, or -1 if none was.
     */
    private int    index = -1;

    // Constructor
    ItemChoice( Form form, int type, String name, Choice c ) {
	super( form, type, name, c );
	this.choice = c;
    }

    /**
     * 選択肢の項目を追加する
     */
    void addValue( String value, String label, boolean selected ) {
	choice.addItem( label );
	values.addElement( value );
	// values runs parallel to the choice entries, so a selected index maps straight to its value;
	// a later selected option overrides an earlier one.
	if( selected ) choice.select( index = values.size()-1 );
    }

    /**
     * 選択肢の値を取得する
     */
    String getValue() {
	int i = choice.getSelectedIndex();
	if( i == -1 ) return null;
	return (String)values.elementAt(i);
    }

    /**
     * 内部に保持する値をリセットする。
     */
    void reset() {
	choice.select( index );
    }
}
