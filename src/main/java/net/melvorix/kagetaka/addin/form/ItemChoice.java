package net.melvorix.kagetaka.addin.form;

import java.util.Vector;

import net.melvorix.kagetaka.awt.tate.Choice;
import net.melvorix.kagetaka.rendering.Status;

class ItemChoice extends ItemSelect {

    private Choice choice;
    private Vector values = new Vector();
    /**
     * Index of the last option marked selected, or -1 if none was.
     */
    private int    index = -1;
    /**
     * Selected index from a previous snapshot, or -1 when there is none.
     */
    private int    lastIndex = -1;

    // Constructor
    ItemChoice( Form form, int type, Status status, String name, Choice c, Object snapshot ) {
	super( form, type, status, name, c );
	this.choice = c;
	// A snapshot here is the Integer made by getSnapshot.
	if( snapshot != null ) lastIndex = ((Integer)snapshot).intValue();
    }

    /**
     * 選択肢の項目を追加する
     */
    void addValue( String value, String label, boolean selected ) {
	choice.addItem( label );
	values.addElement( value );
	// values runs parallel to the choice entries, so a selected index maps straight to its value;
	// a later selected option overrides an earlier one.
	if( selected ) index = values.size()-1;
	// A snapshot overrides the selected flags: only the saved index is selected.
	if( lastIndex != -1 ? lastIndex == values.size()-1 : selected )
	    choice.select( values.size()-1 );
    }

    /**
     * 選択肢の値を取得する
     */
    String getValue() {
	int i = choice.getSelectedIndex();
	if( i == -1 ) return null;
	return (String)values.elementAt(i);
    }

    Object getSnapshot() {
	return new Integer( choice.getSelectedIndex() );
    }

    /**
     * 内部に保持する値をリセットする。
     */
    void reset() {
	choice.select( index );
    }
}
