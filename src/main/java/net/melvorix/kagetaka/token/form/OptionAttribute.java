/*
 * Holds the attributes of an option tag: value and label as raw strings, selected and disabled as
 * flags. Keys it does not know go to the base class through setBaseAttribute.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;

public class OptionAttribute extends Attribute {
    private boolean attributeSelected = false;
    private String attributeValue = null;
    private String attributeLabel = null;
    private boolean attributeDisabled = false;

    protected OptionAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        if (("selected").compareTo(key) == 0) {
            // The flag is true only when the value, lowercased, equals the key itself: "SELECTED"
            // gives true, "true" gives false. The value must be non-null, since toLowerCase is
            // called on it. A later occurrence overwrites the flag.
            attributeSelected = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("value").compareTo(key) == 0) {
            attributeValue = value;
            return true;
        }
        else if (("label").compareTo(key) == 0) {
            attributeLabel = value;
            return true;
        }
        else if (("disabled").compareTo(key) == 0) {
            attributeDisabled = (value.toLowerCase().compareTo(key) == 0);
            return true;
        } 
        return setBaseAttribute(key, value);
    }

    public boolean getSelected() {
        return attributeSelected;
    }

    public String getValue() {
        return attributeValue;
    }

    public String getLabel() {
        return attributeLabel;
    }

    public boolean getDisabled() {
        return attributeDisabled;
    }
}
