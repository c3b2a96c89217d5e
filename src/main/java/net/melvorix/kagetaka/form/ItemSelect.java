/*
 * Base for select items: no default value, options added one at a time through addValue.
 */
package net.melvorix.kagetaka.form;

import java.awt.Component;

abstract class ItemSelect extends Item {

    ItemSelect( Form form, int type, String name, Component c ) {
	super( form, type, name, null, c );
    }

    abstract void addValue( String value, String label, boolean selected );
}
