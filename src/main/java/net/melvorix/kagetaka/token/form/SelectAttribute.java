/*
 * Holds the attributes of a select tag: name as a raw string, size and tabindex as Integers from
 * AttributeConverter.convertToInteger, and multiple and disabled as flags. Keys are matched
 * exactly and case-sensitively, and unknown keys go to setBaseAttribute, whose answer is returned.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;

public class SelectAttribute extends Attribute {
    private String attributeName = null;
    /**
     * Null means the attribute never appeared, and getSize and getTabindex pass that null on to
     * callers unchanged.
     */
    private Integer attributeSize = null;
    private boolean attributeMultiple = false;
    private boolean attributeDisabled = false;
    private Integer attributeTabindex = null;

    protected SelectAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        if (("name").compareTo(key) == 0) {
            attributeName = value;
            return true;
        }
        else if (("size").compareTo(key) == 0) {
            attributeSize = AttributeConverter.convertToInteger(value);
            return true;
        }
        else if (("multiple").compareTo(key) == 0) {
            // As with option flags, true only when the value lowercased equals the key, so
            // multiple="Multiple" is true but multiple="yes" is false; a null value would throw
            // from toLowerCase.
            attributeMultiple = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("disabled").compareTo(key) == 0) {
            attributeDisabled = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("tabindex").compareTo(key) == 0) {
            attributeTabindex = AttributeConverter.convertToInteger(value);
            return true;
        } 
        return setBaseAttribute(key, value);
    }

    public String getName() {
        return attributeName;
    }

    public Integer getSize() {
        return attributeSize;
    }

    public boolean getMultiple() {
        return attributeMultiple;
    }

    public boolean getDisabled() {
        return attributeDisabled;
    }

    public Integer getTabindex() {
        return attributeTabindex;
    }
}
