/*
 * Field with no component whose value is fixed text; its enabled flag, set from the disabled
 * attribute, decides whether submit includes it.
 */
package net.melvorix.kagetaka.form;

class ItemHidden extends Item {

    private String value;
    private boolean enabled;

    // Constructor
    ItemHidden( Form form, int type, String name, String value, boolean enabled ) {
	super( form, type, name, value, null );
	this.value   = value;
	this.enabled = enabled;
    }

    boolean isEnabled() {
	return this.enabled;
    }

    String getValue() {
	return value;
    }

    void reset() {
	value = defaultValue;
    }
}
